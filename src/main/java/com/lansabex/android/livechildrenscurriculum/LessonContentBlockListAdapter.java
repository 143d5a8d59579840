/*
 * Lists a lesson content's blocks by name only; the inherited bottom text is null, so
 * TwoLineListAdapter hides each row's second line.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.content.Context;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonContentBlock;

import java.util.List;

public class LessonContentBlockListAdapter extends TwoLineListAdapter {

	public LessonContentBlockListAdapter(Context context, int layoutId, List<Object> items) {
		super(context, layoutId, items);
	}

	@Override
	protected String topText(Object item) {
		return ((LessonContentBlock) item).getName();
	}
}
