package com.lansabex.android.livechildrenscurriculum;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each row of a list in the given layout: a String is a header row, any other item gives
 * the top and bottom texts of its row.
 */
public abstract class TwoLineListAdapter extends ArrayAdapter<Object> {

	private final int layoutId;

	public TwoLineListAdapter(Context context, int layoutId, List<Object> items) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		Object item = getItem(position);
		boolean header = item instanceof String;
		String bottom = header ? null : bottomText(item);
		((TextView) row.findViewById(R.id.listitemtoptext)).setText(header ? (String) item : topText(item));
		TextView bottomView = (TextView) row.findViewById(R.id.listitembottomtext);
		bottomView.setText(bottom);
		bottomView.setVisibility(bottom == null ? View.GONE : View.VISIBLE);
		row.setBackgroundColor(header ? Color.rgb(51, 51, 102) : Color.TRANSPARENT);
		return row;
	}

	protected abstract String topText(Object item);

	/**
	 * @return the second line of an item's row, or null for none
	 */
	protected String bottomText(Object item) {
		return null;
	}
}
