/*
 * Robolectric tests of the main screen after sign-in, driven through Device with PortalServer
 * started before each test. They cover each tab's rows and their order, what tapping a row opens,
 * reloading on resume after fifteen minutes, a failed load, logout, rotation and demo mode.
 * assertInOrder is shared with LessonTest.
 */
package com.lansabex.android.livechildrenscurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;
import portal.PortalServer;

/**
 * The main screen's tabs and what their rows open, through Root and Main with the portal stand-in's feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Device device = new Device();

	@Before
	public void startPortal() throws Exception {
		PortalServer.start();
	}

	/** Asserts that the screen shows the texts in this order. */
	static void assertInOrder(List<String> screen, String... texts) {
		// Starts at -1 so that the first text may sit at index 0; each later text must sit after
		// the one before.
		int last = -1;
		for (String text : texts) {
			// indexOf gives the first match, so a text shown twice counts at its first place, and
			// an absent text gives -1, which always fails. For texts A then B at indexes 3 and 1,
			// B fails because 1 is not after 3.
			int index = screen.indexOf(text);
			assertTrue(text + " after " + last + " in " + screen, index > last);
			last = index;
		}
	}

	@Test
	public void tabsShowTheFeeds() throws Exception {
		LoginTest.signIn(device);
		// Dates appear as rows above the lessons they start.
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
		LoginTest.signIn(device);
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
	public void dataIsReloadedOnResumeOnlyOnceItIsOlderThanFifteenMinutes() throws Exception {
		LoginTest.signIn(device);
		device.play("tap More");
		device.play("tap About");
		device.play("tap Close");
		assertTrue(device.screen().contains("[image info_header]"));
		// dataLoadedAt is private in Main, so reflection backdates it to just over fifteen
		// minutes: now minus 900,000 ms minus 1,000 ms. The first About trip came back within the
		// limit and kept the More tab; after the backdate, returning reloads and shows the
		// Calendar tab again.
		Field loadedAt = Main.class.getDeclaredField("dataLoadedAt");
		loadedAt.setAccessible(true);
		loadedAt.setLong(device.top(), System.currentTimeMillis() - 15 * 60 * 1000 - 1000);
		device.play("tap About");
		device.play("tap Close");
		assertTrue(device.screen().contains("[image calendar_header]"));
	}

	@Test
	public void failedLoadShowsTheErrorAndTheLoginScreen() throws Exception {
		// This user signs in, but loading the feeds fails, so Main shows the network error and Try
		// Again goes back to Root with the user ID kept.
		LoginTest.signIn(device, "oldchurch", "sam@oldchurch.example", "exodus3", false);
		assertTrue(device.top() instanceof Main);
		assertTrue(device.screen().contains("An error occurred while retrieving data from the network.  Please try again later."));
		device.play("tap Try Again");
		assertTrue(device.top() instanceof Root);
		assertTrue(device.screen().contains("[login_user_id: oldchurch]"));
	}

	@Test
	public void logoutAsksThenForgetsTheUserAndTheCachedFeeds() throws Exception {
		LoginTest.signIn(device, "gracechapel", "ruth@gracechapel.example", "psalm23", true);
		device.play("tap More");
		device.play("tap Logout");
		assertTrue(device.screen().contains("Logging off will remove all content and close the app.  Are you sure you want to log off?"));
		device.play("tap No");
		assertTrue(device.top() instanceof Main);
		assertFalse(device.screen().contains("-- dialog --"));
		device.play("tap Logout");
		device.play("tap Yes");
		assertTrue(device.top() instanceof Root);
		assertTrue(device.screen().containsAll(List.of("[login_user_id: ]", "[login_email: ]", "[ ] remember me")));
		assertEquals(List.of(), List.of(device.top().getCacheDir().list()));
		device.play("back");
		// Even though this user ticked remember me, the next launch shows Root, so logout also
		// forgets the remembered sign-in.
		device.play("launch");
		assertTrue(device.top() instanceof Root);
	}

	@Test
	public void rotationShowsTheWideBannerOnEveryTabWithoutReloading() throws Exception {
		LoginTest.signIn(device);
		// Robolectric's configurationChange puts a new activity in the controller unless the
		// activity handles the change itself, so assertSame at the end proves Main was not
		// recreated.
		Activity main = device.top();
		device.play("rotate");
		// Landscape shows the wide banner in place of each tab's own header; rotating back
		// restores the tab's own one.
		assertTrue(device.screen().contains("[image header_wide]"));
		device.play("tap News");
		assertTrue(device.screen().containsAll(List.of("[image header_wide]", "Ministry News")));
		device.play("rotate");
		assertTrue(device.screen().contains("[image news_header]"));
		assertSame(main, device.top());
	}

	@Test
	public void demoModeShowsTheBundledFeedsWithoutSignIn() throws Exception {
		PortalServer.stop();
		// Sets demoMode in the app's manifest meta-data through Robolectric's package manager
		// shadow, where MainApplication.isDemoMode reads it; the server is stopped first, so any
		// network call would fail.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putBoolean("demoMode", true);
		device.play("launch");
		// Sign In with empty fields still goes ahead, and the bundled feeds show without the
		// server.
		device.play("tap Sign In");
		assertInOrder(device.screen(), "March 07, 2027", "David and Goliath", "Daniel in the Lions' Den", "March 14, 2027", "Jonah and the Big Fish");
		device.play("tap News");
		assertInOrder(device.screen(), "Demo News", "Welcome to the demo", "Spring Quarter Preview");
		device.play("tap Messages");
		assertInOrder(device.screen(), "Hello from the demo", "Demo Coordinator", "Teachers' meeting");
	}
}
