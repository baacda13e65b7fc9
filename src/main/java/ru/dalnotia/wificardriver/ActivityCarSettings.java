/*
 * Edits car settings kept in the SharedPreferences file named by PREFS_CAR_SETTINGS. onCreate
 * reads each stored value, with a default, into five seek bars, four radio groups and two toggles.
 * Seek bar listeners keep the matching text views in step, and radio listeners copy the chosen
 * button into the int fields. Done writes every control's state back in one commit and opens the
 * main menu; Cancel opens it without writing, so edits are dropped. Preference keys and the +5
 * offset for alarm length must match across onCreate, the seek bar listener and onDoneClick.
 */
package ru.dalnotia.wificardriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ActivityCarSettings extends Activity{

	private Button btn_cancel;
	private Button btn_done;
	
	private SeekBar sb_car_sound;
	private SeekBar sb_dynamics;
	private SeekBar sb_crash_prevent;
	private SeekBar sb_alarm_sensivity;
	private SeekBar sb_alarm_length;
	
	private TextView tv_car_sound;
	private TextView tv_dynamics;
	private TextView tv_crash_prevent;
	private TextView tv_alarm_sensivity;
	private TextView tv_alarm_length;
	
	private RadioGroup rgBreaksType;
	private RadioGroup rgSteerageSensivity;
	private RadioGroup rgControlPanel;
	private RadioGroup rgHornSound;
	
	private ToggleButton tbTurnSignalAuto;
	private ToggleButton tbTiltSensorAlarm;
	
	private SharedPreferences settings;
	
	/**
	 * Name of the preference file; onCreate and onDoneClick both use it, so changing it here moves
	 * both the reads and the writes.
	 */
	public static final String PREFS_CAR_SETTINGS = "DivisionCarPrefs";
	
	/**
	 * Each of these four holds the selected radio option as a small number, 0 when its group has
	 * no selection; onDoneClick saves these fields rather than reading the groups.
	 */
	private int breaksType = 0;
	private int steerageSensivity = 0;
	private int controlPanel = 0;
	private int hornSound = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_settings);

		// Listeners are attached before the stored values are applied below, so setProgress and
		// check() run them whenever they change a control, using the same code path as a user
		// change.
		btn_cancel= (Button) findViewById(R.id.btn_s_cancel);
		btn_cancel.setOnClickListener(onCancelClick);
		btn_done= (Button) findViewById(R.id.btn_s_save);
		btn_done.setOnClickListener (onDoneClick);
				
		sb_car_sound = (SeekBar)findViewById(R.id.sbCarSound);
		sb_car_sound.setOnSeekBarChangeListener(sbListener);
		sb_dynamics = (SeekBar)findViewById(R.id.sbDynamics);
		sb_dynamics.setOnSeekBarChangeListener(sbListener);
		sb_crash_prevent = (SeekBar)findViewById(R.id.sbCrashPrevent);
		sb_crash_prevent.setOnSeekBarChangeListener(sbListener);
		sb_alarm_sensivity = (SeekBar)findViewById(R.id.sbAlarmSensivity);
		sb_alarm_sensivity.setOnSeekBarChangeListener(sbListener);
		sb_alarm_length = (SeekBar)findViewById(R.id.sbAlarmLength);
		sb_alarm_length.setOnSeekBarChangeListener(sbListener);
		
		tv_car_sound = (TextView)findViewById(R.id.tvSoundValue);
		tv_dynamics = (TextView)findViewById(R.id.tvDynamicsValue);
		tv_crash_prevent = (TextView)findViewById(R.id.tvCrashPreventValue);
		tv_alarm_sensivity = (TextView)findViewById(R.id.tvAlarmSensivityValue);
		tv_alarm_length = (TextView)findViewById(R.id.tvAlarmLengthValue);

		rgBreaksType = (RadioGroup)findViewById(R.id.rgBreaks);
		rgBreaksType.setOnCheckedChangeListener(rgBreaksListener);
		rgSteerageSensivity = (RadioGroup)findViewById(R.id.rgSteerageSensivity);
		rgSteerageSensivity.setOnCheckedChangeListener(rgSteerageListener);
		rgControlPanel = (RadioGroup)findViewById(R.id.rgPanelColors);
		rgControlPanel.setOnCheckedChangeListener(rgControlPanelListener);
		rgHornSound = (RadioGroup)findViewById(R.id.rgHornSound);
		rgHornSound.setOnCheckedChangeListener(rgHornSoundListener);
		
		tbTurnSignalAuto = (ToggleButton)findViewById(R.id.tbTurnSignal);
		tbTiltSensorAlarm = (ToggleButton)findViewById(R.id.tbTiltSensor);
		
        settings = getSharedPreferences(PREFS_CAR_SETTINGS, MODE_PRIVATE);
        
        // Integer division by 10 gives "9" for the default 95; if setProgress on the next line
        // changes the bar, onProgressChanged then overwrites the text using /10.0f, giving "9.5".
        tv_car_sound.setText(String.valueOf(settings.getInt("car_sound", 95)/10));
        sb_car_sound.setProgress( settings.getInt("car_sound", 95));
        // Dynamics and crash prevention are shown in tenths: the default 2 is displayed as "0.2".
        tv_dynamics.setText(String.valueOf(settings.getInt("dynamics", 2)/10.0f));
        sb_dynamics.setProgress( settings.getInt("dynamics", 2));
        tv_crash_prevent.setText(String.valueOf(settings.getInt("crash_prevent", 0)/10.0f));
        sb_crash_prevent.setProgress( settings.getInt("crash_prevent", 0));
        // Alarm sensitivity is shown as the raw progress, with no scaling.
        tv_alarm_sensivity.setText(String.valueOf(settings.getInt("alarm_sensivity", 0)));
        sb_alarm_sensivity.setProgress( settings.getInt("alarm_sensivity", 0));
        
        // Alarm length is stored as progress + 5, so the bar's zero stands for 5: the default 15
        // is displayed as 15 and puts the bar at 10.
        int al = settings.getInt("alarm_length", 15);
        tv_alarm_length.setText(String.valueOf(al));
        al -= 5;
                
        sb_alarm_length.setProgress(al);
        
        // check() also fires rgBreaksListener, which sets breaksType to the same number; a stored
        // value with no case, such as 0, checks nothing here, and breaksType keeps that value
        // until the user picks a button.
        breaksType = settings.getInt("breaks_type", 3);
        switch (breaksType){
        case 1:
        	rgBreaksType.check(R.id.rbBreaksType1);
        	break;
        case 2:
        	rgBreaksType.check(R.id.rbBreaksType2);
        	break;
        case 3:
        	rgBreaksType.check(R.id.rbBreaksType3);
        	break;
        case 4:
        	rgBreaksType.check(R.id.rbBreaksType4);
        	break;
        case 5:
        	rgBreaksType.check(R.id.rbBreaksType5);
        	break;
        }	
		
        // Same pattern for steering sensitivity, options 1 to 4, default 1.
        steerageSensivity = settings.getInt("steerage_sensivity", 1);
        switch (steerageSensivity){
        case 1:
        	rgSteerageSensivity.check(R.id.rbSensivity1);
        	break;
        case 2:
        	rgSteerageSensivity.check(R.id.rbSensivity2);
        	break;
        case 3:
        	rgSteerageSensivity.check(R.id.rbSensivity3);
        	break;
        case 4:
        	rgSteerageSensivity.check(R.id.rbSensivity4);
        	break;
        }
        
        // Same pattern for panel colour, options 1 to 5, default 1.
        controlPanel = settings.getInt("control_panel", 1);
        switch (controlPanel){
        case 1:
        	rgControlPanel.check(R.id.rbPanelColor1);
        	break;
        case 2:
        	rgControlPanel.check(R.id.rbPanelColor2);
        	break;
        case 3:
        	rgControlPanel.check(R.id.rbPanelColor3);
        	break;
        case 4:
        	rgControlPanel.check(R.id.rbPanelColor4);
        	break;
        case 5:
        	rgControlPanel.check(R.id.rbPanelColor5);
        	break;
        }
        // Same pattern for horn sound, options 1 to 4, default 1.
        hornSound = settings.getInt("horn_sound", 1);
        switch (hornSound){
        case 1:
        	rgHornSound.check(R.id.rbHornSound1);
        	break;
        case 2:
        	rgHornSound.check(R.id.rbHornSound2);
        	break;
        case 3:
        	rgHornSound.check(R.id.rbHornSound3);
        	break;
        case 4:
        	rgHornSound.check(R.id.rbHornSound4);
        	break;
        }

        // Both toggles are on when their key is absent.
        tbTurnSignalAuto.setChecked(settings.getBoolean("turn_signal_auto", true));
        tbTiltSensorAlarm.setChecked(settings.getBoolean("tilt_sensor_alarm", true));
        
        // Cleared after loading; onDoneClick gets its own SharedPreferences instance and does not
        // read this field.
        settings = null;
        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

    /**
     * One listener serves all five bars and dispatches on view id; it runs both for user drags and
     * for programmatic setProgress, so it formats every value the user sees while editing.
     */
    private SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            switch (seekBar.getId()){
            case R.id.sbCarSound:
            	tv_car_sound.setText(String.valueOf(seekBar.getProgress()/10.0f));
            	break;
            case R.id.sbDynamics:
            	tv_dynamics.setText(String.valueOf(seekBar.getProgress()/10.0f));
            	break;
            case R.id.sbCrashPrevent:
            	tv_crash_prevent.setText(String.valueOf(seekBar.getProgress()/10.0f));
            	break;
            case R.id.sbAlarmSensivity:
            	tv_alarm_sensivity.setText(String.valueOf(seekBar.getProgress()));
            	break;
            case R.id.sbAlarmLength:
            	// Shows progress + 5 to match the offset in onCreate and onDoneClick: progress 0
            	// shows 5.
            	tv_alarm_length.setText(String.valueOf(seekBar.getProgress()+5));
            	break;
            }
        }

        // Touch start and stop need no handling because the text already updates in
        // onProgressChanged.
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    
    /**
     * Maps each radio id to its option number; RadioGroup reports checkedId -1 when its selection
     * is cleared, and that is stored as 0.
     */
    private RadioGroup.OnCheckedChangeListener rgBreaksListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	
            switch (checkedId){
            case R.id.rbBreaksType1:
            	breaksType = 1;
            	break;
            case R.id.rbBreaksType2:
            	breaksType = 2;
            	break;
            case R.id.rbBreaksType3:
            	breaksType = 3;
            	break;
            case R.id.rbBreaksType4:
            	breaksType =4;
            	break;
            case R.id.rbBreaksType5:
            	breaksType = 5;
            	break;
            case -1:
            	breaksType = 0;
            	break;
            }
        }

	};
	
    /**
     * Same mapping for steering sensitivity, options 1 to 4.
     */
    private RadioGroup.OnCheckedChangeListener rgSteerageListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	
            switch (checkedId){
            case R.id.rbSensivity1:
            	steerageSensivity = 1;
            	break;
            case R.id.rbSensivity2:
            	steerageSensivity = 2;
            	break;
            case R.id.rbSensivity3:
            	steerageSensivity = 3;
            	break;
            case R.id.rbSensivity4:
            	steerageSensivity = 4;
            	break;
            case -1:
            	steerageSensivity = 0;
            	break;
            }
        }

	};

    /**
     * Same mapping for panel colour, options 1 to 5.
     */
    private RadioGroup.OnCheckedChangeListener rgControlPanelListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	
            switch (checkedId){
            case R.id.rbPanelColor1:
            	controlPanel = 1;
            	break;
            case R.id.rbPanelColor2:
            	controlPanel = 2;
            	break;
            case R.id.rbPanelColor3:
            	controlPanel = 3;
            	break;
            case R.id.rbPanelColor4:
            	controlPanel = 4;
            	break;
            case R.id.rbPanelColor5:
            	controlPanel = 5;
            	break;
            case -1:
            	controlPanel = 0;
            	break;
            }
        }

	};

    /**
     * Same mapping for horn sound, options 1 to 4.
     */
    private RadioGroup.OnCheckedChangeListener rgHornSoundListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	
            switch (checkedId){
            case R.id.rbHornSound1:
            	hornSound = 1;
            	break;
            case R.id.rbHornSound2:
            	hornSound = 2;
            	break;
            case R.id.rbHornSound3:
            	hornSound = 3;
            	break;
            case R.id.rbHornSound4:
            	hornSound = 4;
            	break;
            case -1:
            	hornSound = 0;
            	break;
            }
        }

	};

	
    /**
     * Writes every control's current state under the keys that onCreate reads, so a key renamed on
     * one side must be renamed on the other.
     */
    private View.OnClickListener onDoneClick = new View.OnClickListener() {
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences(PREFS_CAR_SETTINGS, MODE_PRIVATE);
        	
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putInt("car_sound", sb_car_sound.getProgress());
            editor.putInt("dynamics", sb_dynamics.getProgress());
            editor.putInt("breaks_type", breaksType);
            editor.putInt("steerage_sensivity", steerageSensivity);
            editor.putBoolean("turn_signal_auto", tbTurnSignalAuto.isChecked());
            editor.putInt("control_panel", controlPanel);
            editor.putInt("horn_sound", hornSound);
            editor.putInt("crash_prevent", sb_crash_prevent.getProgress());
            editor.putBoolean("tilt_sensor_alarm", tbTiltSensorAlarm.isChecked());
            editor.putInt("alarm_sensivity", sb_alarm_sensivity.getProgress());
            // Adds back the 5 subtracted in onCreate: progress 10 is saved as 15.
            editor.putInt("alarm_length", 5+sb_alarm_length.getProgress());
            
            // commit() writes synchronously, so the values are stored before the main menu is
            // started below.
            editor.commit();
            

        	// This activity is not finished; the main menu is started on top of it.
        	Intent intent = new Intent();
			intent.setClass(getBaseContext(), ActivityMainMenu.class);
			startActivity(intent);
        	}
	};
	
	
    /**
     * Nothing is written, so the preference file keeps the values that onCreate loaded.
     */
    private View.OnClickListener onCancelClick = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent intent = new Intent();
			intent.setClass(getBaseContext(), ActivityMainMenu.class);
			startActivity(intent);
        	}
	};

}
