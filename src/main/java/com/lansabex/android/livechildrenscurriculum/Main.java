/*
 * Shows a splash layout until onResume starts a background load of news feeds, lesson schedulings
 * and message items from three services, all called with the application's auth key. On success, a
 * Handler posts back to the UI thread, which swaps the splash for a four-tab layout. Each tab's
 * content factory fills that tab's view_part container with a ListView built from the loaded
 * lists. Those lists live in fields written by the loader thread and read by the tab builders.
 * dataLoadedAt makes a resume reload the data once it is more than 15 minutes old, and setTabImage
 * swaps each tab's banner to suit the current tab and screen orientation.
 */
package com.lansabex.android.livechildrenscurriculum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonScheduling;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonService;
import com.lansabex.android.livechildrenscurriculum.messages.MessageItem;
import com.lansabex.android.livechildrenscurriculum.messages.MessageService;
import com.lansabex.android.livechildrenscurriculum.news.NewsFeed;
import com.lansabex.android.livechildrenscurriculum.news.NewsFeedItem;
import com.lansabex.android.livechildrenscurriculum.news.NewsService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Main extends Activity {

	/**
	 * True from onCreate until the first onResume, so the first resume always loads, whatever
	 * dataLoadedAt holds.
	 */
	private boolean splashShowing;
	private LinearLayout rootLayout;

	/**
	 * These are assigned on the loader thread and read when tab content is built; null means not
	 * loaded, and the matching page builder then leaves its container as inflated.
	 */
	private List<NewsFeed> newsFeeds;
	private List<MessageItem> messageItems;
	private List<LessonScheduling> lessonSchedulings;

	/**
	 * Wall-clock millis of the last fully successful load; stays zero until one completes.
	 */
	private long dataLoadedAt;
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	private static final int DATA_LOAD_STALE_TIME_MS = 15 * 60 * 1000; // 15 minutes
	public static final String EXTRA_FORCE_RELOAD = "forceReload";
	
	/**
	 * Tags passed to newTabSpec for the four tabs.
	 */
	private static final String KEY_CALENDAR = "calendar";
	private static final String KEY_MESSAGES = "messages";
	private static final String KEY_MORE = "more";
	private static final String KEY_NEWS = "news";

	/**
	 * Null until dataLoadComplete inflates the tab layout; setTabImage does nothing while it is
	 * null.
	 */
	private View mainView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Kept as the single content view so the splash can later be swapped for the main layout
		// by changing its children.
		rootLayout = new LinearLayout(this);

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		LayoutInflater inflator = getLayoutInflater();
		View splash = inflator.inflate(R.layout.splash, null);

		rootLayout.addView(splash, params);

		setContentView(rootLayout);

		splashShowing = true;
	}

	/**
	 * Builds one flat list that mixes String date headers with LessonScheduling rows. A header is
	 * added whenever startsOn differs from the previous row's, so lessons on dates A, A, B yield
	 * [A, L1, L2, B, L3]. Headers therefore group only runs of equal dates as they arrive from the
	 * service.
	 */
	private void pageLoadLessons(View calendarView) {
		if (lessonSchedulings != null) {
			LinearLayout linearLayout = (LinearLayout) calendarView.findViewById(R.id.view_part);

			linearLayout.removeAllViews();

			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			ListView listView = new ListView(this);

			final List<Object> data = new ArrayList<Object>();

			Date lastDate = null;

			// Pattern gives the full month name, a two-digit day and a four-digit year, in the
			// default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");

			if ((lessonSchedulings != null) && (lessonSchedulings.size() > 0)) {
				for (LessonScheduling lessonScheduling : lessonSchedulings) {
					if ((lastDate == null) || (!lastDate.equals(lessonScheduling.getStartsOn()))) {
						lastDate = lessonScheduling.getStartsOn();

						// If formatting throws, for example on a null start date, an "invalid
						// date" header is still added so the row keeps its place.
						try {
							data.add(sdf.format(lastDate));
						} catch (Exception ex) {
							data.add("invalid date");
						}
					}

					data.add(lessonScheduling);
				}
			}

			listView.setDividerHeight(1);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
					// position indexes data directly because the adapter wraps this same list;
					// header strings fail the instanceof test and do nothing on click.
					Object itemSelected = data.get(position);

					if (itemSelected instanceof LessonScheduling) {
						Intent intent = new Intent(Main.this, LessonActivity.class);
						intent.putExtra("lessonScheduling", (LessonScheduling) itemSelected);
						Main.this.startActivity(intent);
					}
				}
			});

			ListAdapter listAdapter = new LessonListAdapter(this, R.layout.list_item2, data);

			listView.setAdapter(listAdapter);

			linearLayout.addView(listView, params);
		}
	}

	/**
	 * Unlike the other pages, this one is built without loaded data: a "More" heading followed by
	 * two MoreAction rows, each carrying the Runnable its click triggers.
	 */
	private void pageLoadMore(View moreView) {
		LinearLayout linearLayout = (LinearLayout) moreView.findViewById(R.id.view_part);

		linearLayout.removeAllViews();

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		ListView listView = new ListView(this);

		final List<Object> data = new ArrayList<Object>();

		data.add("More");

		MoreAction ma = new MoreAction();
		ma.setTitle("About");
		ma.setRunnable(new Runnable() {
			public void run() {
				Main.this.aboutClicked();
			}
		});

		data.add(ma);

		ma = new MoreAction();
		ma.setTitle("Logout");
		ma.setRunnable(new Runnable() {
			public void run() {
				Main.this.logoutClicked();
			}
		});

		data.add(ma);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// The stored Runnable runs on the UI thread inside the click callback, so it can
				// show dialogs or start activities directly.
				Object itemSelected = data.get(position);

				if (itemSelected instanceof MoreAction) {
					MoreAction ma = (MoreAction) itemSelected;

					Runnable runnable = ma.getRunnable();

					if (runnable != null) {
						runnable.run();
					}
				}
			}
		});

		ListAdapter listAdapter = new MoreActionListAdapter(this, R.layout.list_item, data);

		listView.setAdapter(listAdapter);

		linearLayout.addView(listView, params);
	}

	/**
	 * Each feed adds its name as a header, followed by its items. A feed with null or empty items
	 * adds nothing, not even its name, so feeds of 3, 0 and 2 items give 7 rows.
	 */
	private void pageLoadNews(View newsView) {
		if (newsFeeds != null) {
			LinearLayout linearLayout = (LinearLayout) newsView.findViewById(R.id.view_part);

			linearLayout.removeAllViews();

			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			ListView listView = new ListView(this);

			final List<Object> data = new ArrayList<Object>();

			for (NewsFeed newsFeed : newsFeeds) {
				List<NewsFeedItem> newsFeedItems = newsFeed.getItems();

				if ((newsFeedItems != null) && (newsFeedItems.size() > 0)) {
					data.add(newsFeed.getName());

					for (NewsFeedItem newsFeedItem : newsFeedItems) {
						data.add(newsFeedItem);
					}
				}
			}

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
					Object itemSelected = data.get(position);

					if (itemSelected instanceof NewsFeedItem) {
						Intent intent = new Intent(Main.this, AppWebKitUrl.class);
						// The item's URL is handed to AppWebKitUrl under the "url" extra.
						intent.putExtra("url", ((NewsFeedItem) itemSelected).getUrl());
						Main.this.startActivity(intent);
					}
				}
			});

			ListAdapter listAdapter = new NewsFeedListAdapter(this, R.layout.list_item, data);

			listView.setAdapter(listAdapter);

			linearLayout.addView(listView, params);
		}
	}

	/**
	 * One row per message with no headers, so list positions match messageItems one to one.
	 */
	private void pageLoadMessages(View messagesView) {
		if (messageItems != null) {
			LinearLayout linearLayout = (LinearLayout) messagesView.findViewById(R.id.view_part);

			linearLayout.removeAllViews();

			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			ListView listView = new ListView(this);

			final List<Object> data = new ArrayList<Object>();

			for (MessageItem messageItem : messageItems) {
				data.add(messageItem);
			}

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
					Object itemSelected = data.get(position);

					if (itemSelected instanceof MessageItem) {
						Intent intent = new Intent(Main.this, AppWebKitContent.class);
						// The message body, not a URL, is handed to AppWebKitContent under the
						// "content" extra.
						intent.putExtra("content", ((MessageItem) itemSelected).getBody());
						Main.this.startActivity(intent);
					}
				}
			});

			ListAdapter listAdapter = new MessageItemListAdapter(this, R.layout.list_item2, data);

			listView.setAdapter(listAdapter);

			linearLayout.addView(listView, params);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads when the splash is still up or more than 900000 ms have passed since
		// dataLoadedAt. After a failed load dataLoadedAt keeps its old value, zero if nothing has
		// loaded yet, so the next resume tries again.
		if (splashShowing || ((System.currentTimeMillis() - DATA_LOAD_STALE_TIME_MS) > dataLoadedAt)) {
			splashShowing = false;

			loadData();
		}
	}

	/**
	 * Both buttons end the activity; the dialog only reports the failure.
	 */
	private void showLoadFailureDialog(String msgText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msgText);

		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				Main.this.finish();
			}
		});

		builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				Main.this.finish();
			}
		});

		AlertDialog ad = builder.create();

		ad.show();
	}

	/**
	 * Runs on the UI thread through the Handler posted in loadData. It replaces the splash with
	 * the main layout, then builds the tabs.
	 */
	private void dataLoadComplete(ProgressDialog workingProgressDialog) {
		rootLayout.removeAllViews();

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		LayoutInflater inflator = getLayoutInflater();

		mainView = inflator.inflate(R.layout.main, null);

		rootLayout.addView(mainView, params);

		TabHost mainTabHost = (TabHost) mainView.findViewById(R.id.main_tabhost);

		// setup() is needed before addTab when the TabHost is found by id instead of through a
		// TabActivity.
		mainTabHost.setup();

		// Tab order fixes the indexes 0 to 3 that setTabImage maps to banner views, so reordering
		// these calls means updating that mapping.
		this.addTab(mainTabHost, KEY_CALENDAR, R.string.calendar_text, R.layout.calendar, android.R.drawable.ic_menu_my_calendar);
		this.addTab(mainTabHost, KEY_NEWS, R.string.news_text, R.layout.news, R.drawable.ic_menu_show_list);
		this.addTab(mainTabHost, KEY_MESSAGES, R.string.messages_text, R.layout.messages, android.R.drawable.ic_menu_send);
		this.addTab(mainTabHost, KEY_MORE, R.string.more_text, R.layout.more, android.R.drawable.ic_menu_more);

		mainTabHost.setCurrentTab(0);
		
		// The listener is registered after setCurrentTab(0), so the first banner is set by the
		// explicit call that follows.
		mainTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				Main.this.setTabImage(getResources().getConfiguration().orientation);
			}
		});
		
		setTabImage(getResources().getConfiguration().orientation);
		
		workingProgressDialog.dismiss();
	}

	/**
	 * viewId is final so the anonymous factory can capture it; the factory compares it against the
	 * four layouts to pick which page builder fills the inflated view.
	 */
	private void addTab(TabHost mainTabHost, String key, int stringResourceId, final int viewId, int drawableId) {
		Resources res = getResources();

		String label = res.getString(stringResourceId);

		mainTabHost.addTab(mainTabHost.newTabSpec(key).setIndicator(label, res.getDrawable(drawableId)).setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				LayoutInflater inflator = Main.this.getLayoutInflater();
				View view = inflator.inflate(viewId, null);

				if (viewId == R.layout.calendar) {
					Main.this.pageLoadLessons(view);
				} else if (viewId == R.layout.news) {
					Main.this.pageLoadNews(view);
				} else if (viewId == R.layout.messages) {
					Main.this.pageLoadMessages(view);
				} else if (viewId == R.layout.more) {
					Main.this.pageLoadMore(view);
				}

				return view;
			}
		}));
	}

	/**
	 * Shows a non-cancelable progress dialog, then calls the three services in sequence on a new
	 * thread. The Handler is created here on the UI thread, so both outcomes post back to it and
	 * dismiss the dialog there.
	 */
	private void loadData() {
		final ProgressDialog workingProgressDialog = new ProgressDialog(this);

		workingProgressDialog.setMessage("retrieving content...");
		workingProgressDialog.setCancelable(false);
		workingProgressDialog.setIndeterminate(false);		
		workingProgressDialog.getWindow().setGravity(Gravity.BOTTOM);		
		workingProgressDialog.show();

		final Handler handler = new Handler();

		new Thread() {
			public void run() {
				try {
					// Any exception from this point skips the remaining services and dataLoadedAt,
					// but fields already assigned keep their new values.
					final String authKey = ((MainApplication) Main.this.getApplication()).getAuthKey();

					NewsService newsService = new NewsService(Main.this);
					newsFeeds = newsService.getNewsFeeds(authKey);

					LessonService lessonService = new LessonService(Main.this);
					lessonSchedulings = lessonService.getLessonSchedulings(authKey);

					MessageService messageService = new MessageService(Main.this);
					messageItems = messageService.getMessageItems(authKey);

					// Stamped only after all three services return without throwing.
					dataLoadedAt = System.currentTimeMillis();

					handler.post(new Runnable() {
						public void run() {
							dataLoadComplete(workingProgressDialog);
						}
					});
				} catch (final Exception ex) {
					// printStackTrace into a StringWriter puts the whole trace into one log entry.
					StringWriter stackTrace = new StringWriter();
					ex.printStackTrace(new PrintWriter(stackTrace));
					Log.e(Main.class.getName(), "error occurred while trying to load data: " + stackTrace.toString());

					handler.post(new Runnable() {
						public void run() {
							Main.this.showLoadFailureDialog("An error occurred while retrieving data from the network.  Please try again later.");

							workingProgressDialog.dismiss();

							((MainApplication) Main.this.getApplication()).setMainException(ex);

							// On a first-load failure mainView is still null, so this has no
							// effect; after an earlier success it refreshes the existing banner.
							setTabImage(getResources().getConfiguration().orientation);							
						}
					});
				}
			}
		}.start();
	}

	public void aboutClicked() {
		Intent intent = new Intent(Main.this, About.class);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation in a non-cancelable dialog. Yes marks the application logged out and
	 * finishes this activity, while No just closes the dialog.
	 */
	public void logoutClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("Logging off will remove all content and close the app.  Are you sure you want to log off?");
		builder.setCancelable(false);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				((MainApplication) Main.this.getApplication()).setLoggedOut(true);

				Main.this.finish();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog ad = builder.create();

		ad.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setTabImage(newConfig.orientation);
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * In landscape every tab gets header_wide, and in portrait each tab gets its own header. If a
	 * tab's content has not been created yet, its banner lookup finds nothing and the call does
	 * nothing. An index outside 0 to 3 leaves imageView null, so the banner default is never
	 * applied.
	 */
	private void setTabImage(int orientation) {
		if (mainView != null) {
			TabHost mainTabHost = (TabHost) mainView.findViewById(R.id.main_tabhost);		
		
			int tabIndex = mainTabHost.getCurrentTab();
			
			int drawableId = R.drawable.banner;
			
			ImageView imageView = null;
			
			if (tabIndex == 0) {
				drawableId = R.drawable.calendar_header;				
				imageView = (ImageView) mainView.findViewById(R.id.calendar_banner);
			} else if (tabIndex == 1) {
				drawableId = R.drawable.news_header;
				imageView = (ImageView) mainView.findViewById(R.id.news_banner);
			} else if (tabIndex == 2) {
				drawableId = R.drawable.messages_header;
				imageView = (ImageView) mainView.findViewById(R.id.messages_banner);				
			} else if (tabIndex == 3) {
				drawableId = R.drawable.info_header;
				imageView = (ImageView) mainView.findViewById(R.id.more_banner);
			}
			
			if (imageView != null) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.header_wide));
				} else {
					imageView.setImageDrawable(getResources().getDrawable(drawableId));
				}
			}
		}
	}		
}
