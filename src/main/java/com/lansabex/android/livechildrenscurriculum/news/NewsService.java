/*
 * Fetches a list of news feeds with their items, either from a bundled resource in demo mode or
 * from a remote URL built from an auth token, and parses the XML with a SAX handler. In live mode
 * the response is streamed into a temporary file in the app cache directory and then moved over a
 * fixed cache file. If the download fails but a non-empty cached copy remains, that older copy is
 * parsed instead. The handler tracks element nesting with four flags and fills NewsFeed and
 * NewsFeedItem objects as tags open and close. clearCache removes those cache files by name
 * prefix.
 */
package com.lansabex.android.livechildrenscurriculum.news;

import android.content.Context;
import android.util.Log;

import com.lansabex.android.livechildrenscurriculum.MainApplication;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NewsService {
	
	/**
	 * MessageFormat puts the auth token in place of {0} in the request path.
	 */
	private static String FEED_URL = "https://www.newsfeeds.example/feeds/{0}/news_feeds";
	
	private Context context;
	
	public NewsService(Context context) {
		this.context = context;
	}
	
	public void clearCache() {
		File cacheDir = context.getCacheDir();
		if (cacheDir != null) {
			for (File f : cacheDir.listFiles()) {
				// The prefix matches both the cached feed file and its .tmp download file.
				if (f.getName().startsWith("news_feeds.xml")) {
					try {
						f.delete();
					} catch (Exception e) {
						Log.e(LessonService.class.getName(), "unable to delete cache file: " + f.getName());
					}
				}
			}
		}
	}

	/**
	 * Returns the feeds in document order. Throws IOException when neither a download nor a usable
	 * cache exists, when parsing fails, or when the response holds an error element outside
	 * news-feeds.
	 */
	public List<NewsFeed> getNewsFeeds(String authToken) throws IOException {
		File cacheFile = null;
		InputStream is = null;
		try {
			final boolean demo = ((MainApplication) context.getApplicationContext()).isDemoMode();
			if (demo) {
				is = new BufferedInputStream(getClass().getResourceAsStream("news_feeds.xml"));
			} else {
				// This is set before the download so the catch block below can check whether an
				// older cached copy exists.
				cacheFile = new File(context.getCacheDir(), "news_feeds.xml");
				OutputStream os = null;
				try {
					URL url = new URL(MessageFormat.format(FEED_URL, authToken));
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setUseCaches(false);
					con.setRequestMethod("GET");
					con.connect();
					// The download goes to a separate file first, so a download that breaks
					// partway never overwrites the last complete cached copy.
					File outputFile = new File(context.getCacheDir(), "news_feeds.xml.tmp");
					os = new BufferedOutputStream(new FileOutputStream(outputFile));
					is = new BufferedInputStream(con.getInputStream(), 8192);
					int read;
					byte[] buffer = new byte[8192];
					while ((read = is.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
					os.flush();
					os.close();
					// Clearing the reference keeps the finally block from closing this stream a
					// second time.
					os = null;
					// The old cache file is deleted, then the finished download takes its name.
					cacheFile.delete();
					outputFile.renameTo(cacheFile);
				} catch (Exception e) {
					// fall back to a previously cached copy if there is one
					if (!cacheFile.exists() || cacheFile.length() == 0L) {
						// Reached only when there is no non-empty cached copy. Otherwise the
						// download error is dropped and the older file is parsed below.
						throw new IOException("could not retrieve data.");
					}
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (Exception e2) {
						}
					}
					// This closes the network stream. The variable is then reused for the cache
					// file stream that the parser reads.
					if (is != null) {
						try {
							is.close();
						} catch (Exception e2) {
						}
					}
				}
				is = new BufferedInputStream(new FileInputStream(cacheFile));
			}
			
			// A one-element array lets the anonymous handler hand back an error message, because
			// it can only use final local variables.
			final String [] error = new String[1];
			
			final List<NewsFeed> newsFeeds = new ArrayList<NewsFeed>();
			// Parse the feed XML with SAX
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every match in the
			// handler compares against.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// External entity resolution is turned off where the parser supports it. If a
				// feature is not supported, the exception is ignored and parsing goes on.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			DefaultHandler dh = new DefaultHandler() {
				// Text is cleared at every start and end tag, so at an end tag it holds only the
				// text that came after the last tag boundary.
				StringBuilder content = new StringBuilder();
				// If a created_at value fails to parse with this pattern, it is skipped and the
				// item keeps no create time.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				private boolean inNewsFeeds;
				private boolean inNewsFeed;
				private boolean inNewsFeedItems;
				private boolean inNewsFeedItem;
				
				private NewsFeed currentNewsFeed;
				private NewsFeedItem currentNewsFeedItem;

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					content.append(String.valueOf(ch, start, length));
				}
				
				@Override
				public void endElement(String uri, String localName, String name) throws SAXException {
					// End tags go to the innermost open level. Inside a news-feed-item they set
					// item fields. Inside a news-feed but outside news-feed-items they set feed
					// fields. A field tag under news-feed-items but outside an item is ignored.
					if (inNewsFeeds) {
						if (inNewsFeed) {
							if (inNewsFeedItems) {
								if (inNewsFeedItem) {
									if ("id".equals(localName)) {
										currentNewsFeedItem.setId(content.toString().trim());
									} else if ("title".equals(localName)) {
										currentNewsFeedItem.setTitle(content.toString().trim());
									} else if ("description".equals(localName)) {
										currentNewsFeedItem.setDescription(content.toString().trim());
									} else if ("guid".equals(localName)) {
										currentNewsFeedItem.setGuid(content.toString().trim());
									} else if ("url".equals(localName)) {
										currentNewsFeedItem.setUrl(content.toString().trim());
									} else if ("created_at".equals(localName)) {
										try {
											currentNewsFeedItem.setCreateTime(format.parse(content.toString().trim()));
										} catch (Exception e) {
											// ignore
										}
									} else if ("news-feed-item".equals(localName)) {
										inNewsFeedItem = false;
									}
								} else if ("news-feed-items".equals(localName)) {
									inNewsFeedItems = false;
								}
							} else {
								if (inNewsFeeds && "news-feed".equals(localName)) {
									inNewsFeed = false;
								} else if ("id".equals(localName)) {
									currentNewsFeed.setId(content.toString().trim());
								} else if ("name".equals(localName)) {
									currentNewsFeed.setName(content.toString().trim());
								} else if ("description".equals(localName)) {
									currentNewsFeed.setDescription(content.toString().trim());
								} else if ("url".equals(localName)) {
									currentNewsFeed.setUrl(content.toString().trim());
								}
							}
						} else {
							if ("news-feeds".equals(localName)) {
								inNewsFeeds = false;
							}
						}
					} else {
						// An error element counts only outside news-feeds.
						if ("error".equals(localName)) {
							error[0] = content.toString().trim();
						}
					}
					content.setLength(0);
				}
				
				@Override
				public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
					// Feeds and items are added to their lists when their tags open, so the later
					// end tags fill objects that are already in the result.
					if ("news-feeds".equals(localName)) {
						inNewsFeeds = true;
					} else {
						if (inNewsFeeds) {
							if ("news-feed".equals(localName)) {
								inNewsFeed = true;
								currentNewsFeed = new NewsFeed();
								currentNewsFeed.setItems(new ArrayList<NewsFeedItem>());
								newsFeeds.add(currentNewsFeed);
							} else if (inNewsFeed) {
								if ("news-feed-items".equals(localName)) {
									inNewsFeedItems = true;
								} else if (inNewsFeedItems) {
									if ("news-feed-item".equals(localName)) {
										inNewsFeedItem = true;
										currentNewsFeedItem = new NewsFeedItem();
										currentNewsFeed.getItems().add(currentNewsFeedItem);
									}
								}
							}
						}
					}
					content.setLength(0);
				}
			};
			xr.setContentHandler(dh);

	        xr.parse(new InputSource(is));
	        // A captured error message turns an otherwise successful parse into a failure.
	        if (error[0] != null) {
	        	throw new IOException("error occurred" + error[0]);
	        }
	        return newsFeeds;
		} catch (ClientProtocolException e) {
			// Each checked failure is wrapped in an IOException with the original kept as its
			// cause.
			IOException ioe = new IOException("unsupported request protocol");
			ioe.initCause(e);
			throw ioe;
		} catch (SAXException e) {
			IOException ioe = new IOException("An error has occurred while processing the server response data.  Please try again later.");
			ioe.initCause(e);
			throw ioe;
		} catch (ParserConfigurationException e) {
			IOException ioe = new IOException("An error has occurred while processing the server response.  Please try again later.");
			ioe.initCause(e);
			throw ioe;
		} finally {
			// This closes whichever stream was parsed, either the bundled resource or the cache
			// file.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					
				}
			}
		}
	}
}
