package com.lansabex.android.livechildrenscurriculum.lessons;

import java.io.Serializable;

/**
 * A named block of a lesson content; its content is HTML.
 */
public class LessonContentBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
