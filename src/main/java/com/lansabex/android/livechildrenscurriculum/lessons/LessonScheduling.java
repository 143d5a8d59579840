/*
 * Serializable record of a lesson's start date, name, description and contents, so it can be
 * passed whole as the lessonScheduling Intent extra that LessonTest uses to open LessonActivity.
 */
package com.lansabex.android.livechildrenscurriculum.lessons;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A lesson scheduled on a date, with its contents (prep, then lesson guide).
 */
public class LessonScheduling implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date startsOn;
	private String lessonName;
	private String lessonDesc;
	/**
	 * Stored as given, not copied; every element must also serialize for the extra to work.
	 */
	private List<LessonContent> contents;

	public Date getStartsOn() {
		return startsOn;
	}

	public void setStartsOn(Date startsOn) {
		this.startsOn = startsOn;
	}

	public String getLessonName() {
		return lessonName;
	}

	public void setLessonName(String lessonName) {
		this.lessonName = lessonName;
	}

	public String getLessonDesc() {
		return lessonDesc;
	}

	public void setLessonDesc(String lessonDesc) {
		this.lessonDesc = lessonDesc;
	}

	public List<LessonContent> getContents() {
		return contents;
	}

	public void setContents(List<LessonContent> contents) {
		this.contents = contents;
	}
}
