/*
 * Drives engine power over time with Handler callbacks, and each callback pushes its result to
 * CarControllerCommands and a TextView. ResetTask schedules or restarts one of three callbacks.
 * enginePowerUp and enginePowerDown repost themselves to ramp CarData.enginePower up to a ceiling
 * set by the gear, or down by powerDownStep. setEnginePower runs once per call: it shows the
 * engine voltage and, when gas is pressed in gears other than 3 and 5, adjusts the feedback power
 * through engineForce. All state is shared through the static CarData.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;
import android.widget.TextView;

public class CarEngineModule {
	/**
	 * Created with no Looper, so it posts to the thread that built this module, which must have
	 * one.
	 */
	private Handler handler = new Handler();
	private static int POWER_DOWN_DELAY = 400;
	
	private CarControllerCommands carControllerCommands;
	private TextView tv_engineVoltage, tv_enginePowerSet;	

	protected CarEngineModule(CarControllerCommands commands, TextView tvEngineVoltage, TextView tvEnginePowerSet){
		carControllerCommands = commands;
		tv_engineVoltage = tvEngineVoltage;
		tv_enginePowerSet = tvEnginePowerSet;
	}
	
	@Override
    protected void finalize(){
		handler.removeCallbacks(enginePowerUp);
		handler.removeCallbacks(enginePowerDown);
		handler.removeCallbacks(setEnginePower);
		handler = null;
		carControllerCommands = null;
	}

//PUBLIC INTERFACE
	public void ResetTask(String taskName, int delay){
		switch(taskName){
		case "engine_power_up":
			// Removing first leaves at most one pending copy, so repeated calls restart the delay
			// instead of stacking ramps.
			handler.removeCallbacks(enginePowerUp);
			handler.postDelayed(enginePowerUp, delay);
			break;
			
		case "engine_power_down":
			handler.removeCallbacks(enginePowerDown);
			handler.postDelayed(enginePowerDown, delay);
			break;
			
		case "set_engine_power":
			handler.removeCallbacks(setEnginePower);
			handler.postDelayed(setEnginePower, delay);
			break;
		}
	}
	
	public void RemoveTask(String taskName){
		switch(taskName){		
		case "engine_power_up":
			handler.removeCallbacks(enginePowerUp);
			break;
		case "engine_power_down":
			handler.removeCallbacks(enginePowerDown);
			break;
		}
	}

//PRIVATE FIELDS
	private Runnable enginePowerUp = new Runnable() {
		
		@Override
		public void run() {
			// Each gear has its own step and ceiling, checked before adding. Gears 2 and 4 go from
			// 0 to 128 in 8 steps of 16. Gear 1 stops at 176, past its check of 170. Gear 0
			// reaches 200. Gears 3 and 5 reach 255 in 51 steps of 5. Any other gear value changes
			// nothing.
			if(CarData.gear == 2 || CarData.gear == 4){
				if(CarData.enginePower < 128){
					CarData.enginePower += 16;
					handler.postDelayed(this, 875);
				}
			}else if(CarData.gear == 1){
				if(CarData.enginePower < 170){
					CarData.enginePower += 11;
					handler.postDelayed(this, 1000);
				}
			}else if(CarData.gear == 0){
				if(CarData.enginePower < 200){
					CarData.enginePower += 10;
					handler.postDelayed(this, 1000);
				}
			}else if(CarData.gear == 3 || CarData.gear == 5){
				if(CarData.enginePower < 255){
					CarData.enginePower += 5;
					handler.postDelayed(this, 250);
				}
			}
			// While feedback regulation is on, the ramp keeps counting but sends and shows
			// nothing, since newState would use enginePowerFBR.
			if(!CarData.isFeedBackPowerReg){
				carControllerCommands.newState("engine_power");
				tv_enginePowerSet.setText(Integer.toString(CarData.enginePower));
			}
		}
	};
	
	private Runnable enginePowerDown = new Runnable() {
		
		@Override
		public void run() {
			// The loop continues while the remaining power covers another step. For example, 100
			// with step 30 goes 70, 40, 10, then run_stop and 0.
			// Never below 0: a power under one step goes straight to 0.
			CarData.enginePower = Math.max(0, CarData.enginePower - CarData.powerDownStep);
			
			carControllerCommands.newState("engine_power");
			tv_enginePowerSet.setText(Integer.toString(CarData.enginePower));
			
			if(CarData.enginePower >= CarData.powerDownStep){
				handler.postDelayed(this, POWER_DOWN_DELAY);
			}else{
				// run_stop clears both drive bits and the power byte before the power is set to 0.
				carControllerCommands.newState("run_stop");
				CarData.enginePower = 0;
				tv_enginePowerSet.setText(Integer.toString(CarData.enginePower));
			}	
		}
	};
	
	private Runnable setEnginePower = new Runnable() {
		
		@Override
		public void run() {
			// Both levels must be integer strings in tenths of a volt. The engine level is divided
			// by 10 for display.
			int i_engineVoltage = Integer.parseInt(CarData.s_engineVoltageLvl);
			int i_batteryCharge = Integer.parseInt(CarData.s_batteryChargeLvl);
			float f_engineVoltage = i_engineVoltage / 10.0f;
			
			// Example: a battery level of 120 and an engine level of 110 give 120 - 110 + 8 = 18.
			int i_deltaCurrent = ((i_batteryCharge - i_engineVoltage) + 8); //остаток тока в десятых долях вольта	
			
			if(CarData.isGasPressed && CarData.gear != 3 && CarData.gear != 5) engineForce(i_deltaCurrent);
			
			String s_engineVoltage = Parser.formatToDecimail(f_engineVoltage);
			tv_engineVoltage.setText(s_engineVoltage);
		}
	};

//PRIVATE METHODS
	
	private void engineForce(int deltaCurrent){
		// If the margin is above settings_deltaU, feedback power rises by 30 each run and is
		// capped, so 240 becomes 270 and then 255. Once the margin falls to settings_deltaU or
		// below, feedback is turned off, enginePowerFBR goes back to 0 and the plain enginePower
		// is sent again.
		if(deltaCurrent > CarData.settings_deltaU){ //если остаток тока больше чем вычтенное из батареи напряжение на двигателе	
			CarData.isFeedBackPowerReg = true; 
				if(CarData.enginePowerFBR < 255){	
					CarData.enginePowerFBR += 30; 
						if(CarData.enginePowerFBR > 255) CarData.enginePowerFBR = 255;	
					carControllerCommands.newState("engine_power");
					tv_enginePowerSet.setText(Integer.toString(CarData.enginePowerFBR));
				}
			tv_enginePowerSet.setText(Integer.toString(CarData.enginePowerFBR));
		}else if(CarData.isFeedBackPowerReg){
			CarData.enginePowerFBR = 0; 
			CarData.isFeedBackPowerReg = false;
			carControllerCommands.newState("engine_power");
			tv_enginePowerSet.setText(Integer.toString(CarData.enginePower));
			}
	}
	
	
}
