/*
 * Robolectric tests of start and sign-in, driven through Device, with startPortal bringing
 * PortalServer up before every test. The static signIn helpers launch the app, fill the three
 * fields, optionally tick remember me and tap Sign In; LessonTest and MainTest reuse them.
 * Outcomes are read from the top activity, MainApplication's auth key and Device's text screen.
 */
package com.lansabex.android.livechildrenscurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import portal.PortalServer;

/**
 * Start, sign-in, its failures and "remember me", through Root against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Device device = new Device();

	@Before
	public void startPortal() throws Exception {
		PortalServer.start();
	}

	/** Starts the app and signs in with the given credentials. */
	static void signIn(Device device, String userId, String email, String password, boolean rememberMe) throws Exception {
		device.launch();
		device.play("type login_user_id " + userId);
		device.play("type login_email " + email);
		device.play("type login_password " + password);
		if (rememberMe) {
			device.play("tap remember me");
		}
		device.play("tap Sign In");
	}

	static void signIn(Device device) throws Exception {
		// The default user; LessonTest relies on this user's lesson feed holding The Good
		// Samaritan.
		signIn(device, "gracechapel", "ruth@gracechapel.example", "psalm23", false);
	}

	@Test
	public void startShowsTheLoginScreen() throws Exception {
		device.launch();
		assertTrue(device.screen().containsAll(List.of("User ID", "[login_user_id: ]", "Email", "Password", "[ ] remember me", "[button Sign In]")));
	}

	@Test
	public void goodCredentialsOpenMainWithTheUsersFeedKey() throws Exception {
		// The password holds &, < and >, so sign-in succeeds only if these characters reach
		// PortalServer intact.
		signIn(device, "hillside", "ann@hillside.example", "genesis<1>&2", false);
		assertTrue(device.top() instanceof Main);
		assertEquals("h2b8c4", ((MainApplication) device.top().getApplication()).getAuthKey());
	}

	@Test
	public void wrongPasswordIsRefusedAndTryAgainKeepsUserIdAndEmail() throws Exception {
		signIn(device, "gracechapel", "ruth@gracechapel.example", "psalm24", false);
		assertTrue(device.screen().containsAll(List.of("Invalid credentials.", "[button Try Again]", "[button Exit]")));
		device.play("tap Try Again");
		List<String> screen = device.screen();
		assertTrue(screen.containsAll(List.of("[login_user_id: gracechapel]", "[login_email: ruth@gracechapel.example]", "[login_password: ]")));
		assertTrue(device.top() instanceof Root);
		assertTrue(!screen.contains("-- dialog --"));
	}

	@Test
	public void unreachablePortalIsAnAuthenticationFailure() throws Exception {
		// With the server stopped before sign-in, the request fails and must show the general
		// failure text, not the wrong-credentials one.
		PortalServer.stop();
		signIn(device);
		assertTrue(device.screen().contains("Authentication failure.  Please try again later."));
		device.play("tap Exit");
		// Exit finishes the last activity, so Device's stack empties and top throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, device::top);
	}

	@Test
	public void rememberedUserIsSignedInAtTheNextStartEvenOffline() throws Exception {
		signIn(device, "gracechapel", "ruth@gracechapel.example", "psalm23", true);
		// back closes Main, so the next launch starts from the launcher again; the remembered user
		// goes straight to Main with the same key.
		device.play("back");
		device.play("launch");
		assertTrue(device.top() instanceof Main);
		assertEquals("k7f3a9", ((MainApplication) device.top().getApplication()).getAuthKey());
		device.play("back");
		// With the server stopped, Main still lists the lesson, so a remembered start must use the
		// feeds kept from the earlier download.
		PortalServer.stop();
		device.play("launch");
		assertTrue(device.top() instanceof Main);
		assertTrue(device.screen().contains("The Good Samaritan"));
	}

	@Test
	public void userNotRememberedSeesTheLoginScreenAtTheNextStart() throws Exception {
		signIn(device);
		device.play("back");
		device.play("launch");
		assertTrue(device.top() instanceof Root);
		assertTrue(device.screen().containsAll(List.of("[login_user_id: gracechapel]", "[login_password: ]", "[ ] remember me")));
	}
}
