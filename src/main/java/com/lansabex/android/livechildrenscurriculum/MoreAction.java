package com.lansabex.android.livechildrenscurriculum;

/**
 * An entry of the More tab: a title and what tapping it runs.
 */
public class MoreAction {

	private String title;
	private Runnable runnable;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}
}
