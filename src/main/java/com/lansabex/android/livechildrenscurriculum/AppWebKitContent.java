package com.lansabex.android.livechildrenscurriculum;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

public class AppWebKitContent extends Activity {
	
	/**
	 * Key for packed content
	 */
	public static final String P_CONTENT = "content";
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// load layout
		setContentView(R.layout.app_web_kit_content);
		
		// get packed content
		String content = getIntent().getExtras().getString(P_CONTENT);
		
		// load content into page
		WebView webView = (WebView)findViewById(R.id.web_engine);
		webView.loadData(prepareContent(content), "text/html", "UTF-8");
		
		// configure web view
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		
		// track screen orientation
		Configuration configuration = getResources().getConfiguration();
		setTabImage(configuration.orientation);
	}

    /**
     * Prepare content for web view
     * 
     * @param content
     *            Raw HTML fragment, may be null
     * @return HTML page wrapping the escaped content
     */
    private String prepareContent(String content) {
		String html = "<html><body>";
		if (content == null) content = "";
		content = content.replace("%", "%25");
		content = content.replace("#", "%23");
		content = content.replace("\\", "%5c");
		content = content.replace("?", "%3f");
		html += content;
		html += "</html></body>";
    	
		return html;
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
		ImageView tabImage = (ImageView) findViewById(R.id.app_web_kit_content_banner);

		// set the image based on current orientation
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.header_wide));
		} else {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.banner));
		}
	}
}
