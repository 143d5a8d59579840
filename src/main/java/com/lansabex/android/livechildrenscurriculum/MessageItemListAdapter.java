/*
 * Shows messages as rows with the subject on top and the sender's user name below; String items
 * are drawn as headers and never reach these casts.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.content.Context;

import com.lansabex.android.livechildrenscurriculum.messages.MessageItem;

import java.util.List;

public class MessageItemListAdapter extends TwoLineListAdapter {

	public MessageItemListAdapter(Context context, int layoutId, List<Object> items) {
		super(context, layoutId, items);
	}

	@Override
	protected String topText(Object item) {
		return ((MessageItem) item).getSubject();
	}

	@Override
	protected String bottomText(Object item) {
		return ((MessageItem) item).getUserName();
	}
}
