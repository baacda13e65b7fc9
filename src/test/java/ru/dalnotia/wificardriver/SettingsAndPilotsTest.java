/*
 * Checks the car settings screen, the stored settings and pilot name reaching Drive and Race, and
 * choosing, adding and deleting pilots through DBHelper, all under Robolectric. Preferences and
 * pilots are written first, then a screen is built. Results are read back from the same preference
 * files, from CarData and DivisionCarApp static fields, from view state, and from the next
 * activity a screen starts. Pilots are seeded with solid-colour PNGs from png, so a photo is
 * matched to its pilot by one pixel's colour. The expected ids start from 1 because Robolectric
 * gives each test a fresh application and database.
 */
package ru.dalnotia.wificardriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalnotia.wificardriver.CarStandIn.nextScreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 to 6: car settings, and choosing, adding and deleting pilots. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPilotsTest {

	/**
	 * This is the car-settings file that the settings screen writes and that Drive and Race read.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		CarStandIn.pointAppHere();
		// Mode 0 is private mode.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ActivityCarSettings.PREFS_CAR_SETTINGS, 0);
	}

	@Test
	public void carSettingsFillFromStoreDoneSavesEveryValueCancelKeeps() {
		// Every key gets a non-default value, so a save that rewrote an untouched key with a
		// default would fail the checks at the end.
		prefs.edit().putInt("car_sound", 60).putInt("dynamics", 7).putInt("crash_prevent", 33).putInt("alarm_sensivity", 4)
				.putInt("alarm_length", 20).putInt("breaks_type", 2).putInt("steerage_sensivity", 3).putInt("control_panel", 4)
				.putInt("horn_sound", 2).putBoolean("turn_signal_auto", false).putBoolean("tilt_sensor_alarm", true).commit();
		Activity settings = Robolectric.buildActivity(ActivityCarSettings.class).setup().get();
		assertEquals(60, ((SeekBar) settings.findViewById(R.id.sbCarSound)).getProgress());
		// Stored tenths are shown with one decimal: 60 as 6.0, 7 as 0.7 and 33 as 3.3.
		// alarm_sensivity is shown as stored.
		assertEquals("6.0", text(settings, R.id.tvSoundValue));
		assertEquals("0.7", text(settings, R.id.tvDynamicsValue));
		assertEquals("3.3", text(settings, R.id.tvCrashPreventValue));
		assertEquals("4", text(settings, R.id.tvAlarmSensivityValue));
		// The alarm length bar is offset by 5: a stored 20 sets progress 15, and progress 25 later
		// shows 30.
		assertEquals(15, ((SeekBar) settings.findViewById(R.id.sbAlarmLength)).getProgress());
		assertEquals("20", text(settings, R.id.tvAlarmLengthValue));
		assertEquals(R.id.rbBreaksType2, ((RadioGroup) settings.findViewById(R.id.rgBreaks)).getCheckedRadioButtonId());
		assertEquals(R.id.rbSensivity3, ((RadioGroup) settings.findViewById(R.id.rgSteerageSensivity)).getCheckedRadioButtonId());
		assertEquals(R.id.rbPanelColor4, ((RadioGroup) settings.findViewById(R.id.rgPanelColors)).getCheckedRadioButtonId());
		assertEquals(R.id.rbHornSound2, ((RadioGroup) settings.findViewById(R.id.rgHornSound)).getCheckedRadioButtonId());
		assertFalse(((ToggleButton) settings.findViewById(R.id.tbTurnSignal)).isChecked());

		((SeekBar) settings.findViewById(R.id.sbAlarmLength)).setProgress(25);
		assertEquals("30", text(settings, R.id.tvAlarmLengthValue));
		((RadioGroup) settings.findViewById(R.id.rgBreaks)).check(R.id.rbBreaksType5);
		((ToggleButton) settings.findViewById(R.id.tbTurnSignal)).setChecked(true);
		// Cancel returns to the main menu and leaves the stored 20 and 2 as they were, despite the
		// edits above.
		settings.findViewById(R.id.btn_s_cancel).performClick();
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(settings));
		assertEquals(20, prefs.getInt("alarm_length", 0));
		assertEquals(2, prefs.getInt("breaks_type", 0));

		// Save is clicked on the same screen after Cancel. It stores the edited values and writes
		// every untouched value back unchanged.
		settings.findViewById(R.id.btn_s_save).performClick();
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(settings));
		assertEquals(30, prefs.getInt("alarm_length", 0));
		assertEquals(5, prefs.getInt("breaks_type", 0));
		assertTrue(prefs.getBoolean("turn_signal_auto", false));
		assertEquals(60, prefs.getInt("car_sound", 0));
		assertEquals(7, prefs.getInt("dynamics", 0));
		assertEquals(33, prefs.getInt("crash_prevent", 0));
		assertEquals(4, prefs.getInt("alarm_sensivity", 0));
		assertEquals(3, prefs.getInt("steerage_sensivity", 0));
		assertEquals(4, prefs.getInt("control_panel", 0));
		assertEquals(2, prefs.getInt("horn_sound", 0));
		assertTrue(prefs.getBoolean("tilt_sensor_alarm", false));
	}

	@Test
	public void carSettingsShowStoredZeros() {
		// Explicit zeros must still show in their formatted form, 0.0 and 0.
		prefs.edit().putInt("crash_prevent", 0).putInt("alarm_sensivity", 0).commit();
		Activity settings = Robolectric.buildActivity(ActivityCarSettings.class).setup().get();
		assertEquals("0.0", text(settings, R.id.tvCrashPreventValue));
		assertEquals("0", text(settings, R.id.tvAlarmSensivityValue));
	}

	@Test
	public void storedSettingsAndPilotReachDriveAndRace() {
		// Drive maps the stored values as follows. car_sound 0 gives volume 0, breaks_type 4 gives
		// brake effort 100, steerage_sensivity 4 gives 12, and control_panel 3 gives the purple
		// images. horn_sound and alarm_length pass through unchanged.
		prefs.edit().putInt("car_sound", 0).putInt("dynamics", 7).putInt("breaks_type", 4).putInt("steerage_sensivity", 4)
				.putInt("control_panel", 3).putInt("horn_sound", 3).putInt("alarm_length", 40).putBoolean("turn_signal_auto", false).commit();
		// The pilot name is kept in a different preference file from the car settings.
		RuntimeEnvironment.getApplication().getSharedPreferences(ActivityChangePilot.PREFS_PILOT, 0).edit().putString("pilot_name", "Lena").commit();
		ActivityController<ActivityDriver> drive = Robolectric.buildActivity(ActivityDriver.class).setup();
		assertEquals("0.7", text(drive.get(), R.id.tvDriverDynamics));
		assertEquals(0, CarData.settings_carVolume);
		assertEquals(100, CarData.settings_breaksEffort);
		assertEquals(12, CarData.settings_steerageSensivity);
		assertFalse(CarData.settings_autoTurnSingal);
		assertEquals(3, CarData.hornSound);
		assertEquals(40, CarData.alarmLength);
		assertEquals("Lena", CarData.db_pilotName);
		// getCreatedFromResId shows which drawable resource each image view was given.
		assertEquals(R.drawable.panel_purple, shadowOf(((ImageView) drive.get().findViewById(R.id.ivBackground)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.speedo_purple, shadowOf(((ImageView) drive.get().findViewById(R.id.ivSpeedo)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.tahometer_purple, shadowOf(((ImageView) drive.get().findViewById(R.id.ivTachometer)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.powermeter_purple, shadowOf(((ImageView) drive.get().findViewById(R.id.ivPowermeter)).getDrawable()).getCreatedFromResId());
		drive.pause().stop().destroy();

		// Drive is already destroyed. The volume is raised to 90, and Race stores it as 30 in its
		// own DivisionCarApp field.
		prefs.edit().putInt("car_sound", 90).commit();
		ActivityController<ActivityJoystick> race = Robolectric.buildActivity(ActivityJoystick.class).setup();
		assertEquals(30, DivisionCarApp.settings_carVolume);
		race.pause().stop().destroy();
	}

	@Test
	public void choosePilotStoresItAndOpensMenu() {
		// Anna is added before Boris, so Boris is at list position 1.
		new DBHelper(RuntimeEnvironment.getApplication()).addPilot("Anna", png(Color.RED));
		new DBHelper(RuntimeEnvironment.getApplication()).addPilot("Boris", png(Color.BLUE));
		ActivityController<ActivityChangePilot> screen = Robolectric.buildActivity(ActivityChangePilot.class).setup();
		Activity choose = screen.get();
		ListView list = choose.findViewById(R.id.lvPilotsList);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Boris", ((TextView) row.findViewById(R.id.pilot_name)).getText().toString());
		// The stored picture is 40 x 40, but pixel (60, 60) is read, so the row holds a larger
		// bitmap that is still solid blue.
		Bitmap photo = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.pilot_photo)).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, photo.getPixel(60, 60));

		screen.pause().stop().restart().resume(); // back to the list without a new onCreate
		// Tapping position 1 stores Boris with pilot_id 2. The stored id is the database id, not
		// the list position.
		shadowOf(list).performItemClick(1);
		SharedPreferences pilot = choose.getSharedPreferences(ActivityChangePilot.PREFS_PILOT, 0);
		assertEquals("Boris", pilot.getString("pilot_name", null));
		assertEquals(2, pilot.getInt("pilot_id", 0));
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(choose));

		// Add and Cancel are clicked on the same screen after it started the main menu, and each
		// click is checked by its own next activity.
		choose.findViewById(R.id.btn_cp_add).performClick();
		assertEquals(ActivityAddPilot.class.getName(), nextScreen(choose));
		choose.findViewById(R.id.btn_cp_cancel).performClick();
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(choose));
	}

	@Test
	public void addPilotSavesNameAndShownPhotoThenListShowsIt() {
		new DBHelper(RuntimeEnvironment.getApplication()).addPilot("Anna", png(Color.RED));
		Activity add = Robolectric.buildActivity(ActivityAddPilot.class).setup().get();
		// Cancel goes back to the pilot list, not to the main menu.
		add.findViewById(R.id.btn_ap_cancel).performClick();
		assertEquals(ActivityChangePilot.class.getName(), nextScreen(add));

		((EditText) add.findViewById(R.id.etPilotName)).setText("Vera");
		// Save is clicked with only a name typed in, and the photo it stores is the picture
		// ivPilotPhoto shows.
		add.findViewById(R.id.btn_ap_save).performClick();
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(ActivityChangePilot.class.getName(), next.getComponent().getClassName());
		// The list screen is built from the exact intent Save started, and it lists Anna plus the
		// new pilot.
		ListView list = Robolectric.buildActivity(ActivityChangePilot.class, next).setup().get().findViewById(R.id.lvPilotsList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Vera", ((TextView) row.findViewById(R.id.pilot_name)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.ivPilotPhoto)).getDrawable()).getBitmap();
		Bitmap stored = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.pilot_photo)).getDrawable()).getBitmap();
		// The saved photo is 120 pixels wide. Its top-centre pixel (60, 1) must match the shown
		// picture's pixel at (width / 2, 2).
		assertEquals(120, stored.getWidth());
		assertEquals(shown.getPixel(shown.getWidth() / 2, 2), stored.getPixel(60, 1));
	}

	@Test
	public void deletePilotRemovesTappedOneAndListRefreshes() {
		new DBHelper(RuntimeEnvironment.getApplication()).addPilot("Anna", png(Color.RED));
		new DBHelper(RuntimeEnvironment.getApplication()).addPilot("Boris", png(Color.BLUE));
		Activity delete = Robolectric.buildActivity(ActivityDeletePilot.class).setup().get();
		ListView list = delete.findViewById(R.id.lvPilotsList);
		// Tapping position 0 deletes Anna at once, with no confirm click. The list is looked up
		// again so the count reflects the screen after the tap.
		shadowOf(list).performItemClick(0);
		list = delete.findViewById(R.id.lvPilotsList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Boris", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.pilot_name)).getText().toString());

		// Save and Cancel both lead to the main menu, and the deletion has already happened before
		// either is clicked.
		delete.findViewById(R.id.btn_dp_save).performClick();
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(delete));
		delete.findViewById(R.id.btn_dp_cancel).performClick();
		assertEquals(ActivityMainMenu.class.getName(), nextScreen(delete));
	}

	@Test
	public void dbHelperJoinsEachPhotoToItsPilotAndDeletesOnlyBothRows() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		assertTrue(db.getList().isEmpty());
		db.addPilot("Anna", png(Color.RED));
		// Names are not checked for content: this pilot is added and listed with an empty name.
		db.addPilot("", png(Color.GREEN));
		db.addPilot("Boris", png(Color.BLUE));
		List<Map<String, Object>> pilots = db.getList();
		assertEquals("", pilots.get(1).get("name"));
		// Each map carries name, photo, id and idphoto. Every photo has its own colour, so a wrong
		// join would show up as a swapped colour.
		assertEquals(Color.GREEN, ((Bitmap) pilots.get(1).get("photo")).getPixel(5, 5));
		assertEquals(Color.BLUE, ((Bitmap) pilots.get(2).get("photo")).getPixel(5, 5));

		// deletePilot takes both the pilot id and its photo id. Afterwards the two neighbours keep
		// their own photos.
		db.deletePilot((Integer) pilots.get(1).get("id"), (Integer) pilots.get(1).get("idphoto"));
		pilots = db.getList();
		assertEquals(2, pilots.size());
		assertEquals("Anna", pilots.get(0).get("name"));
		assertEquals(Color.RED, ((Bitmap) pilots.get(0).get("photo")).getPixel(5, 5));
		assertEquals(Color.BLUE, ((Bitmap) pilots.get(1).get("photo")).getPixel(5, 5));
		// The photo table is counted with raw SQL: 2 rows left out of 3 shows that the middle
		// photo row went with its pilot.
		android.database.Cursor photos = db.getReadableDatabase().rawQuery("SELECT count(*) FROM photo", null);
		photos.moveToFirst();
		assertEquals(2, photos.getInt(0));
		photos.close();

		android.content.ContentValues orphan = new android.content.ContentValues(); // a pilot whose photo row is gone
		orphan.put("name", "Gleb");
		// No photo row has id 99, because only three photo rows were ever inserted.
		orphan.put("idphoto", 99);
		db.getWritableDatabase().insert("pilot", null, orphan);
		// That pilot is still listed third, with a null photo. The list screen still shows its row
		// by name.
		assertNull(db.getList().get(2).get("photo"));
		ListView list = Robolectric.buildActivity(ActivityChangePilot.class).setup().get().findViewById(R.id.lvPilotsList);
		assertEquals("Gleb", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.pilot_name)).getText().toString());
	}

	/**
	 * Reads a TextView's text as a String so it can be compared.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a 40 x 40 picture of one colour as PNG bytes, the form addPilot takes. PNG is
	 * lossless, so any pixel read back has exactly that colour.
	 */
	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
