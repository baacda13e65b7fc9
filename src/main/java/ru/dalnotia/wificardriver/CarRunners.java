/*
 * Drives repeating indicator, icon, power-light and voltage-poll effects on the handler's thread.
 * Each Runnable does one step and then reposts itself with postDelayed, so it keeps running until
 * StopRunner removes it. StartRunner, StopRunner and RestartRunner map a runner name onto one of
 * these Runnables, and a name with no case does nothing. The runners share CarData flags and
 * report each change to the car through carControllerCommands.newState. The view runners need the
 * views and image IDs that setViewsData stores, so it must be called before any of them is
 * started.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

public class CarRunners {

	private static String LOG_RUNNERS = "log_runners";
	/**
	 * Periods in milliseconds between two steps of each repeating runner.
	 */
	private static int TURN_INDICATOR_DELAY = 500;
	private static int ALARM_BLINK_DELAY = 500;
	private static int BATTERY_BLINK_DELAY = 500;
	private static int SET_PARKING_BLINK_DELAY = 500;
	private static int ALARM_LIGHT_DELAY_SHORT = 300;
	private static int ALARM_LIGHT_DELAY_LONG = 1000;

	/**
	 * Poll period in ms for getVoltage; StartRunner and RestartRunner overwrite it with their
	 * delay argument before posting that runner.
	 */
	private int GET_VOLTAGE_DELAY = 3000;
	private TextView tv_info;
	private TextView tv_alarm;
	private ImageSwitcher[] ar_turnLights;
	private ImageView iv_battery;
	/**
	 * Index 0 is the image for an unlit indicator, 1 for a lit left one and 2 for a lit right one;
	 * the runners read it this way.
	 */
	private Integer[] turnLightIDs;
	private Handler handler;
	private CarControllerCommands carControllerCommands;
	private CarConnectionWatcher carConnectionWatcher;
	/**
	 * Counts the quick power-light toggles in the current alarmLightBlink cycle, from 0 to 4.
	 */
	private int alarmBlinkCount = 0;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so every runner runs on that thread, and
	 * the view runners need it to be the UI thread.
	 */
	protected CarRunners(CarControllerCommands ccc, CarConnectionWatcher ccw){
		
		carControllerCommands = ccc;
		carConnectionWatcher = ccw;
		handler = new Handler();
		
	}

	@Override
	protected void finalize() {
	
		// Every runner reposts itself, so each pending callback is removed before the references
		// are dropped.
		handler.removeCallbacks(emergencyBlink);
		handler.removeCallbacks(turnIndicatorBlink);
		handler.removeCallbacks(batteryIconBlink);
		handler.removeCallbacks(alarmBlink);
		handler.removeCallbacks(setParkingBlink);
		handler.removeCallbacks(alarmLightBlink);
		handler.removeCallbacks(getVoltage);
		handler = null;
		carControllerCommands = null;
		carConnectionWatcher = null;
		ar_turnLights = null;
		tv_info = null;
		tv_alarm = null;
	    
	}

	/**
	 * views[0] is the left indicator and views[1] the right one, so at least two are needed, and
	 * imageIDs needs at least three entries.
	 */
	public void setViewsData(TextView tvAlarm, TextView tvInfo, ImageView ivBattery, Integer[] imageIDs, ImageSwitcher... views) {
		
		tv_alarm = tvAlarm;
		tv_info = tvInfo;
		ar_turnLights = views;
		iv_battery = ivBattery;
		turnLightIDs = imageIDs;
		
	}

	//==============================================
	
	private Runnable alarmBlink = new Runnable() {
		   
		@Override
		public void run() {

			// Toggling first means a runner that starts with the flag false lights both indicators
			// on its first step.
			CarData.areTurnLightsON = !CarData.areTurnLightsON;
									
			if (CarData.areTurnLightsON){
				
				ar_turnLights[0].setImageResource(turnLightIDs[1]); // left
				ar_turnLights[1].setImageResource(turnLightIDs[2]); // right
				
				// The alarm text flashes in step with the indicators.
				tv_alarm.setVisibility(View.VISIBLE);
				
			}else{
				
				ar_turnLights[0].setImageResource(turnLightIDs[0]); // left
				ar_turnLights[1].setImageResource(turnLightIDs[0]); // right
				
				tv_alarm.setVisibility(View.INVISIBLE);
				
			}
			
			// Every toggle is reported under the same state name the emergency runner uses.
			carControllerCommands.newState("emergency_running");

			handler.postDelayed(this, ALARM_BLINK_DELAY);
			
		}
		
	};
	
	//==============================================
	
	private Runnable emergencyBlink = new Runnable() {
		   
		@Override
		public void run() {

			// Same toggle as alarmBlink but without the alarm text and with the turn indicator
			// period.
			CarData.areTurnLightsON = !CarData.areTurnLightsON;
								
			if (CarData.areTurnLightsON){
				
				ar_turnLights[0].setImageResource(turnLightIDs[1]); // left
				ar_turnLights[1].setImageResource(turnLightIDs[2]); // right
				
			}else{
				
				ar_turnLights[0].setImageResource(turnLightIDs[0]); // left
				ar_turnLights[1].setImageResource(turnLightIDs[0]); // right
				
			}
			
			carControllerCommands.newState("emergency_running");
			
			handler.postDelayed(this, TURN_INDICATOR_DELAY);
			
		}
		
	};
	
	//==============================================
	
	private Runnable turnIndicatorBlink = new Runnable() {
		   
		@Override
		public void run() {
			
			// The next step is queued before this one does its work.
			handler.postDelayed(this, TURN_INDICATOR_DELAY);
			CarData.isTurnLightON = !CarData.isTurnLightON;
			Log.d(LOG_RUNNERS,"turnIndicatorBlink:: CarData.isTurnLightON = "+CarData.isTurnLightON);

			if (CarData.isTurnLightON){
				
				// Only the side named by turnDirection changes, and any other value leaves both
				// images as they are while the flag still toggles.
				if (CarData.turnDirection.equals("left")){
					
					ar_turnLights[0].setImageResource(turnLightIDs[1]); // left
					
				}else if (CarData.turnDirection.equals("right")){
					
					ar_turnLights[1].setImageResource(turnLightIDs[2]); // right
					
				}
				
			}else{
				
				if (CarData.turnDirection.equals("left")){
					
					ar_turnLights[0].setImageResource(turnLightIDs[0]); // left
					
				}else if (CarData.turnDirection.equals("right")){
					
					ar_turnLights[1].setImageResource(turnLightIDs[0]); // right
					
				}
				
			}
			
			// The car is told about each toggle only when the auto turn signal setting is on;
			// otherwise the blinking stays on screen.
			if (CarData.settings_autoTurnSingal){
				
				carControllerCommands.newState("turn_signal_state");
				
			}
			
		}

	};
	
	//==============================================
	
	private Runnable batteryIconBlink = new Runnable() {

		@Override
		public void run() {

			// GONE also counts as not visible here, so a GONE icon becomes VISIBLE on the first
			// step.
			if (iv_battery.getVisibility() != View.VISIBLE) {
				
				iv_battery.setVisibility(View.VISIBLE);
				
			} else {
				
				iv_battery.setVisibility(View.INVISIBLE);
				
			}

			handler.postDelayed(this, BATTERY_BLINK_DELAY);

		}
	};
	
	//==============================================
	
	private Runnable setParkingBlink = new Runnable() {

		@Override
		public void run() {

			handler.postDelayed(this, SET_PARKING_BLINK_DELAY);
			
			// Only INVISIBLE counts as hidden, so a GONE view goes GONE, then INVISIBLE, then
			// VISIBLE.
			if (tv_info.getVisibility() == View.INVISIBLE) {
				
				tv_info.setVisibility(View.VISIBLE);
				
			} else {
				
				tv_info.setVisibility(View.INVISIBLE);
				
			}

		}
	};
	
	//==============================================
	
	// Blinks the power light four times quickly, then pauses
	private Runnable alarmLightBlink = new Runnable() {

		@Override
		public void run() {

			// Trace from a reset count: toggles at 0, 300, 600 and 900 ms; at 1200 ms the count
			// resets with no toggle; the next toggle comes at 2200 ms. Four toggles return the
			// light to its starting state.
			if (alarmBlinkCount < 4){
				
				CarData.isPowerLightON = CarData.isPowerLightON ? false : true;
				carControllerCommands.newState("power_light");
				alarmBlinkCount++;
				handler.postDelayed(this, ALARM_LIGHT_DELAY_SHORT);
				
			}else{
				
				alarmBlinkCount = 0;
				handler.postDelayed(this, ALARM_LIGHT_DELAY_LONG);
				
			}
			
		}

	};

	//==============================================
	
	private Runnable getVoltage = new Runnable() {

		@Override
		public void run() {
			// Asks the car for its voltage level once per GET_VOLTAGE_DELAY ms, with an empty
			// argument.
			carConnectionWatcher.sendCommand("voltage_lvl", "");
			handler.postDelayed(this, GET_VOLTAGE_DELAY);

		}
		
	};
	
	//==============================================

	public void StartRunner (String runnerName, int delay) {
		
		Log.d(LOG_RUNNERS,"StartRunner:: "+runnerName);
		
		switch(runnerName){
			
			case "turning":
				
				// Turn blinking is not started while emergency blinking runs, because both runners
				// drive the same indicator images.
				if (!CarData.isEmergencyRunning){
					
					handler.post(turnIndicatorBlink);
					
				}
				
			break;
			
			case "emergency":
				
				handler.post(emergencyBlink);
				
			break;

			case "battery_icon_blink":
				
				handler.post(batteryIconBlink);
				
			break;

			case "set_parking_blink":
				
				handler.post(setParkingBlink);
			
			break;

			case "alarm_light_blink":
				
				// The alarm power-light blink is likewise not started during emergency blinking.
				if (!CarData.isEmergencyRunning){

					handler.post(alarmLightBlink);
					
				}
					
			break;
			
			case "alarm_blink":
				
				handler.post(alarmBlink);
				
			break;

			case "get_voltage":
				
				// Only this case uses the delay argument; every other name ignores it.
				GET_VOLTAGE_DELAY = delay;
				handler.post(getVoltage);
				
			break;

		}
		
	}
	
	//==============================================

	public void StopRunner (String runnerName) {

		Log.d(LOG_RUNNERS,"StopRunner:: "+runnerName);
		
		switch(runnerName){
			
			case "turning":
				
				// The turn runner always stops. During emergency blinking the indicators are left
				// to that runner, so nothing is reset.
				handler.removeCallbacks(turnIndicatorBlink);
				if (!CarData.isEmergencyRunning){

					CarData.isTurnLightON = false;

					// Outside emergency blinking, the car is told the signals are off and both
					// images return to the unlit image.
					carControllerCommands.newState("turn_signals_OFF");
					
					ar_turnLights[0].setImageResource(turnLightIDs[0]); // left
					ar_turnLights[1].setImageResource(turnLightIDs[0]); // right

				}
				
			break;

			case "emergency":

				handler.removeCallbacks(emergencyBlink);
				// Resetting the flag makes the next emergency start light both indicators on its
				// first toggle.
				CarData.areTurnLightsON = false;
				carControllerCommands.newState("emergency_OFF");
				
				ar_turnLights[0].setImageResource(turnLightIDs[0]); // left
				ar_turnLights[1].setImageResource(turnLightIDs[0]); // right

			break;
			
			case "battery_icon_blink":
				
				handler.removeCallbacks(batteryIconBlink);
				iv_battery.setVisibility(View.INVISIBLE);
			
			break;
			
			case "set_parking_blink":
				
				handler.removeCallbacks(setParkingBlink);
				tv_info.setVisibility(View.INVISIBLE);
			
			break;	
			
			case "alarm_light_blink":
				
				handler.removeCallbacks(alarmLightBlink);
				// Stopping leaves the power light on rather than off, and the car is told of that
				// state.
				CarData.isPowerLightON = true;
				carControllerCommands.newState("power_light");
			
			break;	
			
			case "alarm_blink":
				
				handler.removeCallbacks(alarmBlink);
				// Same reset as stopping the emergency runner, plus hiding the alarm text.
				CarData.areTurnLightsON = false;
				carControllerCommands.newState("emergency_OFF");
				tv_alarm.setVisibility(View.INVISIBLE);
				ar_turnLights[0].setImageResource(turnLightIDs[0]); // left
				ar_turnLights[1].setImageResource(turnLightIDs[0]); // right
			
			break;	
			
			case "get_voltage":
				
				handler.removeCallbacks(getVoltage);
			
			break;	
			
		}
		
	}
	
	//==============================================
	
	public void RestartRunner (String runnerName, int delay) {

		Log.d(LOG_RUNNERS,"RestartRunner:: "+runnerName);
		
		switch(runnerName){
		
			case "turning":
					
				// Unlike StartRunner, a restart is also skipped while the alarm runs.
				if (!CarData.isEmergencyRunning && !CarData.isAlarmRunning){

					// Removing before posting leaves one queued step, so the blink restarts at
					// once from a fresh toggle.
					handler.removeCallbacks(turnIndicatorBlink);
					handler.post(turnIndicatorBlink);
					
				}
				
			break;

			case "battery_icon_blink":
				
				handler.removeCallbacks(batteryIconBlink);
				handler.post(batteryIconBlink);
			
			break;
			
			case "set_parking_blink":
				
				handler.removeCallbacks(setParkingBlink);
				handler.post(setParkingBlink);
			
			break;

			case "get_voltage":
			
				handler.removeCallbacks(getVoltage);
				// The new period applies from this post on, because each step reposts with the
				// current field value.
				GET_VOLTAGE_DELAY = delay;
				handler.post(getVoltage);
			
			break;
			
		}

	}
	
}
