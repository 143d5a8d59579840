/*
 * Shows lesson schedulings as two-line rows, with the lesson name on top and its description
 * below; String items become header rows in TwoLineListAdapter.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.content.Context;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonScheduling;

import java.util.List;

public class LessonListAdapter extends TwoLineListAdapter {

	public LessonListAdapter(Context context, int layoutId, List<Object> items) {
		super(context, layoutId, items);
	}

	@Override
	protected String topText(Object item) {
		return ((LessonScheduling) item).getLessonName();
	}

	@Override
	protected String bottomText(Object item) {
		// A null description hides the second line.
		return ((LessonScheduling) item).getLessonDesc();
	}
}
