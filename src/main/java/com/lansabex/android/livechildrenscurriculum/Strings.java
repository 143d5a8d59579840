package com.lansabex.android.livechildrenscurriculum;

/**
 * Text helpers.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * Escapes text for use as XML element content.
	 * 
	 * @param text
	 *            the text, may be null
	 * @return the escaped text, empty for null
	 */
	public static String xmlifyContent(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
