/*
 * Robolectric tests of the lesson screen driven through Device. Two tests go the whole way from
 * sign-in to tapping a lesson on the Calendar tab. The third builds a LessonScheduling by hand and
 * starts LessonActivity with it as the lessonScheduling extra, so no sign-in is needed.
 */
package com.lansabex.android.livechildrenscurriculum;

import static com.lansabex.android.livechildrenscurriculum.MainTest.assertInOrder;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lansabex.android.livechildrenscurriculum.lessons.LessonContent;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonContentBlock;
import com.lansabex.android.livechildrenscurriculum.lessons.LessonScheduling;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Device;
import portal.PortalServer;

/**
 * The lesson screen, opened from the Calendar tab, and its blocks' pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Device with an empty
	 * activity stack.
	 */
	private final Device device = new Device();

	private void openLesson(String name) throws Exception {
		PortalServer.start();
		LoginTest.signIn(device);
		device.play("tap " + name);
	}

	@Test
	public void lessonShowsPrepThenLessonGuideBlocks() throws Exception {
		openLesson("The Good Samaritan");
		assertTrue(device.top() instanceof LessonActivity);
		assertInOrder(device.screen(), "[image banner]", "Prep", "Lesson Guide", "Primary Scripture", "Secondary Scriptures",
				"Lesson Aim", "Teacher Devotion");
		device.play("tap Lesson Guide");
		List<String> guide = device.screen();
		assertInOrder(guide, "Opening Activity", "Primary Scripture", "Bible Story", "Closing Prayer");
		// The guide page lists only the lesson guide's blocks, so a block that appears only in
		// prep must be absent.
		assertFalse(guide.contains("Lesson Aim"));
	}

	@Test
	public void scriptureBlockOpensItsPassageAndOtherBlocksTheirHtml() throws Exception {
		openLesson("The Good Samaritan");
		device.play("tap Secondary Scriptures");
		assertTrue(device.top() instanceof AppWebKitUrl);
		// The passage text reaches the address form-encoded: colon as %3A, semicolon as %3B,
		// spaces as +.
		assertInOrder(device.screen(), "Secondary Scriptures: Leviticus 19:18; Galatians 6:10",
				"[web page] http://mobile.biblegateway.com/passage/?search=Leviticus+19%3A18%3B+Galatians+6%3A10");
		device.play("back");
		device.play("tap Lesson Aim");
		assertTrue(device.top() instanceof AppWebKitContent);
		assertTrue(device.screen().contains("[web page] <html><body><p>Children will name ways to show mercy to others.</p></html></body>"));
	}

	@Test
	public void verseOfContentThatIsNotWellFormedIsItsLastParagraph() throws Exception {
		LessonContentBlock block = new LessonContentBlock();
		block.setName("Primary Scripture");
		// This content is not well-formed XML because the br tag is never closed; the verse must
		// still come from the last paragraph, not the Read aloud one.
		block.setContent("<p>Read aloud:<br></p><p>Psalm 23:1-6</p>");
		LessonContent prep = new LessonContent();
		prep.setContentBlocks(List.of(block));
		LessonScheduling lesson = new LessonScheduling();
		// The second, empty content gives the lesson both of its contents; that content's block
		// list stays null.
		lesson.setContents(List.of(prep, new LessonContent()));
		device.start(new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class).putExtra("lessonScheduling", lesson));
		device.play("tap Primary Scripture");
		assertTrue(device.screen().contains("Primary Scripture: Psalm 23:1-6"));
	}
}
