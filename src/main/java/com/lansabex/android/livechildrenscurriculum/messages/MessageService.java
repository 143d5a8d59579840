/*
 * Loads a list of MessageItem objects for an auth key and parses them from an XML feed. In demo
 * mode the feed comes from a resource bundled next to this class; otherwise it is downloaded over
 * HTTP and kept in the app cache directory. The download goes to a temp file that replaces the
 * cached copy only after the whole body has been read. If the download fails, the last cached copy
 * is parsed instead. clearCache removes both files, so the next non-demo load must reach the
 * server.
 */
package com.lansabex.android.livechildrenscurriculum.messages;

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

public class MessageService {
	private Context context;
	
	/**
	 * The {0} placeholder is filled with the auth key by MessageFormat, so key "abc" gives
	 * .../feeds/abc/messages.
	 */
	private static String FEED_URL = "https://www.lessons-portal.example/feeds/{0}/messages";

	public MessageService(Context context) {
		this.context = context;
	}
	
	/**
	 * Deletes every cache file whose name starts with "messages.xml", which covers both the cached
	 * feed and a leftover "messages.xml.tmp".
	 */
	public void clearCache() {
		File cacheDir = context.getCacheDir();
		if (cacheDir!=null) {
			for (File file:cacheDir.listFiles()) {
				if (file.getName().startsWith("messages.xml")) {
					try {
						file.delete();
					} catch (Exception e) {
						Log.e(LessonService.class.getName(), "unable to delete cache file: " + file.getName());
					}
				}
			}
		}
	}
	
