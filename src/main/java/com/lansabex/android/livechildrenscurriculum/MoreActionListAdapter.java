/*
 * Shows More-tab actions by title alone; the second line stays hidden because the inherited bottom
 * text is null.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.content.Context;

import java.util.List;

public class MoreActionListAdapter extends TwoLineListAdapter {

	public MoreActionListAdapter(Context context, int layoutId, List<Object> items) {
		super(context, layoutId, items);
	}

	@Override
	protected String topText(Object item) {
		return ((MoreAction) item).getTitle();
	}
}
