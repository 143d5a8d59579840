package com.lansabex.android.livechildrenscurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import device.Device;
import portal.PortalServer;

/**
 * The main screen's tabs and what their rows open, through Root and Main with the portal stand-in's feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Device device = new Device();

	@Before
	public void signIn() throws Exception {
		PortalServer.start();
		LoginTest.signIn(device);
	}

	/** Asserts that the screen shows the texts in this order. */
	static void assertInOrder(List<String> screen, String... texts) {
		int last = -1;
		for (String text : texts) {
			int index = screen.indexOf(text);
			assertTrue(text + " after " + last + " in " + screen, index > last);
			last = index;
		}
	}

	@Test
	public void tabsShowTheFeeds() throws Exception {
		assertInOrder(device.screen(), "[image calendar_header]", "January 03, 2027", "God Loves the World",
				"Jesus tells Nicodemus why He came.", "Jesus Calls the Fishermen", "January 10, 2027", "The Good Samaritan");
		device.play("tap News");
		List<String> news = device.screen();
		assertInOrder(news, "[image news_header]", "Ministry News", "Winter Lessons Are Ready", "New Craft Packs",
				"Teacher Training", "Webinar: Telling Bible Stories");
		assertFalse(news.contains("Events"));
		device.play("tap Messages");
		assertInOrder(device.screen(), "[image messages_header]", "Welcome to the new quarter", "Pastor Dan Reed",
				"Room change on Sunday", "Linda Park", "Supplies");
		device.play("tap More");
		assertInOrder(device.screen(), "[image info_header]", "About", "Logout");
	}

	@Test
	public void rowsOpenTheirPages() throws Exception {
		device.play("tap News");
		device.play("tap New Craft Packs");
		assertTrue(device.top() instanceof AppWebKitUrl);
		assertTrue(device.screen().contains("[web page] http://www.newsfeeds.example/articles/102"));
		device.play("back");
		device.play("tap Messages");
		device.play("tap Room change on Sunday");
		assertTrue(device.top() instanceof AppWebKitContent);
		assertTrue(device.screen().contains("[web page] <html><body><p>The preschool class meets in <i>room 12</i> this week.</p></html></body>"));
		device.play("back");
		device.play("tap More");
		device.play("tap About");
		assertTrue(device.top() instanceof About);
		device.play("tap Close");
		assertTrue(device.top() instanceof Main);
	}

	@Test
	public void failedLoadShowsTheErrorAndTheLoginScreen() throws Exception {
		device.play("back");
		LoginTest.signIn(device, "oldchurch", "sam@oldchurch.example", "exodus3", false);
		assertEquals("An error occurred while retrieving data from the network.  Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(device.top() instanceof Root);
		assertTrue(device.screen().contains("[login_user_id: oldchurch]"));
	}
}
