/*
 * Checks that the Race screen (ActivityJoystick) and the Drive screen (ActivityDriver) connect to
 * the car process that CarStandIn runs. The checks go by the lines that process prints and by the
 * screens' labels. setUp resets the CarData and DivisionCarApp statics and sets car_ip to the
 * local machine. tearDown ends any screen still open before it stops the process. The tests cover
 * the connect label, the 3-second retry when nothing answers, the periodic voltage request, and
 * the battery bands fed in through CarConnectionWatcher.receiveCarResponce. One test checks how
 * Parser splits frames.
 */
package ru.dalnotia.wificardriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.dalnotia.wificardriver.CarStandIn.await;
import static ru.dalnotia.wificardriver.CarStandIn.field;
import static ru.dalnotia.wificardriver.CarStandIn.idle;
import static ru.dalnotia.wificardriver.CarStandIn.idleAndDeliver;
import static ru.dalnotia.wificardriver.CarStandIn.lines;
import static ru.dalnotia.wificardriver.CarStandIn.sounds;
import static ru.dalnotia.wificardriver.CarStandIn.until;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 7 and 10: the Race and Drive screens reach the car (the stand-in on 127.0.0.1:8080), and
 * the voltage answer drives the battery bands.
 */
@RunWith(RobolectricTestRunner.class)
public class CarConnectionTest {

	/**
	 * Kept so tearDown can close a screen a test left open; tests that close their screen
	 * themselves set this to null.
	 */
	private ActivityController<?> screen;

	@Before
	public void setUp() throws Exception {
		CarStandIn.pointAppHere();
	}

	@After
	public void tearDown() throws Exception {
		// The screen ends first, so any commands it queues while leaving are already on
		// AsyncTask's serial executor, which CarStandIn.stop() drains before killing the process.
		if (screen != null) screen.pause().stop().destroy();
		CarStandIn.stop();
	}

	@Test
	public void raceConnectsSendsVolumeFirstThenRelayStateAndZeroOnLeaveThenCloses() throws Exception {
		// Sets the volume setting that the first frame after connecting must carry.
		RuntimeEnvironment.getApplication().getSharedPreferences("DivisionCarPrefs", 0).edit().putInt("car_sound", 60).commit();
		CarStandIn.start(95);
		screen = Robolectric.buildActivity(ActivityJoystick.class).setup();
		TextView label = screen.get().findViewById(R.id.tvConnectSport);
		// await runs the main looper until the car has printed a line containing "relay", which
		// shows the connection reached it.
		await("relay");
		assertEquals("connected", label.getText().toString());
		assertEquals(Color.YELLOW, label.getCurrentTextColor());
		assertEquals("sound level 19", lines.get(0)); // 15 + 60 / 6 = 25
		assertEquals("relay 00000110: inner light 0, power 0, power relay, power light", lines.get(1));

		screen.pause().resume(); // a pause without a stop keeps the one connection
		// With 0 ms of clock this only waits in real time for frames already travelling on other
		// threads.
		idleAndDeliver(0);
		screen.pause().stop();
		// Leaving the screen must send a relay state with engine power 0 that keeps the power
		// light.
		assertTrue(await("relay 00000010").endsWith("power 0, power light"));
		// The "0 open" count shows the socket was closed, not just left idle.
		await("connection closed, 0 open");
		screen.destroy();
		screen = null;
	}

	@Test
	public void raceWithoutCarBlinksConnectAndRetriesEvery3s() throws Exception {
		// No car process runs in this test, because setUp starts none.
		screen = Robolectric.buildActivity(ActivityJoystick.class).setup();
		TextView label = screen.get().findViewById(R.id.tvConnectSport);
		blinksConnectThenRetries(label, "relay");
		assertEquals("connected", label.getText().toString());
	}

	@Test
	public void driveConnectsAsksVoltageEvery3sAndShowsVolts() throws Exception {
		CarStandIn.start(95);
		screen = Robolectric.buildActivity(ActivityDriver.class).setup();
		ActivityDriver drive = (ActivityDriver) screen.get();
		TextView label = drive.findViewById(R.id.tvConnect);
		assertEquals("sound level 1F", await("sound level")); // car_sound 100 by default: 100 / 6 + 15 = 31
		await("sound mode 00");
		await("voltage request: battery 95, engine 0");
		// The answer reaches the label through background work that finishes on the main thread,
		// so until keeps the looper running; the car's 95 is shown as 9.5.
		until(() -> "9.5".equals(((TextView) drive.findViewById(R.id.tvBattery)).getText().toString()));
		assertEquals("0", ((TextView) drive.findViewById(R.id.tvEngineVoltage)).getText().toString());
		assertEquals("TEST PILOT", label.getText().toString());
		assertEquals(Color.WHITE, label.getCurrentTextColor());

		// Lines are cleared first, so the request matched after 3000 ms of clock comes from the
		// repeating timer.
		lines.clear();
		idle(3000);
		await("voltage request");

		screen.pause().resume(); // a pause without a stop builds no second set of engines
		screen.pause().stop().destroy();
		screen = null;
		lines.clear();
		// After destroy, 3.1 s of clock with no request shows the timer stopped with the screen.
		idleAndDeliver(3100);
		assertFalse(lines.toString().contains("voltage request"));
	}

