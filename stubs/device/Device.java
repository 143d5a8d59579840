/*
 * Device stand-in: the phone that runs the app, played by Robolectric. It launches the manifest's
 * launcher activity as Android does, plays a user's steps, follows the activities that the app
 * starts and finishes, and shows each screen as text and as a PNG under target/device/.
 * Run: mvn -q test -Dtest=Device -Dsteps="type login_user_id gracechapel; tap Sign In"
 * Steps, separated by ';': type <view id name> <text> | tap <text> | back | rotate | launch
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalServer;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private int shot;

	@Test
	public void run() throws Exception {
		PortalServer.start();
		new File("target/device").mkdirs();
		System.out.println(">> start");
		launch();
		show();
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				System.out.println();
				System.out.println(">> " + step.trim());
				play(step.trim());
				show();
			}
		}
	}

	/** Starts the app from its launcher icon. */
	public void launch() throws Exception {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
	}

	/** Plays one step: type, tap, back, rotate or launch. */
	public void play(String step) throws Exception {
		String[] words = step.split("\\s+", 3);
		switch (words[0]) {
		case "type":
			View field = top().getWindow().getDecorView().findViewById(app.getResources().getIdentifier(words[1], "id", app.getPackageName()));
			((EditText) field).setText(words.length > 2 ? words[2] : "");
			break;
		case "tap":
			tap(step.substring(3).trim());
			break;
		case "back":
			back();
			break;
		case "rotate":
			boolean portrait = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
			for (ActivityController<? extends Activity> controller : stack) {
				controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
			}
			break;
		case "launch":
			launch();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
		settle();
	}

	/** The activity on top, that the user sees. */
	public Activity top() {
		if (stack.isEmpty()) {
			throw new IllegalStateException("the app is closed");
		}
		return stack.peek().get();
	}

	/** Starts an activity of the app above the current one, or shows the address an outside app would open. */
	public void start(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			// An intent without an explicit component is only printed; Android would resolve it
			// and open a matching app, such as a browser for a web address.
			System.out.println("   opens " + intent.getData() + " (no activity of the app handles it)");
			return;
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> below = stack.peek();
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
		if (below != null) {
			below.stop();
		}
		stack.push(started);
	}

	/** Lets the app's threads and the main looper finish, then follows started and finished activities. */
	private void settle() throws Exception {
		// Gives up after 1500 rounds and leaves the app mid-work, where a device keeps running it;
		// the test then sees whatever state the app had reached.
		for (int round = 0; round < 1500; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (appThreadsRunning()) {
				Thread.sleep(20);
				continue;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				continue;
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				start(next);
			} else if (!stack.isEmpty() && top().isFinishing()) {
				finishTop();
			} else {
				return;
			}
		}
		System.out.println("   (the app is still busy)");
	}

	private boolean appThreadsRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().startsWith(app.getPackageName() + ".")) {
				return true;
			}
		}
		return false;
	}

	private void finishTop() {
		Activity finished = top();
		for (Dialog dialog : dialogs(finished)) {
			List<String> lines = new ArrayList<>();
			print(dialog.getWindow().getDecorView(), lines);
			System.out.println("   " + finished.getClass().getSimpleName() + " closed behind its dialog: " + lines);
		}
		stack.pop().pause().stop().destroy();
		if (stack.isEmpty()) {
			System.out.println("   (the app has closed)");
		} else {
			stack.peek().restart().resume();
		}
	}

	private void tap(String text) {
		Activity activity = top();
		for (Dialog dialog : dialogs(activity)) {
			View button = find(dialog.getWindow().getDecorView(), text);
			if (button != null) {
				click(button);
				return;
			}
		}
		View view = find(laidOut(activity), text);
		if (view == null) {
			throw new IllegalArgumentException("nothing on the screen shows \"" + text + "\"");
		}
		click(view);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches views by exact trimmed text and skips edit fields, where a real tap lands at a
		// screen position whatever that position shows.
		if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(View view) {
		CharSequence text = ((TextView) view).getText();
		if (text instanceof Spanned) {
			ClickableSpan[] links = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
			if (links.length > 0) {
				// Clicks the first clickable span wherever it lies in the text, where a real touch
				// clicks the span under the finger.
				links[0].onClick(view);
				return;
			}
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			ViewParent parent = v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("\"" + text + "\" does nothing when tapped");
	}

	private void back() {
		Activity activity = top();
		List<Dialog> shown = dialogs(activity);
		if (!shown.isEmpty()) {
			shown.get(shown.size() - 1).onBackPressed();
			return;
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The showing dialogs whose window belongs to the activity. */
	private static List<Dialog> dialogs(Activity activity) {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context context = dialog.getContext();
			while (context instanceof ContextWrapper && context != activity) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (context == activity && dialog.isShowing()) {
				shown.add(dialog);
			}
		}
		return shown;
	}

	/** The screen as text: the top activity's views top to bottom, then its showing dialogs. */
	public List<String> screen() {
		Activity activity = top();
		View decor = laidOut(activity);
		List<String> lines = new ArrayList<>();
		lines.add("== " + activity.getClass().getSimpleName() + (decor.getWidth() > decor.getHeight() ? " (landscape)" : ""));
		print(decor, lines);
		for (Dialog dialog : dialogs(activity)) {
			lines.add("-- dialog --");
			print(dialog.getWindow().getDecorView(), lines);
		}
		return lines;
	}

	private void show() throws Exception {
		if (stack.isEmpty()) {
			return;
		}
		for (String line : screen()) {
			System.out.println("   " + line);
		}
		Activity activity = top();
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		for (Dialog dialog : dialogs(activity)) {
			View window = dialog.getWindow().getDecorView();
			layout(window, decor.getWidth(), decor.getHeight(), View.MeasureSpec.AT_MOST);
			canvas.save();
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		File png = new File("target/device", String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
		try (OutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (screen: " + png + ")");
	}

	/** The activity's window, measured and laid out on the screen as it is now. */
	private View laidOut(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Resources res = app.getResources();
		// Lays the window out over the full display pixels, with no room taken by the system bars
		// that cover part of a device's screen.
		layout(decor, res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY);
		return decor;
	}

	private static void layout(View view, int width, int height, int mode) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/** Adds the visible texts, images and web pages top to bottom. */
	private void print(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			lines.add("[web page] " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
					: web.getLastLoadData() != null ? web.getLastLoadData().data : "(nothing loaded)"));
			return;
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			lines.add("[image " + drawableName(((ImageView) view).getDrawable()) + "]");
		} else if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
			lines.add(describe((TextView) view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), lines);
			}
		}
	}

	private String describe(TextView view) {
		String text = view.getText().toString();
		if (view instanceof EditText) {
			boolean password = (view.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
			return "[" + app.getResources().getResourceEntryName(view.getId()) + ": " + (password ? text.replaceAll(".", "*") : text) + "]";
		}
		if (view instanceof CompoundButton) {
			return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
		}
		if (view.isClickable() && view.getClass().getSimpleName().contains("Button")) {
			return "[button " + text + "]";
		}
		if (view.getText() instanceof Spanned) {
			URLSpan[] links = ((Spanned) view.getText()).getSpans(0, text.length(), URLSpan.class);
			if (links.length > 0) {
				return text + " (link " + links[0].getURL() + ")";
			}
		}
		return text;
	}

	/** The name of the app's drawable resource that the drawable was loaded from. */
	private String drawableName(Drawable drawable) {
		Resources res = app.getResources();
		try {
			for (Field field : Class.forName(app.getPackageName() + ".R$drawable").getFields()) {
				int id = field.getInt(null);
				Drawable candidate;
				try {
					candidate = res.getDrawable(id, null);
				} catch (Resources.NotFoundException undefined) {
					continue;
				}
				if (candidate.getConstantState() == drawable.getConstantState()
						|| (candidate instanceof BitmapDrawable && drawable instanceof BitmapDrawable
								&& ((BitmapDrawable) candidate).getBitmap().sameAs(((BitmapDrawable) drawable).getBitmap()))) {
					return field.getName();
				}
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		return "(system)";
	}
}
