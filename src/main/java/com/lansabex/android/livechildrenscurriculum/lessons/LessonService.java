/*
 * Fetches a user's lesson schedule as XML and turns it into a list of LessonScheduling objects,
 * each holding LessonContent items that in turn hold LessonContentBlock items. In demo mode
 * getLessonSchedulings reads a bundled resource. Otherwise it downloads the feed into the app
 * cache directory, falling back to the last cached copy when the download fails. The chosen stream
 * then goes through a SAX handler, which keeps one boolean per nesting level plus the object being
 * filled, so a tag such as "name" is assigned by its position. clearCache removes the cached feed
 * and any partial download, so the next call has no fallback copy.
 */
package com.lansabex.android.livechildrenscurriculum.lessons;

import android.content.Context;
import android.util.Log;

import com.lansabex.android.livechildrenscurriculum.MainApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LessonService 
{
    /**
     * Feed address pattern; MessageFormat replaces the {0} placeholder with the feed key passed to
     * getLessonSchedulings.
     */
    private static String FEED_URL = "https://www.lessonfeeds.example/feeds/{0}/lessons";

    /**
     * Supplies both the cache directory and the application object whose demo flag picks the data
     * source.
     */
    private Context context;

    public LessonService(Context context)
    {
        this.context = context;
    }
    
    /**
     * Removes the cached feed, so a later failed download throws instead of reusing old data.
     */
    public void clearCache()
    {
        File dir = context.getCacheDir();
        
        if (dir != null)
        {
            for (File f : dir.listFiles())
            {
                // The prefix match covers both the finished cache file and the "lessons.xml.tmp"
                // partial download.
                if (f.getName().startsWith("lessons.xml"))
                {
                    try
                    {
                        f.delete();
                    }
                    catch (Exception e)
                    {
                        Log.e(LessonService.class.getName(), "unable to delete cache file: " + f.getName());
                    }
                }
            }
        }
    }

    /**
     * Returns the parsed schedules, or throws IOException in three cases: no data can be obtained,
     * the parser reports an error, or the feed holds an error element outside lesson-schedulings.
     * Parser exceptions are rewrapped as IOException with the original as cause.
     */
    public List<LessonScheduling> getLessonSchedulings(String authKey)
                    throws IOException
    {
        InputStream in = null;

        try
        {
            // A one-element array, so the anonymous handler below can record an error message into
            // a variable that this method reads after parsing.
            final String[] errors = new String[1];
            final List<LessonScheduling> lessonSchedulings = new ArrayList<LessonScheduling>();

            File cacheFile = null;
            
            // Demo mode skips the network and the cache entirely and reads the lessons.xml
            // resource found next to this class.
            if (((MainApplication)context.getApplicationContext()).isDemoMode())
            {
                in = new BufferedInputStream(getClass().getResourceAsStream("lessons.xml"));
            }
            else
            {
                // Location of the last complete download; it is the fallback source when the
                // request fails.
                cacheFile = new File(context.getCacheDir(), "lessons.xml");
                
                // request the data
                OutputStream out = null;
                // Stays true unless the request fails and no non-empty cache file exists.
                boolean retrieved = true;
                
                try {
                    // The feed key is inserted into the feed pattern; any exception from here to
                    // the end of the copy is caught below rather than propagated.
                    HttpURLConnection conn = (HttpURLConnection)new URL(MessageFormat.format(FEED_URL, 
                            new Object[] { authKey })).openConnection();
                    // Asks the connection not to use an HTTP cache, so each call goes to the
                    // server; the file cache is consulted only when the request fails.
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    InputStream lessonsIn = null;
                    
                    // The body is written to a temporary file first, so an interrupted transfer
                    // never overwrites the previous complete cache file.
                    File lessonsFile = new File(context.getCacheDir(), "lessons.xml.tmp");
                    out = new BufferedOutputStream(new FileOutputStream(lessonsFile));
                    
                    try
                    {
                        lessonsIn = new BufferedInputStream(conn.getInputStream(), 8*1024);
                        // Copies the body in 8192-byte chunks until read returns -1 at end of
                        // stream.
                        byte[] buf = new byte[8*1024];
                        int numBytes;
                        
                        while ((numBytes = lessonsIn.read(buf)) != -1)
                        {
                            out.write(buf, 0, numBytes);
                        }
                        
                        // Closing before the rename makes sure every buffered byte is on disk;
                        // setting out to null tells the finally block it is already closed.
                        out.flush();
                        out.close();
                        out = null;
                        
                        // The old cache is deleted first and the complete temporary file takes
                        // its name, so the cache only ever holds a fully copied response.
                        cacheFile.delete();
                        lessonsFile.renameTo(cacheFile);
                    }
                    finally
                    {   
                        if (out != null)
                        {
                            try
                            {
                                out.close();
                            }
                            catch (Exception ignore)
                            {
                            }
                        }
                        
                        if (lessonsIn != null)
                        {
                            try
                            {
                                lessonsIn.close();
                            }
                            catch (Exception ignore)
                            {
                            }
                        }
                        
                        in = null;
                    }
                } catch (Exception e) {
                    // On failure, the old cache is kept as the source if it exists and is
                    // non-empty; a zero-length file counts as missing. A failure during the copy
                    // leaves the cache file as it was before the call.
                    if (!cacheFile.exists() || cacheFile.length() == 0)
                    {
                        retrieved = false;
                    }
                }
                
                // Either way the method continues only with in pointing at the cache file, which
                // the outer finally closes.
                if (retrieved)
                {
                    in = new BufferedInputStream(new FileInputStream(cacheFile));
                }
                else
                {
                    // if we can't retrieve from the server, raise an exception
                    throw new IOException("could not retrieve data.");
                }
            }
            
            // Any ParserConfigurationException from the factory surfaces through the catch at the
            // end as an IOException.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Every external entity reference resolves to empty text, so parsing never reads files
            // or network resources named in a DOCTYPE.
            xr.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // external entities are never loaded
                    return new InputSource(new StringReader(""));
                }
            });
            // Start events set a level flag and create objects. End events assign the collected
            // text to the object at the innermost open level and clear that level's flag. Levels
            // must nest as lesson-schedulings, lesson-scheduling, lesson, lesson-contents,
            // lesson-content, lesson-content-blocks, lesson-content-block; elements out of that
            // order are ignored.
            xr.setContentHandler(new DefaultHandler()
            {
                // One flag per nesting level; a deeper flag is only consulted while all shallower
                // ones are true.
                private boolean inLessonSchedulings;
                private boolean inLessonScheduling;
                private boolean inLesson;
                private boolean inLessonContents;
                private boolean inLessonContent;
                private boolean inLessonContentBlocks;
                private boolean inLessonContentBlock;
                // The objects being filled at each level; each is replaced when its start tag is
                // seen and stays referenced after its end tag until the next one.
                private LessonScheduling currentLessonScheduling;
                private LessonContent currentLessonContent;
                private LessonContentBlock currentLessonContentBlock;
                
                // Text collected since the last start or end tag; it is cleared on both, so only
                // text directly inside a leaf element survives to its end tag.
                StringBuilder content = new StringBuilder();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                
                @Override
                public void characters(char[] ch, int start, int length) throws SAXException 
                {
                    // SAX may split one text node over several calls, so chunks are accumulated
                    // rather than replaced.
                    appendText(String.valueOf(ch, start, length));
                }
                
                private String text()
                {
                    return content.toString().trim();
                }
                
                // Chunks are joined as they come, then text() trims the ends: chunks "Hello" and
                // " world" are read as "Hello world".
                private void appendText(String text)
                {
                    if (text != null)
                    {
                        content.append(text);
                    }
                }
                
                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException
                {
                    // Checks run from the outermost flag inward, so the same tag name is routed to
                    // the deepest level that is currently open.
                    if (inLessonSchedulings)
                    {
                        if (inLessonScheduling)
                        {
                            if (inLesson)
                            {
                                if (inLessonContents)
                                {
                                    if (inLessonContent)
                                    {
                                        if (inLessonContentBlocks)
                                        {
                                            if (inLessonContentBlock)
                                            {
                                                // end lesson content block
                                                if ("name".equals(localName))
                                                {
                                                    // Block name and content are set from the leaf text;
                                                    // the block was already added to its LessonContent
                                                    // when it started.
                                                    currentLessonContentBlock.setName(text());
                                                }
                                                else if ("content".equals(localName))
                                                {
                                                    currentLessonContentBlock.setContent(text());
                                                }
                                                else if ("lesson-content-block".equals(localName))
                                                {
                                                    inLessonContentBlock = false;
                                                }
                                            }
                                            else if ("lesson-content-blocks".equals(localName))
                                            {
                                                inLessonContentBlocks = false;
                                            }
                                        }
                                        else
                                        {
                                            // Outside the blocks list, "name" belongs to the
                                            // lesson content itself.
                                            if ("name".equals(localName))
                                            {
                                                currentLessonContent.setName(text());
                                            }
                                            else if ("lesson-content".equals(localName))
                                            {
                                                inLessonContent = false;
                                            }
                                        }
                                    }
                                    else if ("lesson-contents".equals(localName))
                                    {
                                        inLessonContents = false;
                                    }
                                }
                                else
                                {
                                    // Directly under lesson, name and description fill the
                                    // scheduling's lesson fields.
                                    if ("name".equals(localName))
                                    {
                                        currentLessonScheduling.setLessonName(text());
                                    }
                                    else if ("description".equals(localName))
                                    {
                                        currentLessonScheduling.setLessonDesc(text());
                                    }
                                    else if ("lesson".equals(localName))
                                    {
                                        inLesson = false;
                                    }
                                }
                            }
                            else if ("starts-on".equals(localName))
                            {
                                // Parsed with the yyyy-MM-dd pattern; unparseable or empty text
                                // leaves the start date null rather than failing the whole parse.
                                Date d = null;
                                try
                                {
                                    d = format.parse(text());
                                }
                                catch (Exception ignored)
                                {
                                }
                                
                                currentLessonScheduling.setStartsOn(d);
                            }
                            else if ("lesson-scheduling".equals(localName))
                            {
                                inLessonScheduling = false;
                            }
                        }
                        else if ("lesson-schedulings".equals(localName))
                        {
                            inLessonSchedulings = false;
                        }
                    }
                    else if ("error".equals(localName))
                    {
                        // An error element is only recognized while no lesson-schedulings element
                        // is open; its text is kept for the check after parsing.
                        errors[0] = content.toString().trim();
                    }
                    
                    // Reset after every end tag, so the next element starts with empty text.
                    content.setLength(0);
                }
                
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
                {
                    // Matched at any depth, and sets the outer flag whether or not it is already
                    // set.
                    if ("lesson-schedulings".equals(localName))
                    {
                        inLessonSchedulings = true;
                    }
                    else if (inLessonSchedulings)
                    {
                        if ("lesson-scheduling".equals(localName))
                        {
                            inLessonScheduling = true;
                            // The new scheduling gets an empty contents list before any children
                            // arrive, so later lesson-content elements can append to it.
                            currentLessonScheduling = new LessonScheduling();
                            currentLessonScheduling.setContents(new ArrayList<LessonContent>());
                            // Added to the result at its start tag, so a scheduling appears in the
                            // list even if some of its child fields are never set.
                            lessonSchedulings.add(currentLessonScheduling);
                        }
                        else if (inLessonScheduling)
                        {
                            if ("lesson".equals(localName))
                            {
                                inLesson = true;
                            }
                            else if (inLesson)
                            {
                                if ("lesson-contents".equals(localName))
                                {
                                    inLessonContents = true;
                                }
                                else if (inLessonContents)
                                {
                                    if ("lesson-content".equals(localName))
                                    {
                                        inLessonContent = true;
                                        currentLessonContent = new LessonContent();
                                        currentLessonContent.setContentBlocks(new ArrayList<LessonContentBlock>());
                                        // Attached to the scheduling at its start; its block list
                                        // is created first for the same reason.
                                        currentLessonScheduling.getContents().add(currentLessonContent);
                                    }
                                    else if (inLessonContent)
                                    {
                                        if ("lesson-content-blocks".equals(localName))
                                        {
                                            inLessonContentBlocks = true;
                                        }
                                        else if (inLessonContentBlocks && "lesson-content-block".equals(localName))
                                        {
                                            // A block is only created inside
                                            // lesson-content-blocks; a lesson-content-block
                                            // directly under lesson-content is ignored.
                                            inLessonContentBlock = true;
                                            currentLessonContentBlock = new LessonContentBlock();
                                            currentLessonContent.getContentBlocks().add(currentLessonContentBlock);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // Text seen before a start tag belongs to the parent and is discarded here.
                    content.setLength(0);
                }
            });
            
            // The handler fills lessonSchedulings and errors as side effects of this call.
            xr.parse(new InputSource(in));
            
            // An error message from the feed discards any schedules already parsed; the message is
            // appended directly after "error occurred" with no separator.
            if (errors[0] != null)
            {
                throw new IOException("error occurred" + errors[0]);
            }
            
            return lessonSchedulings;
        }
        catch (ClientProtocolException e)
        {
            // Each listed exception type is translated into IOException with the cause attached,
            // so callers handle a single checked type.
            IOException err = new IOException("unsupported request protocol");
            err.initCause(e);
            throw err;
        }
        catch (SAXException e)
        {
            IOException err = new IOException(
                    "An error has occurred while processing the server response data.  Please try again later.");
            err.initCause(e);
            throw err;
        }
        catch (ParserConfigurationException e)
        {
            IOException err = new IOException("An error has occurred while processing the server response.  Please try again later.");
            err.initCause(e);
            throw err;
        }
        finally
        {
            // Closes whichever stream was opened, resource or cache file, on success and on every
            // exception path.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

}
