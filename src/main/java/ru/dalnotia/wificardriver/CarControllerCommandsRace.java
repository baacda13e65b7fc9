/*
 * Builds the race-mode relay state from the joystick and light fields of DivisionCarApp. newState
 * copies direction, power, turn and light values into the same two bytes and two bit rows that
 * CarControllerCommands uses. formatCommand returns them as the string that
 * CarConnectionWatcherRace sends each tick.
 */
package ru.dalnotia.wificardriver;

import android.util.Log;

public class CarControllerCommandsRace {
	private boolean[][] commandBits = new boolean[2][8];
	private int[] commandBytes = new int[2];
	
	private static String LOG_COMMANDS_RACE = "log_commands_race";

protected CarControllerCommandsRace(){
	clearRelayState();
	// Row 1 bit 4 is set here and newState never writes it, so it stays on.
	commandBits[1][4] = true;
}

protected void finalize(){
	commandBits = null;
	commandBytes = null;
}

public void newState(){
	Log.d(LOG_COMMANDS_RACE, "newState::");
	
	// An unknown direction string leaves the previous drive bits in place. The same holds for the
	// turn switch below.
	switch(DivisionCarApp.jsk_runDirection){
	case "forward":
		commandBits[1][0] = true;
		commandBits[1][1] = false;
		break;
	case "back":
		commandBits[1][0] = false;
		commandBits[1][1] = true;
		break;
	case "stop":
		commandBits[1][0] = false;
		commandBits[1][1] = false;
		break;
	}
	
	commandBytes[1] = DivisionCarApp.jsk_enginePower;
	
	switch(DivisionCarApp.jsk_turnDirection){
	case "left":
		commandBits[1][2] = true;
		// Steering left clears both right-side bits, and the left signal follows isTurnSignalON.
		commandBits[0][3] = DivisionCarApp.isTurnSignalON;
		commandBits[1][3] = false;
		commandBits[0][4] = false;
		break;
	case "right":
		commandBits[1][3] = true;
		commandBits[0][4] = DivisionCarApp.isTurnSignalON;
		commandBits[1][2] = false;
		commandBits[0][3] = false;
		break;
	case "no_turn":
		commandBits[1][2] = false;
		commandBits[1][3] = false;
		commandBits[0][3] = false;
		commandBits[0][4] = false;
		break;	
	}	
	
	commandBytes[0] = DivisionCarApp.innerLight;
	commandBits[0][6] = DivisionCarApp.isBottomLightON;
	commandBits[1][6] = DivisionCarApp.isParkingLightON;
	
	commandBits[0][0] = DivisionCarApp.isPowerRelayON;
}

public String formatCommand(){
	// The string is the inner light as two hex digits, then the power as two, then each bit row
	// through Parser.makeByte. For example, light 0 and power 128 start the string with 0080.
	String state = String.format("%02X", commandBytes[0] & 0xFF);
	state += String.format("%02X", commandBytes[1] & 0xFF);
	
	for(int i = 0; i < 2; i++){
		state += Parser.makeByte(commandBits[i]);
	}
	Log.d(LOG_COMMANDS_RACE, "formatted state:: " + state);
	
	return state;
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
