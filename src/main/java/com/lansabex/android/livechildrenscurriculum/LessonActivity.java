package com.lansabex.android.livechildrenscurriculum;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonContent;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonContentBlock;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonScheduling;

import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LessonActivity extends Activity {
	
	private static final String KEY_PREP = "prep";
	
	private static final String KEY_LESSON_GUIDE = "lessonGuide";

	private static final String BIBLE_GATEWAY_URL_PREFIX = "http://mobile.biblegateway.com/passage/?search=";

	/**
	 * Key for the packed lesson scheduling
	 */
	public static final String P_LESSON_SCHEDULING = "lessonScheduling";

	/**
	 * Tab Host for this view
	 */
	private TabHost tabs;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lesson);
		
      //activate tabs
        tabs = (TabHost)findViewById(R.id.lesson_tabhost);
        tabs.setup();
        
        // retrieve lesson scheduling passed by the calling activity
        Bundle b = getIntent().getExtras();
        lessonScheduling = (LessonScheduling) b.getSerializable(LessonActivity.P_LESSON_SCHEDULING);

        // add in the tabs
		addTab(KEY_PREP, R.string.prep_text, R.layout.webkit, R.drawable.ic_menu_cc);
		addTab(KEY_LESSON_GUIDE, R.string.lesson_guide_text, R.layout.webkit, android.R.drawable.ic_menu_edit);
		
		// show prep to start with
		tabs.setCurrentTab(0);
		
		// track tab changing and update image accordingly
		tabs.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String s) {
	        	setTabImage(getResources().getConfiguration().orientation);
			}
		});
		
		// track screen orientation
		Configuration configuration = getResources().getConfiguration();
		setTabImage(configuration.orientation);
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }
    
	/**
	 * Add tab to tabHost
	 * 
	 * @param key
	 * 			Key for the add tab
	 * @param resText
	 *            Resource for the String to use for the text label value in the tab
	 * @param viewId
	 *            Layout id to be used for displaying in tab
	 * @param iconId
	 *            Icon resource to be used for the tab
	 */
	private void addTab(final String key, int resText, final int viewId, int iconId) {
		// get a resources object to be used for loading
		final Resources res = getResources();
		
		// get the text as a string
		String text = res.getString(resText);

		// add a new tab to the tabs host sharing a common content
		tabs.addTab(tabs
			.newTabSpec(key)
			.setIndicator(text, res.getDrawable(iconId))
			.setContent(
				new TabContentFactory() {
					/*
					 * (non-Javadoc)
					 * @see android.widget.TabHost$TabContentFactory#createTabContent(java.lang.String)
					 */
					public View createTabContent(String tag) {
						// inflate content to view
						View v = getLayoutInflater().inflate(viewId, null);
						
						// check key to make sure right page is loading
						if (KEY_PREP.equals(key)) {
							pageLoad(v, "Leadership Preparation", lessonScheduling.getContents().get(0));
						} else if (KEY_LESSON_GUIDE.equals(key)) {
							pageLoad(v, "Lesson Guide", lessonScheduling.getContents().get(1));
						}
						
						return v;
					}
				})
			);
	}

    /**
     * Retrieves the verse from the content
     * @param content
     *            HTML content holding the verse reference, may be null
     * @return the verse text, empty if there is no content
     */
    private String extractVerse(String content) {
        String verse;
        
        // check if string is null and set it to empty instead
        // (null pointer exception would occur otherwise)
        if (content == null) {
            verse = "";
        } else if (content.equals("")) {
            verse = "";
        } else {
            // parse the string into the verse
            try {
                // string buffer to use for adding verse lines
                final StringBuilder verseStringBuilder = new StringBuilder();
                
                // create factory object
                SAXParserFactory spf = SAXParserFactory.newInstance();
                
                // create sax parser
                SAXParser sp = spf.newSAXParser();
                
                // create xml reader
                XMLReader xr = sp.getXMLReader();

                // refuse external entities in the parsed content
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException unsupported) {
                    // parser does not support these features
                }
     
                // create handler for the reader
                DefaultHandler handler = new DefaultHandler() {
                    @Override
                    public void characters(char[] ch, int start, int length) throws SAXException {
                        String line = String.valueOf(ch, start, length);
                        verseStringBuilder.append(line);
                    }
                    @Override
                    public void endElement(String uri, String localName, String qName) throws SAXException {
                        verseStringBuilder.append(" ");
                    }
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        // do nothing
                    }
                    
                };
                
                // set content handler for reader
                xr.setContentHandler(handler);
     
                // parse string into reader
                Reader stringReader = new StringReader("<body>" + content.replaceAll("&nbsp;", " ") + "</body>");
                InputSource inpStream = new InputSource(stringReader);
                xr.parse(inpStream);
                
                // get verse from handler string buffer
                verse = verseStringBuilder.toString();
                
                // trim verse string
                verse = verse.trim();
            } catch (Exception e) {
               // fall back to taking the text of the last paragraph
                try {
                    int tagLocation;
                    
                    // second check for tags
                    tagLocation = content.toLowerCase().lastIndexOf("<p>");
                    if (tagLocation >= 0) {
                        content = content.substring(tagLocation+3);
                    }
                    tagLocation = content.toLowerCase().indexOf("</p>");
                    if (tagLocation >= 0) {
                        content = content.substring(0, tagLocation);
                    }
                    verse = content;
                    
                    // trim verse string
                    verse = verse.trim();
                } catch (Exception e2) {
                    // report that the verse could not be parsed
                    verse = "unable to parse verse";
                }
            }
        }
        
        // return extracted verse
        return verse;
    }

	/**
	 * Display content on specified page
	 * 
	 * @param page
	 *            Page to display content on
	 * @param title
	 *            Title of the page
	 * @param lessonContent
	 *            Content to display
	 */
	private void pageLoad(View page, String title, final LessonContent lessonContent) {
		// do nothing if content does not exist
		if (lessonContent == null) {
			return;
		}


		LinearLayout layout = (LinearLayout) page;
		layout.removeAllViews();
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		final ListView listView = new ListView(this);

		final List<Object> data = new ArrayList<Object>();
		List<LessonContentBlock> lessonContentBlocks = lessonContent.getContentBlocks();
		if (lessonContentBlocks != null) {
			for (LessonContentBlock c : lessonContentBlocks) {
				data.add(c);
			}
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {

				Object obj = data.get(position);
				if (obj instanceof LessonContentBlock) {
					String name = ((LessonContentBlock)obj).getName();
					if (name == null) {
						name = "";
					}
					
					if (name.equals("Primary Scripture") || name.equals("Secondary Scriptures")) {
					    Intent i = new Intent(LessonActivity.this, AppWebKitUrl.class);
					    String verse = extractVerse(((LessonContentBlock)obj).getContent());
					    i.putExtra(AppWebKitUrl.P_URL, BIBLE_GATEWAY_URL_PREFIX + URLEncoder.encode(verse));
					    i.putExtra(AppWebKitUrl.P_TITLE, name + ": " + verse);
					    startActivity(i);
					} else {
					    Intent i = new Intent(LessonActivity.this, AppWebKitContent.class);
					    i.putExtra(AppWebKitContent.P_CONTENT, ((LessonContentBlock)obj).getContent());
					    startActivity(i);
					}
				}
			}
		});

		listView.setAdapter(new LessonContentBlockListAdapter(this,
				R.layout.list_item, data));
		layout.addView(listView, p);

		// track screen orientation
		Configuration configuration = getResources().getConfiguration();
		setTabImage(configuration.orientation);
	}
	
	/**
	 * Lesson scheduling to hold onto
	 */
	private LessonScheduling lessonScheduling;

	/*
	 * (non-Javadoc)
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
		ImageView tabImage = (ImageView) findViewById(R.id.lesson_banner);

		// set the image based on current orientation
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.header_wide));
		} else {
			tabImage.setImageDrawable(getResources().getDrawable(R.drawable.banner));
		}
	}
}
