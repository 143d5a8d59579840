/*
 * Shows news feed items with the title on top and the description beneath; a null description
 * hides the second line, and String items become headers.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.content.Context;

import com.lansabex.android.livechildrenscurriculum.news.NewsFeedItem;

import java.util.List;

public class NewsFeedListAdapter extends TwoLineListAdapter {

	public NewsFeedListAdapter(Context context, int layoutId, List<Object> items) {
		super(context, layoutId, items);
	}

	@Override
	protected String topText(Object item) {
		return ((NewsFeedItem) item).getTitle();
	}

	@Override
	protected String bottomText(Object item) {
		return ((NewsFeedItem) item).getDescription();
	}
}
