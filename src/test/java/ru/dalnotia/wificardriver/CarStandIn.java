package ru.dalnotia.wificardriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Test helper: runs the car's stand-in (stubs/CarController.java) as its own process, keeps the
 * lines it prints (and shows them with -Dcar.out=true), and points the app at it (car_ip =
 * 127.0.0.1) with the shared car state reset.
 */
final class CarStandIn {

	static final List<String> lines = new CopyOnWriteArrayList<>();
	private static Process process;
	private static final Map<Field, Object> DEFAULTS = new HashMap<>();

	static {
		for (Class<?> c : new Class<?>[] { CarData.class, DivisionCarApp.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (f.getType().isPrimitive() || f.getType() == String.class)) {
					f.setAccessible(true);
					try { DEFAULTS.put(f, f.get(null)); } catch (IllegalAccessException e) { throw new AssertionError(e); }
				}
	}

	/** car_ip = 127.0.0.1 and CarData, DivisionCarApp back at their starting values. */
	static void pointAppHere() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(ActivityCarSettings.PREFS_CAR_SETTINGS, 0).edit()
				.putString("car_ip", "127.0.0.1").commit();
		for (Map.Entry<Field, Object> e : DEFAULTS.entrySet()) e.getKey().set(null, e.getValue());
	}

	static void start(int batteryLevel) throws Exception {
		stop();
		lines.clear();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/CarController.java", String.valueOf(batteryLevel)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.startsWith("car listening")) fail("stand-in did not start: " + first);
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; lines.add(line))
					if (Boolean.getBoolean("car.out")) System.out.println("car: " + line);
			} catch (Exception e) { }
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Lets the commands still on their way (AsyncTasks run one after another) end before the car goes. */
	static void stop() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		idle(100);
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/** Runs the main looper (its clock in steps of 20 ms) until the car has printed a line the regex finds. */
	static String await(String regex) throws Exception {
		Pattern pattern = Pattern.compile(regex);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (String line : lines) if (pattern.matcher(line).find()) return line;
			idle(20);
			Thread.sleep(5);
		}
		fail("the car never got '" + regex + "'; it got " + lines);
		return null;
	}

	/** Robolectric's ViewAnimator shadow keeps its own shown index, so ImageSwitcher fills getNextView(). */
	static int shownImage(ImageSwitcher switcher) {
		return shadowOf(((ImageView) switcher.getNextView()).getDrawable()).getCreatedFromResId();
	}

	/** The class of the screen the activity started last. */
	static String nextScreen(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** A private field of the app's object, such as the engines an activity joins. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** What the SoundPool of the app's object has played. */
	static ShadowSoundPool sounds(Object owner) throws Exception {
		return shadowOf(CarStandIn.<SoundPool>field(owner, "soundPool"));
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper for ms, then lets the frames already on their way (real threads) reach the car. */
	static void idleAndDeliver(long ms) throws Exception {
		idle(ms);
		Thread.sleep(300);
		idle(100);
	}

	/** Runs the main looper until the condition holds, for background work that ends on the main thread. */
	static void until(java.util.function.BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
			idle(20);
			Thread.sleep(5);
		}
	}
}
