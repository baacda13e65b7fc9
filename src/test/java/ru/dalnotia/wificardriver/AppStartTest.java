/*
 * Checks the app's start path under Robolectric: it looks up the package's single launcher
 * activity through the package manager, runs it, and moves the main looper's clock forward. The
 * splash must still be showing and must have started nothing at 1.4 s; after 5 s more it must be
 * hidden and must have started the main menu. The test then builds that menu from the started
 * intent and lists its button captions with printButtons. A second test clicks each main-menu
 * button in turn and checks the activity each one started.
 */
package ru.dalnotia.wificardriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnotia.wificardriver.CarStandIn.nextScreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app as Android does it: the manifest's launcher, the splash on Robolectric's
 * clock, then the screen it opens. README's start command runs this class and it prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherSplashOpensMainMenu() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0);
		// Exactly one activity may answer MAIN plus LAUNCHER in this package; the test then starts
		// whichever class that entry names.
		assertEquals(1, launchers.size());
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, new Intent(Intent.ACTION_MAIN)).setup().get();

		// idleFor moves Robolectric's virtual clock, so the splash's delayed posts run without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.ivLeonardo).getVisibility());
		// getNextStartedActivity takes the intent off Robolectric's queue, so null here proves
		// nothing has been started yet at 1.4 s.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.ivLeonardo).getVisibility());

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMainMenu.class.getName(), next.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(ActivityMainMenu.class, next).setup().get();
		StringBuilder screen = new StringBuilder("shown: " + shown.getClass().getSimpleName());
		printButtons(shown.getWindow().getDecorView(), screen);
		System.out.println(screen);
		// The captions come in the depth-first order of the view tree, so reordering the layout
		// changes this string.
		assertEquals("shown: ActivityMainMenu [Car settings] [Race] [Drive] [Pilot] [Delete pilot]", screen.toString());
	}

	@Test
	public void mainMenuButtonsStartTheirScreens() {
		Activity menu = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
		// The two arrays are paired by index: the button at i must start the screen at i.
		int[] buttons = { R.id.btn_mm_car_settings, R.id.btn_mm_start_race, R.id.btn_mm_start_drive, R.id.btn_mm_pilot, R.id.btn_mm_delete_pilot };
		Class<?>[] screens = { ActivityCarSettings.class, ActivityJoystick.class, ActivityDriver.class, ActivityChangePilot.class, ActivityDeletePilot.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// nextScreen takes the started intent off the queue, so each pass sees only the screen
			// its own click opened.
			assertEquals(screens[i].getName(), nextScreen(menu));
		}
	}

	/**
	 * Depth-first walk: a Button adds " [caption]", and a ViewGroup recurses into its children in
	 * index order.
	 */
	private static void printButtons(View view, StringBuilder out) {
		if (view instanceof Button) out.append(" [").append(((Button) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i), out);
	}
}