	/**
	 * Throws IOException when the download fails and there is no non-empty cached copy, when the
	 * feed contains an error element, or when parsing fails.
	 */
	public List<MessageItem> getMessageItems(String authKey) throws IOException {	
		BufferedInputStream input = null;
		try {
			if (((MainApplication)context.getApplicationContext()).isDemoMode()) {
				// The resource name is resolved relative to this class's package; demo mode never
				// touches the network or the cache.
				input = new BufferedInputStream(getClass().getResourceAsStream("messages.xml"));
			} else {
				File cacheFile = new File(context.getCacheDir(), "messages.xml");
				try {
					String urlString = MessageFormat.format(FEED_URL, authKey);
					URL url = new URL(urlString);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					// HTTP-level caching is turned off, so the only cached copy is the file in the
					// cache directory.
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					
					// Writing into a separate temp file keeps the previous cache intact if the
					// transfer breaks partway.
					File tmpFile = new File(context.getCacheDir(), "messages.xml.tmp");
					BufferedOutputStream output = null;
					try {
						output = new BufferedOutputStream(new FileOutputStream(tmpFile));
						BufferedInputStream httpInput = null;
						try {
							httpInput  = new BufferedInputStream(urlConnection.getInputStream(), 8192);
							byte[] buffer = new byte[8192];
							int len;
							while ((len=httpInput.read(buffer))!=-1) {
								output.write(buffer, 0, len);
							}
							// The stream is flushed and closed before the rename so the cache file
							// holds the full body. Setting output to null stops the outer finally
							// from closing it again.
							output.flush();
							output.close();
							output = null;
							cacheFile.delete();
							tmpFile.renameTo(cacheFile);
						} finally {
							if (httpInput!=null) {
								try {
									httpInput.close();
								} catch (Exception e) {
								}
							}
						}
					} finally {
						if (output!=null) {
							try {
								output.close();
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					// fall back to the previously cached copy
					if (!cacheFile.exists() || cacheFile.length()==0) {
						// Any connect or read failure lands here. It is only fatal when there is
						// no earlier non-empty cache to fall back to.
						throw new IOException("could not retrieve data.");
					}
				}
				input = new BufferedInputStream(new FileInputStream(cacheFile));
			}
			
			// A one-element array lets the anonymous handler pass the error text back out, because
			// captured locals must be final.
			final String[] error = new String[1];
			final List<MessageItem> messageItemList = new ArrayList<MessageItem>();
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			SAXParser saxParser = parserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			try {
				// These features stop the parser from resolving external entities. Parsers that
				// reject the features keep their defaults.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			xmlReader.setContentHandler(new DefaultHandler() {
				// The three flags track nesting: messages contains message, which contains user.
				private boolean inMessages;
				private boolean inMessage;
				private boolean inUser;
				// The builder is cleared at every start and end tag, so it holds only the text
				// read since the last tag.
				StringBuilder content = new StringBuilder();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				MessageItem currentMessageItem;
				
				@Override
				public void characters(char[] ch, int start, int length)
				        throws SAXException {
					// SAX may deliver one text node in several chunks, so each chunk is appended.
					content.append(String.valueOf(ch, start, length));
				}

				@Override
				public void endElement(String uri, String localName, String name)
				        throws SAXException {
					if (inMessages) {
						if (inMessage) {
							// While inside user, only full-name and the closing user tag count.
							// For
							// <message><id>5</id><user><id>9</id><full-name>Ann</full-name></user></message>,
							// the id stays 5 and the user name becomes "Ann".
							if (inUser) {
								if ("full-name".equals(localName)) {
									currentMessageItem.setUserName(content.toString().trim());
								} else if ("user".equals(localName)) {
									inUser = false; 									
								}						
							} else if ("message".equals(localName)) {
								inMessage = false;
							} else if ("subject".equals(localName)) {
								currentMessageItem.setSubject(content.toString().trim());
							} else if ("body".equals(localName)) {
								currentMessageItem.setBody(content.toString().trim());
							} else if ("id".equals(localName)) {
								try {
									// An id that isn't an integer is ignored and the item keeps
									// its default id.
									currentMessageItem.setId(Integer.parseInt(content.toString().trim()));
								} catch (Exception e) {
								}
							} else if ("created-at".equals(localName)) {
								try {
									// Dates use the pattern yyyy-MM-dd'T'HH:mm:ss; a value that
									// fails to parse leaves the created time unset.
									currentMessageItem.setCreatedTime(format.parse(content.toString().trim()));
								} catch (Exception e) {
								}
							}
						} else if ("messages".equals(localName)) {
							inMessages = false;
						}
					} else if ("error".equals(localName)) {
						// An error element outside messages is recorded here and checked after the
						// parse.
						error[0] = content.toString().trim();
					}
					content.setLength(0);
				}

				@Override
				public void startElement(String uri, String localName, String name,
				        Attributes attributes) throws SAXException {
					if ("messages".equals(localName)) {
						inMessages = true;
					} else if (inMessages) {
						if ("message".equals(localName)) {
							inMessage = true;
							// The item is added to the list as soon as its tag opens and is then
							// filled in as its child elements close.
							currentMessageItem = new MessageItem();
							messageItemList.add(currentMessageItem);
						} else if ("user".equals(localName)) {
							inUser = true;
						}
					}
					content.setLength(0);
				}
			});
			
			xmlReader.parse (new InputSource(input));
			if (error[0]!=null) {
				// An error element fails the whole call, even if some messages were already
				// parsed.
				throw new IOException("error occurred" + error[0]);
			}
			return messageItemList;
		} catch (ClientProtocolException e) {
			IOException ex = new IOException("unsupported request protocol");
			ex.initCause(e);
			throw ex;
		} catch (ParserConfigurationException e) {
			// Parser failures are wrapped as IOException with the original cause, so callers only
			// need to handle one exception type.
			IOException ex = new IOException("An error has occurred while processing the server response.  Please try again later.");
			ex.initCause(e);
			throw ex;
		} catch (SAXException e) {
			IOException ex = new IOException("An error has occurred while processing the server response data.  Please try again later.");
			ex.initCause(e);
			throw ex;
		} finally {
			// The input is closed on every path, whether it came from the demo resource or the
			// cache file.
			if (input!=null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}
	

}
