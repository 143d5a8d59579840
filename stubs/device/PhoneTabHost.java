/*
 * Part of the device stand-in: Robolectric's own TabHost shadow keeps tabs without their views.
 * These shadows implement nothing, so Android's real TabHost and TabSpec code runs, as on a phone.
 * src/test/resources/robolectric.properties registers them.
 */
package device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class PhoneTabSpec {
	}
}
