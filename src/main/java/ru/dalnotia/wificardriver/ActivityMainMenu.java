/*
 * Shows the main menu and sends each of its five buttons to a separate screen. onCreate binds
 * every button to the activity itself as the click listener, and onClick picks the target screen
 * by the clicked view's id, building a new Intent for each press. The menu does not finish itself
 * when it opens a screen, so it stays under that screen in the back stack.
 */
package ru.dalnotia.wificardriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class ActivityMainMenu extends Activity implements View.OnClickListener {

	private final String	LOG_MAIN_MENU	= "log_main_menu";

	static final int		DASHBOARD		= 1;
	static final int		PILOT			= 2;

	Button					btn_car_settings;
	Button					btn_start_race;
	Button					btn_start_drive;
	Button					btn_pilot;
	Button					btn_delete_pilot;
	
	Intent					intent;

	final ActivityMainMenu	mainMenu		= this;

	// *********************************************************************************
	// ********************************* PROCEDURE *************************************
	// *********************************************************************************

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		// The buttons are looked up in the layout set on the line above, so setContentView must
		// run before these lookups or they find nothing.
		btn_car_settings = (Button) findViewById(R.id.btn_mm_car_settings);
		btn_car_settings.setOnClickListener(this);

		btn_start_race = (Button) findViewById(R.id.btn_mm_start_race);
		btn_start_race.setOnClickListener(this);

		btn_start_drive = (Button) findViewById(R.id.btn_mm_start_drive);
		btn_start_drive.setOnClickListener(this);

		btn_pilot = (Button) findViewById(R.id.btn_mm_pilot);
		btn_pilot.setOnClickListener(this);

		btn_delete_pilot = (Button) findViewById(R.id.btn_mm_delete_pilot);
		btn_delete_pilot.setOnClickListener(this);
		
		// Убрать статус бар
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:

			switch (requestCode) {

			}

			break;
		default:

		}

	}

	@Override
	public void onClick(View v) {
		// The intent field is replaced on every click; a click from a view whose id matches no
		// case leaves it unused, and nothing starts.
		intent = new Intent();

		switch (v.getId()) {
		case R.id.btn_mm_car_settings:
			intent.setClass(getBaseContext(), ActivityCarSettings.class);
			startActivity(intent);
			break;
			
		// The race button opens the joystick screen, while the drive button below opens a
		// different driver screen.
		case R.id.btn_mm_start_race:
			intent.setClass(getBaseContext(), ActivityJoystick.class);
			startActivity(intent);
			break;
			
		case R.id.btn_mm_start_drive:
			intent.setClass(getBaseContext(), ActivityDriver.class);
			startActivity(intent);
			break;

		case R.id.btn_mm_pilot:
			intent.setClass(getBaseContext(), ActivityChangePilot.class);
			startActivity(intent);
			break;

		case R.id.btn_mm_delete_pilot:
			intent.setClass(getBaseContext(), ActivityDeletePilot.class);
			startActivity(intent);
			break;
		}
	}

}
