/*
 * Robolectric tests of LessonService, NewsService and MessageService, called directly with the
 * application context and a feed key, with PortalServer started before each test. Each service
 * must return parsed model objects. For an unknown key it must throw IOException with the server's
 * error text. While the server is down it must fall back to its last download, until clearCache is
 * called.
 */
package com.lansabex.android.livechildrenscurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonContentBlock;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonScheduling;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonService;
import com.lansabex.android.livechildrenscurriculum.messages.MessageItem;
import com.lansabex.android.livechildrenscurriculum.messages.MessageService;
import com.lansabex.android.livechildrenscurriculum.news.NewsFeed;
import com.lansabex.android.livechildrenscurriculum.news.NewsService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/**
 * The three feed services against the portal stand-in's feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startPortal() throws Exception {
		PortalServer.start();
	}

	@Test
	public void lessonFeedGivesSchedulingsWithTheirContentsAndBlocks() throws Exception {
		// The key selects what PortalServer answers; LoginTest shows the hillside user getting
		// this key.
		List<LessonScheduling> lessons = new LessonService(context).getLessonSchedulings("h2b8c4");
		assertEquals(3, lessons.size());
		LessonScheduling creation = lessons.get(0);
		assertEquals("Creation", creation.getLessonName());
		assertEquals("God made everything good.", creation.getLessonDesc());
		// The expected value is midnight of that date in the default time zone, so the service
		// must parse dates the same way.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2027-02-07"), creation.getStartsOn());
		assertEquals(2, creation.getContents().size());
		// The second content's second block; its content is the HTML kept as text, not parsed.
		LessonContentBlock scripture = creation.getContents().get(1).getContentBlocks().get(1);
		assertEquals("Primary Scripture", scripture.getName());
		assertEquals("<p>Genesis 1:1-5</p>", scripture.getContent());
		// Two lessons may share a start date and stay separate schedulings.
		assertEquals(lessons.get(1).getStartsOn(), lessons.get(2).getStartsOn());
	}

	@Test
	public void newsFeedGivesEachFeedWithItsItems() throws Exception {
		List<NewsFeed> feeds = new NewsService(context).getNewsFeeds("h2b8c4");
		assertEquals(3, feeds.size());
		assertEquals("Hillside Region News", feeds.get(0).getName());
		assertEquals(2, feeds.get(0).getItems().size());
		assertEquals("Volunteer Thank-You Dinner", feeds.get(0).getItems().get(1).getTitle());
		assertEquals("All volunteers are invited on March 3.", feeds.get(0).getItems().get(1).getDescription());
		assertEquals("http://www.newsfeeds.example/articles/402", feeds.get(0).getItems().get(1).getUrl());
		assertTrue(feeds.get(2).getItems().isEmpty());
	}

	@Test
	public void messageFeedGivesEveryMessageWithSenderAndBody() throws Exception {
		List<MessageItem> messages = new MessageService(context).getMessageItems("h2b8c4");
		assertEquals(2, messages.size());
		MessageItem second = messages.get(1);
		assertEquals("Thank you!", second.getSubject());
		assertEquals("Pastor Ken Hughes", second.getUserName());
		assertEquals("<p>Thank you for teaching this year. You are a blessing.</p>", second.getBody());
	}

	@Test
	public void errorAnswerFailsEachService() {
		// The message is the prefix error occurred joined with no space to the server's error
		// text.
		assertEquals("error occurredUnknown feed key.", assertThrows(IOException.class,
				() -> new LessonService(context).getLessonSchedulings("retired9")).getMessage());
		assertEquals("error occurredUnknown feed key.", assertThrows(IOException.class,
				() -> new NewsService(context).getNewsFeeds("retired9")).getMessage());
		assertEquals("error occurredUnknown feed key.", assertThrows(IOException.class,
				() -> new MessageService(context).getMessageItems("retired9")).getMessage());
	}

	@Test
	public void lastDownloadedFeedsServeWhenDownloadsFailUntilTheCacheIsCleared() throws Exception {
		LessonService lessons = new LessonService(context);
		NewsService news = new NewsService(context);
		MessageService messages = new MessageService(context);
		// These successful calls leave each service's last download behind.
		lessons.getLessonSchedulings("k7f3a9");
		news.getNewsFeeds("k7f3a9");
		messages.getMessageItems("k7f3a9");
		PortalServer.stop();
		// With the server stopped, each service answers from that last download; index 2 shows the
		// whole list came back.
		assertEquals("The Good Samaritan", lessons.getLessonSchedulings("k7f3a9").get(2).getLessonName());
		assertEquals("Ministry News", news.getNewsFeeds("k7f3a9").get(0).getName());
		assertEquals("Supplies", messages.getMessageItems("k7f3a9").get(2).getSubject());
		// clearCache drops those copies, so the next failed download has nothing to fall back on
		// and throws.
		lessons.clearCache();
		news.clearCache();
		messages.clearCache();
		assertEquals("could not retrieve data.", assertThrows(IOException.class, () -> lessons.getLessonSchedulings("k7f3a9")).getMessage());
		assertEquals("could not retrieve data.", assertThrows(IOException.class, () -> news.getNewsFeeds("k7f3a9")).getMessage());
		assertEquals("could not retrieve data.", assertThrows(IOException.class, () -> messages.getMessageItems("k7f3a9")).getMessage());
	}
}
