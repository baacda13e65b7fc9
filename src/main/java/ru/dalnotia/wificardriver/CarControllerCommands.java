/*
 * Turns named driver events into a relay state of two value bytes and two rows of eight flag bits,
 * and sends it at once. newState changes only the fields an event touches, mostly copying flags
 * and power from the static CarData, and a few events also write back to CarData. formatAndSend
 * encodes the inner light byte, the power byte and both bit rows, and passes them to the
 * CarConnectionWatcher as a relay command. Bits an event does not touch keep their last value, so
 * each sent state builds on every event before it.
 */
package ru.dalnotia.wificardriver;

import android.util.Log;

public class CarControllerCommands {
	/**
	 * Two rows of eight relay flags. Parser.makeByte turns each row into one part of the command.
	 */
	private boolean[][] commandBits = new boolean[2][8];
	/**
	 * Index 0 is the inner light level and index 1 the engine power. Both are masked to one byte
	 * when sent.
	 */
	private int[] commandBytes = new int[2];
	
	private static String LOG_COMMANDS = "log_commands";
	
	private String command = "";
	private CarConnectionWatcher carConnectionWatcher;

protected CarControllerCommands(CarConnectionWatcher connectionWatcher){
	Log.d(LOG_COMMANDS, "create::");
	clearRelayState();
	// Row 1 bit 4 starts on, matching the default true of CarData.isPowerLightON.
	commandBits[1][4] = true;
	commandBits[0][0] = CarData.isPowerRelayON;
	commandBits[0][2] = CarData.areBreaksLightsON;
	carConnectionWatcher = connectionWatcher;
}

protected void finalize(){
	Log.d(LOG_COMMANDS, "finalize::");
	carConnectionWatcher = null;
	commandBits = null;
	commandBytes = null;
}

public void newState(String cmd){
		command = cmd;
		Log.d(LOG_COMMANDS, "newState:: " + command);
		// A name that matches no case changes nothing, but the current state is still formatted
		// and sent.
		switch(command){
		
		case "breaks_press":
			// Braking drives the opposite way, with the brake effort as power. Going forward, row
			// 1 bit 1 is set and bit 0 cleared. In reverse, it is the other way round.
			if(!CarData.isReverseGear){
			commandBits[1][0] = false; //ход прекращен
			commandBits[1][1] = true;
			} else {
				commandBits[1][0] = true;
				commandBits[1][1] = false; //ход назад прекращен
			}		
			commandBytes[1] = CarData.breaksEffort;
			// Row 1 bit 5 is also the wheels light bit, and row 0 bit 2 is the brake lights bit.
			// all_breaks_lights_OFF clears both.
			commandBits[1][5] = true;
			commandBits[0][2] = true;
			break;
			
		case "breaks_release":
			commandBytes[1] = 0;
			commandBits[1][0] = false; 
			commandBits[1][1] = false; 
			break;
			
		case "all_breaks_lights_OFF":
			commandBits[0][2] = false;
			commandBits[1][5] = false;
				break;
			
		case "run_stop":
			commandBytes[1] = 0;
			commandBits[1][0] = false; //ход прекращен
			commandBits[1][1] = false; //ход назад прекращен
			break;
			
		case "breaks_lights":
			commandBits[0][2] = CarData.areBreaksLightsON;
			break;
			
		case "run_forward":
			commandBits[1][0] = true;
			// With feedback regulation on, the power comes from enginePowerFBR, which
			// CarEngineModule sets, instead of from enginePower.
			if(CarData.isFeedBackPowerReg){
				commandBytes[1] = CarData.enginePowerFBR;
			}else{
				commandBytes[1] = CarData.enginePower;
			}
			break;
			
		case "run_back":
			commandBits[1][1] = true;
			if(CarData.isFeedBackPowerReg){
				commandBytes[1] = CarData.enginePowerFBR;
			}else{
				commandBytes[1] = CarData.enginePower;
			}
			break;
			
		case "engine_power":
			if(CarData.isFeedBackPowerReg){
				commandBytes[1] = CarData.enginePowerFBR;
			}else{
				commandBytes[1] = CarData.enginePower;
			}
			break;
			
		case "main_power_relay":
			commandBits[0][0] = CarData.isPowerRelayON;
			break;
			
		case "power_light":
			commandBits[1][4] = CarData.isPowerLightON;
			break;		
			
		case "inner_lights":
			commandBytes[0] = CarData.innerLight;
			break;
			
		case "reverse_lights":
			commandBits[0][1] = CarData.isReverseGear;
			break;
			
		case "wheels_light":
			commandBits[1][5] = CarData.isWheelsLightOn;
			break;
			
		case "parking_lights":
			commandBits[1][6] = CarData.areParkingLightsOn;
			break;
			
		case "bottom_light":
			commandBits[0][6] = CarData.isBottomLightON;
			break;
			
		case "engine_light":
			commandBits[0][7] = CarData.isEngineLightON;
			break;
			
		case "turn_signal_state":
			// Any direction other than right or left, such as no_turn, leaves the signal bits
			// unchanged.
			if(CarData.turnDirection.equals("right")){
				commandBits[0][4] = CarData.isTurnLightON;
			}else if(CarData.turnDirection.equals("left")){
				commandBits[0][3] = CarData.isTurnLightON;
			}
			break;
			
		case "turn_signals_OFF":
			commandBits[0][4] = false;
			commandBits[0][3] = false;
			// This also clears the shared CarData turn flags, not only the bits.
			CarData.isTurnLightON = false;
			CarData.areTurnLightsON = false;
			break;
			
		case "emergency_running":
			// Hazard mode drives both turn bits and row 1 bit 4 from one flag. Turning it off
			// therefore also clears bit 4, until emergency_OFF sets it back.
			commandBits[0][3] = CarData.areTurnLightsON;
			commandBits[0][4] = CarData.areTurnLightsON;
			commandBits[1][4] = CarData.areTurnLightsON;
			break;
			
		case "turning_begin":
			if(CarData.turnDirection.equals("right")){
				commandBits[1][3] = true; //поворот вправо МОЖНО
			}else if(CarData.turnDirection.equals("left")){
				commandBits[1][2] = true; //поворот влево МОЖНО
			}
			break;
			
		case "turning_finished":
			commandBits[1][2] = false; //поворот влево ЗАПРЕЩЕН
			commandBits[1][3] = false; //поворот вправо ЗАПРЕЩЕН
			commandBits[0][3] = false; //левый поворотник ВЫКЛ		
			commandBits[0][4] = false; //правый поворотник ВЫКЛ
			break;
			
		case "wheel_rotator_OFF":
			commandBits[1][2] = false; //поворот влево ЗАПРЕЩЕН
			commandBits[1][3] = false; //поворот вправо ЗАПРЕЩЕН			
			break;
			
		case "far_light":
			commandBits[1][7] = CarData.isCarLightFarON;
			break;
			
		case "max_power_ON":
			// Sets full power 255 in the direction chosen by the reverse flag.
			commandBytes[1] = 255;
			if(!CarData.isReverseGear){
				commandBits[1][0] = true; //ход вперед РАЗРЕШЕН
				commandBits[1][1] = false; //ход назад ЗАПРЕЩЕН
			}else{
				commandBits[1][0] = false; //ход вперед ЗАПРЕЩЕН
				commandBits[1][1] = true; //ход назад РАЗРЕШЕН
			}
			break;
			
		case "max_power_OFF":
			commandBytes[1] = 0;
			commandBits[1][0] = false; //ход вперед ЗАПРЕЩЕН
			commandBits[1][1] = false; //ход назад ЗАПРЕЩЕН
			break;
		
		case "STOP_ALL":
			// Clears every bit and both bytes, including the power relay and the row 1 bit 4 set
			// in the constructor.
			clearRelayState();
			break;
			
		case "emergency_OFF":
			commandBits[0][3] = false;
			commandBits[0][4] = false;
			commandBits[1][4] = true;
			CarData.areTurnLightsON = false;
			CarData.isTurnLightON = false;
			CarData.isPowerLightON = true;
			break;
		}	
		
		formatAndSend();
	}

private void formatAndSend(){
	String state;
	
	// Each byte becomes two upper-case hex digits after masking: 200 gives C8, and 256 gives 00.
	state = String.format("%02X", commandBytes[0] & 0xFF);
	state += String.format("%02X", commandBytes[1] & 0xFF);
	
	for(int i = 0; i < 2; i++){
		state += Parser.makeByte(commandBits[i]);
	}
	Log.d(LOG_COMMANDS, "formatted state:: " + state);
	// Only breaks_press calls clearCommandQueue before its state is sent.
	if(command.equals("breaks_press")) carConnectionWatcher.clearCommandQueue();
	carConnectionWatcher.sendCommand("relay", state);
}

//сброс состояния реле
private void clearRelayState() {
	for(int i = 0; i < 2; ++i){
		for(int j = 0; j < 8; ++j){
			commandBits[i][j] = false;
		}
	}
		commandBytes[0] = 0x00;
		commandBytes[1] = 0x00;
}

}
