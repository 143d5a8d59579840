/*
 * Serializable holder for one content's name and its blocks, so a whole LessonScheduling can
 * travel in an Intent extra.
 */
package com.lansabex.android.livechildrenscurriculum.lessons;

import java.io.Serializable;
import java.util.List;

/**
 * One content of a lesson, made of named blocks.
 */
public class LessonContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Kept in the order given, which is the order its blocks are listed.
	 */
	private List<LessonContentBlock> contentBlocks;

	public void setName(String name) {
		this.name = name;
	}

	public List<LessonContentBlock> getContentBlocks() {
		return contentBlocks;
	}

	public void setContentBlocks(List<LessonContentBlock> contentBlocks) {
		this.contentBlocks = contentBlocks;
	}
}
