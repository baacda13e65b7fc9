/*
 * Drives the Race screen (ActivityJoystick) under Robolectric and checks it through the text lines
 * the car side records, some DivisionCarApp static fields and the views' own state. Each test
 * starts the car side, builds the screen and waits for its first relay line; tearDown then takes
 * the screen down before stopping the car side. All touches go through touch, which sends a press
 * to the background view and every later move or release to the joystick view, so each gesture has
 * to begin with ACTION_DOWN. lines is cleared before any step whose output is awaited, so text
 * from earlier steps does not count toward that step.
 */
package ru.dalnotia.wificardriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dalnotia.wificardriver.CarStandIn.nextScreen;
import static ru.dalnotia.wificardriver.CarStandIn.await;
import static ru.dalnotia.wificardriver.CarStandIn.idle;
import static ru.dalnotia.wificardriver.CarStandIn.idleAndDeliver;
import static ru.dalnotia.wificardriver.CarStandIn.lines;
import static ru.dalnotia.wificardriver.CarStandIn.shownImage;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Jobs 8 and 9 on the Race screen, checked by what the car (the stand-in) receives. On 800 x 480
 * the lines are: forward above y 207, back below y 316, left of x 287, right of x 537.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RaceTest {

	/**
	 * reopenedRaceStartsWithEngineOff replaces the controller and activity together, so tearDown
	 * always destroys the screen that was built last.
	 */
	private ActivityController<ActivityJoystick> screen;
	private ActivityJoystick race;

	@Before
	public void setUp() throws Exception {
		CarStandIn.pointAppHere();
		// The car side is started before the screen is built, and the first relay line is awaited,
		// so each test begins after the screen has reached the car.
		CarStandIn.start(95);
		screen = Robolectric.buildActivity(ActivityJoystick.class).setup();
		race = screen.get();
		await("relay");
	}

	@After
	public void tearDown() throws Exception {
		screen.pause().stop().destroy();
		CarStandIn.stop();
	}

	@Test
	public void engineSwitchSetsLightsAndSoundsAndTouchesWaitForIt() throws Exception {
		// With the engine off, a press in the forward zone gives no power. The release ends that
		// gesture before the engine is switched on.
		touch(MotionEvent.ACTION_DOWN, 400, 100);
		assertEquals(0, DivisionCarApp.jsk_enginePower);
		touch(MotionEvent.ACTION_UP, 400, 100);

		lines.clear();
		race.findViewById(R.id.isJskStartStop).performClick();
		assertEquals(R.drawable.btn_stop_engine, shownImage(race.findViewById(R.id.isJskStartStop)));
		// Starting the engine plays one sound and sends a power-0 relay frame. Two more sound
		// lines follow only after 10 s of idling.
		await("sound play 000E");
		await("relay FF004150: inner light 255, power 0, power relay, bottom light, power light, parking lights");
		idle(10000);
		await("sound play 000B");
		await("sound mode 01");

		lines.clear();
		race.findViewById(R.id.isJskStartStop).performClick();
		assertEquals(R.drawable.btn_start_engine, shownImage(race.findViewById(R.id.isJskStartStop)));
		// Stopping the engine sends the same two-bit frame that a newly opened screen sends in
		// reopenedRaceStartsWithEngineOff.
		await("sound play 000C");
		await("relay 00000110");
	}

	@Test
	public void joystickDrivesByZonesTurnsAbovePower50AndStopsOnRelease() throws Exception {
		race.findViewById(R.id.isJskStartStop).performClick();

		lines.clear();
		touch(MotionEvent.ACTION_DOWN, 400, 100); // 2.45 per pixel over 107 pixels, clamped
		assertEquals(255, DivisionCarApp.jsk_enginePower);
		int large = race.findViewById(R.id.isJoystick).getLayoutParams().width;
		// The second byte of every relay frame is the power. FF is full forward, 73 is 115 and CD
		// is 205.
		await("relay FFFF4151");

		// y 200 is 7 pixels above the forward line, and 7 x 2.45 = 17. x 600 is past the right
		// line, yet at that power no turn is taken.
		touch(MotionEvent.ACTION_MOVE, 600, 200); // power 17: too weak to turn
		assertEquals("no_turn", DivisionCarApp.jsk_turnDirection);

		lines.clear();
		touch(MotionEvent.ACTION_MOVE, 600, 160); // power 115 to the right, indicator blinking
		// 47 pixels x 2.45 = 115 (0x73). The two frames differ only in the right-indicator bit,
		// and that difference is the blink.
		await("relay FF734159");
		await("relay FF735159");

		lines.clear();
		touch(MotionEvent.ACTION_MOVE, 100, 400); // back with power 205, to the left
		// 84 pixels below the back line x 2.45 = 205 (0xCD). This pair differs only in the
		// left-indicator bit.
		await("relay FFCD4156");
		await("relay FFCD4956");

		lines.clear();
		// y 260 lies between the forward and back lines and x 400 lies between the turn lines, so
		// the centre zone gives stop.
		touch(MotionEvent.ACTION_MOVE, 400, 260);
		assertEquals("stop", DivisionCarApp.jsk_runDirection);
		await("relay FF004150");

		// The finger goes back to full forward before the release. This shows that releasing
		// zeroes the power and shrinks the joystick wherever the finger is.
		touch(MotionEvent.ACTION_MOVE, 400, 100);
		touch(MotionEvent.ACTION_UP, 400, 100);
		assertEquals(0, DivisionCarApp.jsk_enginePower);
		assertTrue(race.findViewById(R.id.isJoystick).getLayoutParams().width < large);
		lines.clear();
		// A power-0 frame still arrives after the release has been handled and lines has been
		// cleared.
		await("relay FF004150");
	}

	@Test
	public void soundsFollowPowerTurnsAndDropsHornAfter5sAtFullPower() throws Exception {
		race.findViewById(R.id.isJskStartStop).performClick();
		idle(600);
		lines.clear();
		// 27 pixels x 2.45 = 66.
		touch(MotionEvent.ACTION_DOWN, 400, 180); // power 66
		await("sound play 000B");
		touch(MotionEvent.ACTION_MOVE, 400, 100); // 255
		await("sound play 0001");
		lines.clear();
		touch(MotionEvent.ACTION_MOVE, 400, 200); // a drop of 238 within 300 ms: tyres screech
		await("sound play 0011");
		idle(1000);

		lines.clear();
		// y 160 gives power 115, which is above the turning threshold, so the new right turn plays
		// the screech again.
		touch(MotionEvent.ACTION_MOVE, 600, 160); // a new turn
		await("sound play 0011");
		idle(1000);

		lines.clear();
		touch(MotionEvent.ACTION_MOVE, 400, 100);
		// Holding full power for 4.9 s gives no horn. The move to y 90 keeps the power at 255, so
		// 100 ms later the 5 s mark is passed and the horn plays.
		idle(4900);
		assertFalse(lines.toString().contains("sound play 0008"));
		touch(MotionEvent.ACTION_MOVE, 400, 90);
		idle(100);
		await("sound play 0008");
		lines.clear();
		// Another 5.5 s at full power brings no second horn, so the horn plays once for each
		// stretch at full power.
		touch(MotionEvent.ACTION_MOVE, 400, 80);
		idle(5500);
		assertFalse(lines.toString().contains("sound play 0008"));

		// 57 pixels x 2.45 = 139 power.
		touch(MotionEvent.ACTION_MOVE, 400, 150); // below 200 the horn may come again
		touch(MotionEvent.ACTION_MOVE, 400, 100);
		lines.clear();
		// After that dip, 5.1 s back at full power is enough for the horn to play again.
		idle(5100);
		await("sound play 0008");
	}

	@Test
	public void menuButtonOpensMenuAndBackKeyIgnoredAfterLowerRightRelease() throws Exception {
		race.findViewById(R.id.isJskStartStop).performClick();
		// A press and release at the lower right makes the next back press do nothing. The same at
		// the lower left makes back finish the screen again.
		touch(MotionEvent.ACTION_DOWN, 700, 470);
		touch(MotionEvent.ACTION_UP, 700, 470);
		race.onBackPressed();
		assertFalse(race.isFinishing());
		touch(MotionEvent.ACTION_DOWN, 100, 470);
		touch(MotionEvent.ACTION_UP, 100, 470);
		race.onBackPressed();
		assertTrue(race.isFinishing());

		race.findViewById(R.id.ivJskToMainMenu).performClick();
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(race));
	}

	@Test
	public void leavingWithEngineIdlingStopsCarSoundBeforeZeroFrame() throws Exception {
		// 10.6 s of idling passes the 10 s start step, so the engine is idling in sound mode 01
		// when the screen is left.
		race.findViewById(R.id.isJskStartStop).performClick();
		idle(10600);
		await("sound mode 01");
		lines.clear();
		race.findViewById(R.id.ivJskToMainMenu).performClick();
		screen.pause().stop();
		await("relay 00000010");
		String got = String.join("\n", lines);
		// The order is checked by index in the joined lines: sound stop must come before the zero
		// relay frame. On failure the message shows every line.
		assertTrue(got, got.contains("sound stop") && got.indexOf("sound stop") < got.indexOf("relay 00000010"));
	}

	@Test
	public void reopenedRaceStartsWithEngineOff() throws Exception {
		race.findViewById(R.id.isJskStartStop).performClick();
		race.findViewById(R.id.ivJskToMainMenu).performClick();
		// The screen is destroyed while the engine is running, and the new screen must still open
		// with the engine off.
		screen.pause().stop().destroy();
		lines.clear();
		screen = Robolectric.buildActivity(ActivityJoystick.class).setup();
		race = screen.get();
		await("relay 00000110");
		// A forward press gives power 0, and one click starts the engine again.
		touch(MotionEvent.ACTION_DOWN, 400, 100);
		assertEquals(0, DivisionCarApp.jsk_enginePower);
		race.findViewById(R.id.isJskStartStop).performClick();
		assertTrue(DivisionCarApp.isEngineRunning);
	}

	@Test
	public void engineStopCancelsEveryFollowUpSound() throws Exception {
		race.findViewById(R.id.isJskStartStop).performClick();
		idle(600);
		touch(MotionEvent.ACTION_DOWN, 400, 141); // power 161: speedUp, rpm_max to follow
		await("sound play 0001");
		// Stop, start and a turn are chained so that follow-up sounds are pending when the last
		// stop comes.
		race.findViewById(R.id.isJskStartStop).performClick();
		await("sound play 000C");
		race.findViewById(R.id.isJskStartStop).performClick();
		touch(MotionEvent.ACTION_MOVE, 600, 141); // a turn: the short brake sound
		await("sound play 0011");
		lines.clear();
		race.findViewById(R.id.isJskStartStop).performClick();
		await("sound play 000C");
		lines.clear();
		// With queued work delivered over 21.5 s, nothing may play after the stop, including the
		// follow-ups queued earlier.
		idleAndDeliver(21500);
		assertFalse(lines.toString().contains("sound play"));
	}

	/** CarSoundsRace's own onPause and onResume, on the sounds object Race joins. */
	@Test
	public void soundsResumedPlayOnWithTheirFollowUps() throws Exception {
		// soundEngine is taken from the screen itself, so the pause and resume below act on the
		// sounds object the screen uses.
		CarSoundsRace sounds = CarStandIn.field(race, "soundEngine");
		race.findViewById(R.id.isJskStartStop).performClick();
		idle(600);
		touch(MotionEvent.ACTION_DOWN, 400, 141); // power 161
		touch(MotionEvent.ACTION_MOVE, 600, 141); // the short brake sound, its follow-up pending
		await("sound play 0011");
		// Pausing and then resuming restarts the pending follow-up of the brake sound, not the
		// brake sound itself.
		sounds.onPause();
		lines.clear();
		sounds.onResume();
		await("sound play 0001"); // the follow-up: speedUp, with rpm_max after it
		lines.clear();
		// After 21 s with no change, 000F is the sound that is playing, and a pause and resume
		// replay it.
		idle(21000);
		await("sound play 000F");
		sounds.onPause();
		lines.clear();
		sounds.onResume();
		await("sound play 000F");
	}

	/**
	 * Each event is built at time 0 at the given pixel coordinates, dispatched to its view and
	 * then recycled.
	 */
	private void touch(int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		race.findViewById(action == MotionEvent.ACTION_DOWN ? R.id.ivBackground : R.id.isJoystick).dispatchTouchEvent(event);
		event.recycle();
	}
}