	@Test
	public void driveWithoutCarBlinksConnectAndRetries() throws Exception {
		screen = Robolectric.buildActivity(ActivityDriver.class).setup();
		TextView label = screen.get().findViewById(R.id.tvConnect);
		blinksConnectThenRetries(label, "voltage request");
		// Once connected, the label goes back to showing the pilot name.
		until(() -> "TEST PILOT".equals(label.getText().toString()));

		screen.pause().stop().destroy(); // a later visit without the car: its failed open has no socket to stop
		CarStandIn.stop();
		screen = Robolectric.buildActivity(ActivityDriver.class).setup();
		// The second screen must blink and retry the same way, starting from a state with no car.
		blinksConnectThenRetries(screen.get().findViewById(R.id.tvConnect), "voltage request");
	}

	/** CarTasks' bands: 8.0 and 7.6 fed as SocketWatcher hands the answer on, then 7.0 from the car. */
	@Test
	public void batteryBandsWarnThenBlockAndNormalClears() throws Exception {
		screen = Robolectric.buildActivity(ActivityDriver.class).setup();
		ActivityDriver drive = (ActivityDriver) screen.get();
		// The watcher is read from a private field so answers can be fed in directly, without a
		// car.
		CarConnectionWatcher watcher = field(drive, "carConnectionWatcher");
		TextView battery = drive.findViewById(R.id.tvBattery);
		View icon = drive.findViewById(R.id.ivBattery);
		View start = drive.findViewById(R.id.isStartStopEngine);

		// The arguments follow a parsed row: the name, then the battery and engine levels as text;
		// "80" is shown below as "8".
		watcher.receiveCarResponce("voltage_lvl", "80", "0");
		// 10 ms of clock lets the UI work the watcher posted run.
		idle(10);
		assertEquals("8", battery.getText().toString());
		assertEquals(Color.RED, battery.getCurrentTextColor());
		int shown = icon.getVisibility();
		idle(500);
		// A different visibility after 500 ms shows the battery icon is blinking.
		assertNotEquals(shown, icon.getVisibility());
		// At 8.0 the warning band plays no sound; at 7.6 below, low_battery is played.
		assertFalse(sounds(field(drive, "carTask")).wasResourcePlayed(R.raw.low_battery));

		watcher.receiveCarResponce("voltage_lvl", "95", "0");
		idle(10);
		assertEquals(Color.WHITE, battery.getCurrentTextColor());
		assertEquals(View.INVISIBLE, icon.getVisibility());
		idle(1000);
		// Still invisible after 1 s shows that the blink stopped and did not just happen to be off
		// at the last sample.
		assertEquals(View.INVISIBLE, icon.getVisibility());

		watcher.receiveCarResponce("voltage_lvl", "76", "0");
		idle(10);
		assertEquals(Color.RED, battery.getCurrentTextColor());
		assertTrue(sounds(field(drive, "carTask")).wasResourcePlayed(R.raw.low_battery));

		CarStandIn.start(70); // the watcher's retry finds a car at 7.0 V
		idle(3000);
		// At 7.0 the app blocks the car: its relay frame is all off, and gas and lock are
		// disabled.
		assertEquals("relay 00000000: inner light 0, power 0", await("relay 00000000"));
		assertTrue(CarData.isBlocked);
		assertFalse(drive.findViewById(R.id.ivGas).isEnabled());
		assertFalse(drive.findViewById(R.id.isLock).isEnabled());
		lines.clear();
		// While blocked, start only plays charge_battery_now on the phone.
		start.performClick();
		assertTrue(sounds(drive).wasResourcePlayed(R.raw.charge_battery_now));
		idleAndDeliver(3000);
		lines.removeIf(line -> line.startsWith("connection closed")); // the socket of the last send may close after clear()
		// No frame at all reaches the car in the next 3 s, the closing notices aside.
		assertEquals("[]", lines.toString());
	}

	@Test
	public void parserSplitsFramesAndDecodesVoltage() {
		// Two frames in one buffer give two rows; the second frame does not decode and gives a row
		// of empty strings.
		String[][] two = Parser.parseControllerResponse(":0103025F2A00\r\n:01030A1DAA55\r\n".getBytes());
		assertArrayEquals(new String[] { "voltage_lvl", "95", "42" }, two[0]);
		assertArrayEquals(new String[] { "", "", "" }, two[1]);
		// A pair that is not hex gives a row of empty strings instead of throwing.
		assertArrayEquals(new String[] { "", "", "" }, Parser.parseControllerResponse(":010302ZZ0A00\r\n".getBytes())[0]);
		// A frame cut off before its line end gives no rows at all.
		assertEquals(0, Parser.parseControllerResponse(":010302".getBytes()).length);
		// A lone carriage return is enough to end a frame.
		assertArrayEquals(new String[] { "voltage_lvl", "95", "42" }, Parser.parseControllerResponse(":0103025F2A00\r".getBytes())[0]);
		assertNull(Parser.parseControllerResponse(null));
	}

	/** While no car answers the label blinks a red "connect"; 3 s on, a retry finds the car. */
	private void blinksConnectThenRetries(TextView label, String carGets) throws Exception {
		// The label text comes from background work, so until runs the looper until it reads
		// "connect".
		until(() -> "connect".equals(label.getText().toString()));
		assertEquals(Color.RED, label.getCurrentTextColor());
		int shown = label.getVisibility();
		idle(500);
		// A different visibility after 500 ms shows the label blinks.
		assertNotEquals(shown, label.getVisibility());
		CarStandIn.start(95);
		// The car starts only now, so the request that reaches it must come from the retry 3000 ms
		// of clock later.
		idle(3000);
		await(carGets);
	}
}
