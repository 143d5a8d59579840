package com.lansabex.android.livechildrenscurriculum;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class About extends Activity {
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		// track screen orientation
		Configuration configuration = getResources().getConfiguration();
		setTabImage(configuration.orientation);
	}
	
	/**
	 * Return to calling activity
	 * 
	 * @param view
	 *            View clicked on menu
	 */
	public void closeClicked(View view) {
		// close current activity and return to calling activity
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		setTabImage(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Set the tab image based on screen orientation
	 * 
	 * @param screenOrientation
	 *            Current screen orientation ({@link Configuration#ORIENTATION_PORTRAIT}
	 *            or {@link Configuration#ORIENTATION_LANDSCAPE})
	 */
	private void setTabImage(int screenOrientation) {
		// get the logo image location in page
		ImageView tabImage = (ImageView) findViewById(R.id.main_banner);

		// set the image based on current orientation
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.header_wide));
		} else {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.banner));
		}
	}
}
