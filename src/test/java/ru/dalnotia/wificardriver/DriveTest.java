/*
 * Drives ActivityDriver through lock and alarm, engine start and gears, gas, brakes and power
 * ramps, the odometer, the lights and horn, power-up, and turn signals (by switch, button, tilt
 * and emergency). The checks go by CarData statics, views, sounds played and, above all, the relay
 * and sound lines the CarStandIn process prints. setUp resets the statics, stores alarm_length 5
 * and horn_sound 3, and starts the car at battery 95. Most tests begin with open(), which waits
 * for the first voltage request and then calls settle() to drop the start-up lines. Input goes
 * through synthetic clicks and touch events. Time moves only on the main looper's virtual clock,
 * while frames travel on real threads, hence the short real sleeps in settle and idleAndDeliver.
 * The last two tests call CarControllerCommands and CarEngineModule directly, over the screen's
 * own watcher.
 */
package ru.dalnotia.wificardriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnotia.wificardriver.CarStandIn.nextScreen;
import static ru.dalnotia.wificardriver.CarStandIn.await;
import static ru.dalnotia.wificardriver.CarStandIn.field;
import static ru.dalnotia.wificardriver.CarStandIn.idle;
import static ru.dalnotia.wificardriver.CarStandIn.idleAndDeliver;
import static ru.dalnotia.wificardriver.CarStandIn.lines;
import static ru.dalnotia.wificardriver.CarStandIn.shownImage;
import static ru.dalnotia.wificardriver.CarStandIn.sounds;
import static ru.dalnotia.wificardriver.CarStandIn.until;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 11 to 16 on the Drive screen, checked by the frames the car (the stand-in) receives. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	/**
	 * Kept for tearDown; drive is its activity, set by open().
	 */
	private ActivityController<ActivityDriver> screen;
	private ActivityDriver drive;

	@Before
	public void setUp() throws Exception {
		CarStandIn.pointAppHere();
		// alarm_length 5 fits the lock test, where the alarm is over after 500 + 4500 ms of clock.
		RuntimeEnvironment.getApplication().getSharedPreferences("DivisionCarPrefs", 0).edit()
				.putInt("alarm_length", 5).putInt("horn_sound", 3).commit();
		CarStandIn.start(95);
	}

	@After
	public void tearDown() throws Exception {
		// The screen ends before the car stops, so its last queued commands still reach the car.
		if (screen != null) screen.pause().stop().destroy();
		CarStandIn.stop();
	}

	@Test
	public void lockBlinksAndDisablesStartWhileLockedRaisesAlarmUntilLengthOrLock() throws Exception {
		open();
		View lock = drive.findViewById(R.id.isLock), alarm = drive.findViewById(R.id.tvAlarm);
		// The screen opens locked, so this first click unlocks: the lock image goes off and gas is
		// enabled.
		click(R.id.isLock);
		assertEquals(R.drawable.btn_lock_off, shownImage(drive.findViewById(R.id.isLock)));
		assertEquals(View.INVISIBLE, alarm.getVisibility());
		assertTrue(drive.findViewById(R.id.ivGas).isEnabled());
		await("sound play 0006");

		// Drops the unlock's lines, so the awaits below can only match lines from locking.
		settle();
		lock.performClick();
		assertEquals(R.drawable.btn_lock_on, shownImage(drive.findViewById(R.id.isLock)));
		assertEquals(View.VISIBLE, alarm.getVisibility());
		assertFalse(drive.findViewById(R.id.ivGas).isEnabled());
		assertFalse(drive.findViewById(R.id.isEmergency).isEnabled());
		await("sound play 0005");
		// await scans every line kept, so these two show that relay states both with and without
		// the power light arrived, in either order.
		await("relay (?!.*power light)");
		await("relay .*power light");

		// Start while locked raises the alarm instead of the engine.
		click(R.id.isStartStopEngine);
		assertTrue(CarData.isAlarmRunning);
		assertFalse(CarData.isEngineRunning);
		await("sound play 0004");
		// The alarm lights both indicators in one frame.
		await("relay .*left indicator, right indicator");
		int shown = alarm.getVisibility();
		idle(500);
		assertNotEquals(shown, alarm.getVisibility());
		// Lines are cleared so that "sound stop" must come from the alarm's end, which falls 5000
		// ms of clock after it started.
		lines.clear();
		idle(4500);
		assertFalse(CarData.isAlarmRunning);
		await("sound stop");

		click(R.id.isStartStopEngine);
		assertTrue(CarData.isAlarmRunning);
		// Unlocking ends a running alarm and leaves the car unlocked.
		lock.performClick();
		assertFalse(CarData.isAlarmRunning);
		assertFalse(CarData.isLocked);
	}

	@Test
	public void engineStartsOnlyInParkAndGearLabelsMoveLeverAndLights() throws Exception {
		open();
		// Unlocks first, since a locked car rejects start.
		click(R.id.isLock);
		click(R.id.tvGearLabel1);
		// CarData.gear does not equal the label: the "1" label stores 2.
		assertEquals(2, CarData.gear);
		assertEquals("1", text(R.id.tvGear));
		RelativeLayout.LayoutParams label = (RelativeLayout.LayoutParams) drive.findViewById(R.id.tvGearLabel1).getLayoutParams();
		RelativeLayout.LayoutParams lever = (RelativeLayout.LayoutParams) drive.findViewById(R.id.ivGear).getLayoutParams();
		// The lever is centred under the chosen label: with a label width of 60, a lever width of
		// 20 and a label margin of 100, the lever margin is 20 + 100 = 120.
		assertEquals((label.width - lever.width) / 2 + label.leftMargin, lever.leftMargin);
		assertTrue(sounds(drive).wasResourcePlayed(R.raw.gear_shift));
		// In a driving gear the relay frame carries no brake lights; in P it does.
		await("relay (?!.*brake lights)");

		click(R.id.isStartStopEngine);
		// Start outside P is refused, plays to_parking and makes tvInfo blink.
		assertFalse(CarData.isEngineRunning);
		assertTrue(sounds(drive).wasResourcePlayed(R.raw.to_parking));
		View info = drive.findViewById(R.id.tvInfo);
		// 10 ms of clock lets the blink begin before its state is sampled.
		idle(10);
		int shown = info.getVisibility();
		idle(500);
		assertNotEquals(shown, info.getVisibility());

		settle();
		click(R.id.tvGearLabelP);
		assertEquals("P", text(R.id.tvGear));
		// Choosing P stops the info blink.
		assertEquals(View.INVISIBLE, info.getVisibility());
		await("relay .*brake lights");
		click(R.id.isStartStopEngine);
		assertTrue(CarData.isEngineRunning);
		assertEquals(R.drawable.btn_stop_engine, shownImage(drive.findViewById(R.id.isStartStopEngine)));
		await("sound play 000E");

		settle();
		click(R.id.tvGearLabelR);
		assertEquals("R", text(R.id.tvGear));
		// R adds reverse lights, and N then clears both reverse and brake lights.
		await("relay .*reverse lights");
		settle();
		click(R.id.tvGearLabelN);
		await("relay (?!.*reverse lights)(?!.*brake lights)");
	}

	@Test
	public void gasRunsAndRampsByGearReleaseRampsDownBrakeStopsWithEffort() throws Exception {
		startEngineInGear(R.id.tvGearLabel1);
		press(R.id.ivGas);
		// Gas in gear 1 first sends power 60 with forward.
		await("power 60, .*forward");
		await("sound play 0001");
		assertNotNull(drive.findViewById(R.id.ivArrowSpeed).getAnimation());
		await("power 90, .*forward"); // the car's engine volts leave room: feedback adds 30
		String mileage = text(R.id.tvMileAge);
		idle(100);
		// The odometer climbs while gas is held.
		assertTrue(Integer.parseInt(text(R.id.tvMileAge)) > Integer.parseInt(mileage));

		release(R.id.ivGas);
		// Cleared after the release, so the zero-power frame matched below comes from the
		// ramp-down.
		lines.clear();
		idle(2500);
		await("power 0, (?!.*forward)");
		await("sound play 000B");
		mileage = text(R.id.tvMileAge);
		idle(100);
		// With power at 0, 100 ms more clock adds nothing to the odometer.
		assertEquals(mileage, text(R.id.tvMileAge));

		settle();
		press(R.id.ivGas);
		press(R.id.ivBreaks); // brake type 3: 150 + power 60
		// A brake press sends the summed power with back, brake lights and wheels light.
		await("power 210, .*brake lights.*back.*wheels light");
		await("sound play 0011");
		idle(500);
		// The brake pulse ends after about 500 ms, with power 0 and no back.
		await("power 0, (?!.*back)");
		idle(1500);
		// 1.5 s later the brake and wheel lights go off even though the brake is still held.
		await("relay (?!.*brake lights)(?!.*wheels light)");
		release(R.id.ivBreaks);

		release(R.id.ivGas);
		CarData.enginePower = 120; // as after a ramp without feedback
		lines.clear();
		press(R.id.ivBreaks); // 150 + 120, clamped
		// The sum is 270, and the frame carries the top value 255.
		await("power 255, .*back");
		await("sound play 000D");
		release(R.id.ivBreaks);

		settle();
		click(R.id.tvGearLabelR);
		press(R.id.ivGas);
		// In R, gas sends power with back instead of forward.
		await("power 60, .*back");
		await("sound play 0009");
		release(R.id.ivGas);
		// The ramp-down runs out before shifting to N.
		idle(2500);
		settle();
		click(R.id.tvGearLabelN);
		press(R.id.ivGas);
		// In N, gas sends power with neither direction.
		await("power 60, (?!.*forward)(?!.*back)");
	}

	@Test
	public void gasPressedAgainDuringRampDownKeepsDriving() throws Exception {
		startEngineInGear(R.id.tvGearLabel1);
		press(R.id.ivGas);
		idle(3000);
		release(R.id.ivGas);
		// Pressed again while the release's ramp-down is still pending.
		press(R.id.ivGas); // before the ramp-down of the release has run
		lines.clear();
		idle(2500);
		await("relay");
		// Every relay frame in the next 2.5 s must still say forward, so the pending ramp-down
		// does not stop the car.
		for (String line : lines) if (line.startsWith("relay")) assertTrue(line, line.contains("forward"));
	}

	@Test
	public void reverseCountsTheOdometerOncePer10ms() throws Exception {
		startEngineInGear(R.id.tvGearLabelR);
		int before = Integer.parseInt(text(R.id.tvMileAge));
		// SystemClock follows Robolectric's clock, so elapsed is virtual time.
		long start = SystemClock.uptimeMillis();
		press(R.id.ivGas);
		idle(1000);
		release(R.id.ivGas);
		long counted = Integer.parseInt(text(R.id.tvMileAge)) - before, elapsed = SystemClock.uptimeMillis() - start;
		// At most one count per 10 ms of clock: 1000 ms allows at most 101.
		assertTrue(counted + " in " + elapsed + " ms", counted > 0 && counted <= elapsed / 10 + 1);
	}

	@Test
	public void lightsHornAndPowerUpSendTheirBitsAndSounds() throws Exception {
		open();
		click(R.id.isLock);
		// Holding the light button shows the far light only while it is pressed.
		touch(R.id.isLight, MotionEvent.ACTION_DOWN, 0);
		assertEquals(R.drawable.btn_light_far, shownImage(drive.findViewById(R.id.isLight)));
		assertEquals(View.VISIBLE, drive.findViewById(R.id.ivLightFar).getVisibility());
		await("relay .*far light");
		touch(R.id.isLight, MotionEvent.ACTION_UP, 0);
		assertEquals(R.drawable.btn_light_prox, shownImage(drive.findViewById(R.id.isLight)));
		assertEquals(View.INVISIBLE, drive.findViewById(R.id.ivLightFar).getVisibility());
		lines.clear();
		await("relay (?!.*far light)");
		touch(R.id.isLight, MotionEvent.ACTION_DOWN, 0);
		// A hold of 1 s latches the far light, so it stays on after release.
		idle(1000);
		touch(R.id.isLight, MotionEvent.ACTION_UP, 0);
		assertEquals(R.drawable.btn_light_far, shownImage(drive.findViewById(R.id.isLight)));
		settle();
		touch(R.id.isLight, MotionEvent.ACTION_DOWN, 0);
		// The next short tap clears the latched far light.
		touch(R.id.isLight, MotionEvent.ACTION_UP, 0);
		await("relay (?!.*far light)");

		click(R.id.isBottomLight);
		assertEquals(R.drawable.btn_bottom_light_on, shownImage(drive.findViewById(R.id.isBottomLight)));
		await("relay .*bottom light");
		click(R.id.isEngineLight);
		assertEquals(R.drawable.btn_engine_light_on, shownImage(drive.findViewById(R.id.isEngineLight)));
		await("relay .*engine light");
		settle();
		// Bottom and engine light toggle on their own: turning bottom off leaves engine on.
		click(R.id.isBottomLight);
		assertEquals(R.drawable.btn_bottom_light_off, shownImage(drive.findViewById(R.id.isBottomLight)));
		await("relay (?!.*bottom light).*engine light");

		touch(R.id.isInnerLight, MotionEvent.ACTION_DOWN, 0);
		// A tap toggles the inner light fully, seen as a leading FF and then 00 in the relay
		// frame.
		touch(R.id.isInnerLight, MotionEvent.ACTION_UP, 0);
		assertEquals(R.drawable.btn_inner_light_on, shownImage(drive.findViewById(R.id.isInnerLight)));
		await("relay FF");
		touch(R.id.isInnerLight, MotionEvent.ACTION_DOWN, 0);
		touch(R.id.isInnerLight, MotionEvent.ACTION_UP, 0);
		assertEquals(R.drawable.btn_inner_light_off, shownImage(drive.findViewById(R.id.isInnerLight)));
		await("relay 00");
		touch(R.id.isInnerLight, MotionEvent.ACTION_DOWN, 0);
		// A hold of one second plus three 120 ms periods must leave the car reporting inner light
		// 40.
		idle(1000 + 3 * 120);
		touch(R.id.isInnerLight, MotionEvent.ACTION_UP, 0);
		await("inner light 40,");
		assertEquals(R.drawable.btn_inner_light_on, shownImage(drive.findViewById(R.id.isInnerLight)));

		click(R.id.ivHorn);
		click(R.id.ivHorn); // a double tap: the repeat of the last queued command is dropped
		await("sound play 0013");
		idleAndDeliver(200);
		// The horn's sound line must appear exactly once.
		assertEquals(1, lines.stream().filter("sound play 0013"::equals).count());

		// Start happens in P; then gear 2 is chosen.
		click(R.id.isStartStopEngine);
		click(R.id.tvGearLabel2);
		settle();
		click(R.id.ivPowerUp);
		// Power-up sends full power forward, and about 500 ms later power 0 without forward.
		await("power 255, .*forward");
		await("sound play 0010");
		idle(500);
		await("power 0, (?!.*forward)");
	}

	@Test
	public void turnSignalsBySwitchButtonsTiltAndEmergency() throws Exception {
		// The two sensors are added before open(), so the screen can find them when it starts.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnet);
		open();
		click(R.id.isLock);

		// A swipe from x 400 to 450 moves the switch right.
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_DOWN, 400);
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_UP, 450);
		assertEquals("right", CarData.turnDirection);
		assertEquals(18, ((RelativeLayout.LayoutParams) drive.findViewById(R.id.ivTurnSwitch).getLayoutParams()).leftMargin);
		assertTrue(sounds(drive).wasResourcePlayed(R.raw.turn_sound));
		await("relay .*right indicator");
		// Frames with and then without the right indicator show the indicator blinking.
		await("relay (?!.*right indicator)");
		int lit = shownImage(drive.findViewById(R.id.isRightTurn));
		idle(500);
		assertNotEquals(lit, shownImage(drive.findViewById(R.id.isRightTurn)));
		// Swiping back from 450 to 400 returns the switch to no_turn and margin 0.
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_DOWN, 450);
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_UP, 400);
		assertEquals("no_turn", CarData.turnDirection);
		assertEquals(0, ((RelativeLayout.LayoutParams) drive.findViewById(R.id.ivTurnSwitch).getLayoutParams()).leftMargin);

		settle();
		// The left button sends turn left only while it is held; release clears it with no
		// indicator left.
		touch(R.id.isLeftTurn, MotionEvent.ACTION_DOWN, 0);
		await("relay .*turn left");
		touch(R.id.isLeftTurn, MotionEvent.ACTION_UP, 0);
		await("relay (?!.*turn left)(?!.*indicator)");

		tilt(sensors, accelerometer, magnet, 30); // steering sensitivity 2: 25 degrees
		// Sensor handling ends on the main thread, so until runs the looper until the turn state
		// shows.
		until(() -> CarData.isTurning && "right".equals(CarData.turnDirection));
		await("relay .*turn right");
		tilt(sensors, accelerometer, magnet, 25);
		// The real sleep and the idle give off-thread sensor handling time; at 25 degrees the turn
		// must still hold.
		Thread.sleep(200);
		idle(100);
		assertTrue(CarData.isTurning);
		tilt(sensors, accelerometer, magnet, 0);
		until(() -> !CarData.isTurning);
		// A roll to the other side gives a left turn, and level ends it.
		tilt(sensors, accelerometer, magnet, -30);
		until(() -> CarData.isTurning && "left".equals(CarData.turnDirection));
		tilt(sensors, accelerometer, magnet, 0);
		until(() -> !CarData.isTurning);

		settle();
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_DOWN, 400);
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_UP, 450); // right, then the emergency over it
		click(R.id.isEmergency);
		assertEquals(R.drawable.btn_emergency_on, shownImage(drive.findViewById(R.id.isEmergency)));
		// Emergency flashes both indicators, whatever the switch shows.
		await("relay .*left indicator, right indicator");
		await("relay (?!.*indicator)");
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_DOWN, 450);
		touch(R.id.ivTurnSwitch, MotionEvent.ACTION_UP, 400);
		click(R.id.isEmergency);
		assertEquals(R.drawable.btn_emergency_off, shownImage(drive.findViewById(R.id.isEmergency)));
		settle();
		settle(); // the emergency's last frame is surely in
		// After both settles, 1 s with no relay line shows nothing is still blinking.
		idleAndDeliver(1000);
		assertFalse(lines.toString().contains("relay")); // the turn signal stopped with its switch
		// Ending the turn signals leaves the power light on.
		assertTrue(CarData.isPowerLightON);

		click(R.id.isEmergency);
		screen.pause().stop();
		// The played list is emptied, so the check after restart sees only sounds played after it.
		sounds(drive).clearPlayed();
		screen.restart().resume(); // shown again, the emergency sounds again
		assertTrue(sounds(drive).wasResourcePlayed(R.raw.turn_sound));
	}

	@Test
	public void odometerCountsIsStoredOnLeavingAndShownAgain() throws Exception {
		// The stored mileage is shown zero-padded to eight digits.
		RuntimeEnvironment.getApplication().getSharedPreferences(ActivityChangePilot.PREFS_PILOT, 0).edit().putInt("car_mileage", 1234).commit();
		startEngineInGear(R.id.tvGearLabel3);
		assertEquals("00001234", text(R.id.tvMileAge));
		press(R.id.ivGas);
		idle(200);
		release(R.id.ivGas);
		String shown = text(R.id.tvMileAge);
		assertTrue(Integer.parseInt(shown) > 1234);

		click(R.id.ivBack);
		// Back opens the main menu.
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(drive));
		screen.pause().stop().destroy();
		screen = null;
		// Destroying the screen stored the mileage it showed.
		assertEquals(Integer.parseInt(shown), drive.getSharedPreferences(ActivityChangePilot.PREFS_PILOT, 0).getInt("car_mileage", 0));
		open();
		// A new screen reads the stored mileage back.
		assertEquals(shown, text(R.id.tvMileAge));
	}

	@Test
	public void controllerCommandsSetTheirBitsAndBytes() throws Exception {
		open();
		// Power relay and brake lights are turned off first, so those bits do not appear in the
		// expected states below.
		CarData.isPowerRelayON = false;
		CarData.areBreaksLightsON = false;
		CarControllerCommands commands = new CarControllerCommands(CarStandIn.<CarConnectionWatcher>field(drive, "carConnectionWatcher"));
		CarData.enginePower = 100;
		// Each send clears the lines, issues one command and waits for the exact relay state it
		// must produce.
		send(commands, "run_forward", "00640011");
		CarData.isFeedBackPowerReg = true;
		CarData.enginePowerFBR = 200;
		send(commands, "engine_power", "00C80011");
		send(commands, "run_stop", "00000010");
		send(commands, "run_back", "00C80012");
		CarData.breaksEffort = 180;
		send(commands, "breaks_press", "00B40432");
		send(commands, "breaks_release", "00000430");
		send(commands, "all_breaks_lights_OFF", "00000010");
		CarData.isReverseGear = true;
		send(commands, "max_power_ON", "00FF0012");
		send(commands, "max_power_OFF", "00000010");
		CarData.turnDirection = "left";
		send(commands, "turning_begin", "00000014");
		CarData.isTurnLightON = true;
		send(commands, "turn_signal_state", "00000814");
		send(commands, "turning_finished", "00000010");
		CarData.areTurnLightsON = true;
		send(commands, "emergency_running", "00001810");
		send(commands, "emergency_OFF", "00000010");
		// emergency_OFF also clears areTurnLightsON, and turn_signals_OFF clears isTurnLightON.
		assertFalse(CarData.areTurnLightsON);
		CarData.turnDirection = "right";
		CarData.isTurnLightON = true;
		send(commands, "turn_signal_state", "00001010");
		send(commands, "turn_signals_OFF", "00000010");
		assertFalse(CarData.isTurnLightON);

		CarData.innerLight = 77;
		CarData.isWheelsLightOn = CarData.areParkingLightsOn = CarData.isBottomLightON = CarData.isEngineLightON = true;
		CarData.isCarLightFarON = CarData.isPowerRelayON = CarData.areBreaksLightsON = true;
		CarData.isPowerLightON = false;
		for (String each : new String[] { "inner_lights", "reverse_lights", "wheels_light", "parking_lights", "bottom_light",
				"engine_light", "far_light", "main_power_relay", "breaks_lights", "power_light" })
			commands.newState(each);
		// The commands above are queued without waiting, so the wait is for the frame that has
		// every flag set above.
		await("relay 4D00C7E0");
		send(commands, "STOP_ALL", "00000000");
	}

	@Test
	public void engineModuleRampsByGearStepsDownAndRegulatesByVoltage() throws Exception {
		open();
		TextView volts = new TextView(drive), power = new TextView(drive);
		CarEngineModule engine = new CarEngineModule(new CarControllerCommands(CarStandIn.<CarConnectionWatcher>field(drive, "carConnectionWatcher")), volts, power);
		// Pairs of gear and the power the up-ramp ends at, starting from 0 after 25 s of clock.
		int[][] ramps = { { 1, 176 }, { 2, 128 }, { 4, 128 }, { 0, 200 }, { 3, 255 }, { 5, 255 } };
		for (int[] ramp : ramps) {
			CarData.gear = ramp[0];
			CarData.enginePower = 0;
			engine.ResetTask("engine_power_up", 0);
			idle(25000);
			assertEquals("gear " + ramp[0], ramp[1], CarData.enginePower);
		}
		// The power label shows the last ramp's end value.
		assertEquals("255", power.getText().toString());

		CarData.enginePower = 100;
		CarData.powerDownStep = 30;
		engine.ResetTask("engine_power_down", 0);
		idle(10);
		// The down-ramp takes its first step right away: 100 - 30 = 70.
		assertEquals(70, CarData.enginePower);
		idle(2000);
		// Within 2 s it has reached 0 and stops there.
		assertEquals(0, CarData.enginePower);
		assertEquals("0", power.getText().toString());

		CarData.isGasPressed = true;
		CarData.gear = 1;
		CarData.settings_deltaU = 10;
		CarData.s_batteryChargeLvl = "95";
		CarData.s_engineVoltageLvl = "50"; // 95 - 50 + 8 = 53 left over
		CarData.enginePowerFBR = 240;
		engine.ResetTask("set_engine_power", 0);
		idle(10);
		assertTrue(CarData.isFeedBackPowerReg);
		// With room left, regulation turns on and the regulated power from 240 ends at 255.
		assertEquals(255, CarData.enginePowerFBR);
		// The engine voltage "50" is shown as "5".
		assertEquals("5", volts.getText().toString());
		CarData.s_engineVoltageLvl = "95"; // 8 left over, not above 10
		engine.ResetTask("set_engine_power", 0);
		idle(10);
		assertFalse(CarData.isFeedBackPowerReg);
		assertEquals(0, CarData.enginePowerFBR);
		CarData.gear = 3;
		CarData.s_engineVoltageLvl = "50";
		engine.ResetTask("set_engine_power", 0);
		idle(10);
		// In gear 3 regulation stays off even with room left.
		assertFalse(CarData.isFeedBackPowerReg);
	}

	private void open() throws Exception {
		screen = Robolectric.buildActivity(ActivityDriver.class);
		drive = screen.setup().get();
		// A voltage request shows the connection is up before the test goes on.
		await("voltage request");
		settle();
	}

	private void startEngineInGear(int gearLabel) throws Exception {
		open();
		// Unlock, start in P, then shift; the settle drops these lines.
		click(R.id.isLock);
		click(R.id.isStartStopEngine);
		click(gearLabel);
		settle();
	}

	/** Lets the commands already queued reach the car, then forgets what it printed. */
	private void settle() throws Exception {
		// 800 ms of clock lets queued timers post their commands, the real 100 ms lets network
		// threads deliver them, and 200 ms more runs their callbacks before the lines are cleared.
		idle(800);
		Thread.sleep(100);
		idle(200);
		lines.clear();
	}

	private void send(CarControllerCommands commands, String command, String state) throws Exception {
		lines.clear();
		commands.newState(command);
		// await treats the text as a regex, matched anywhere in a line.
		await("relay " + state);
	}

	private void tilt(SensorManager sensors, Sensor accelerometer, Sensor magnet, double roll) {
		// Gravity is split by roll between y and z: at 30 degrees, ay = 9.81 × 0.5 ≈ 4.9 and az ≈
		// 8.5. The magnet values are fixed, so only roll changes.
		float g = 9.81f, ay = (float) (g * Math.sin(Math.toRadians(roll))), az = (float) (g * Math.cos(Math.toRadians(roll)));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, ay, az }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[] { 30, 0, -30 }).build());
	}

	private void click(int id) {
		drive.findViewById(id).performClick();
	}

	private void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN, 0);
	}

	private void release(int id) {
		touch(id, MotionEvent.ACTION_UP, 0);
	}

	private void touch(int id, int action, int x) {
		// Down time, event time and y are 0; only the action and x vary.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, 0, 0);
		drive.findViewById(id).dispatchTouchEvent(event);
		// The event goes back to the pool once dispatched.
		event.recycle();
	}

	private String text(int id) {
		return ((TextView) drive.findViewById(id)).getText().toString();
	}
}
