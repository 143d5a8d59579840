package com.lansabex.android.livechildrenscurriculum;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class AppWebKitUrl extends Activity {
	
	/**
	 * Key for packed url
	 */
	public static final String P_URL = "url";
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up window features
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);

		// load layout
		setContentView(R.layout.app_web_kit_url);
		
		// get packed url
		String url = getIntent().getExtras().getString(P_URL);
		
		// get packed title
		String title = getIntent().getExtras().getString(P_TITLE);

		// load title if present
		TextView t = (TextView)findViewById(R.id.app_web_kit_url_title);
		if (title != null && !title.equals("")) {
			t.setText(title);
		} else {
			t.setVisibility(View.GONE);
		}
		
		// retrieve the web view
		webView = (WebView)findViewById(R.id.web_engine);
		
		// keep followed links inside this web view
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String urlCurrent) {
				view.loadUrl(urlCurrent);
					
				return true;
			}
		});

		// report page load progress in the window
		final Handler handler = new Handler();
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, final int progress) {
				handler.post(new Runnable() {
					public void run() {
						AppWebKitUrl.this.setProgress(progress * 100);
					}
				});
			}
		});
		
		// configure web view
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.loadUrl(url);
		
		// track screen orientation
		Configuration configuration = getResources().getConfiguration();
		setTabImage(configuration.orientation);
	}
	
	/**
	 * Web View contained within this activity
	 */
	private WebView webView;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The key for the title to be packed with.
	 */
	public static final String P_TITLE = "title";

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
		ImageView tabImage = (ImageView) findViewById(R.id.app_web_kit_url_banner);

		// set the image based on current orientation
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.header_wide));
		} else {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.banner));
		}
	}
}
