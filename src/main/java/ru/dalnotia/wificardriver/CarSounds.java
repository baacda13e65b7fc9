/*
 * Sends sound commands to the car through carConnectionWatcher and sequences them on a handler.
 * play turns on the main power relay if needed, switches the car between repeating and one-shot
 * playback, and after sounds of known length queues engineNoLoad to follow. play and the two
 * Runnables share playingSoundName, forPlay and isSoundRepetable.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;

public class CarSounds {

	private static String LOG_SOUNDS = "log_sounds";
	/**
	 * Sound lengths in ms, used as the delay before engineNoLoad follows the sound.
	 */
	private static int HORN_SOUND_LENGTH = 3000;
	private static int BREAKS_SHORT_SOUND_LENGTH = 1000;
	private static int BREAKS_LONG_SOUND_LENGTH = 2000;
	private static int POWER_UP_SOUND_LENGTH = 4000;
	private static int ENGINE_START_SOUND_LENGTH = 10000;
	private static int POWER_RELAY_OFF_DELAY = 15000;
	/**
	 * Wait in ms before the playback-mode command is sent.
	 */
	private static int CHANGE_MODE_DELAY = 750;
	
	/**
	 * Last name passed to play; stop resets it to "".
	 */
	private String playingSoundName = "";
	/**
	 * Sound queued to play next; "" means nothing is queued.
	 */
	private String forPlay = "";
	private Handler handler;
	private CarControllerCommands carControllerCommands;
	private CarConnectionWatcher carConnectionWatcher;
	private boolean isSoundRepetable = false;
	
	protected CarSounds(CarControllerCommands ccc, CarConnectionWatcher ccw){
		
		carControllerCommands = ccc;
		carConnectionWatcher = ccw;
		handler = new Handler();
		
	}

	@Override
	protected void finalize() {
	
		stop();
		handler.removeCallbacks(runStartSoundAfter);
		handler.removeCallbacks(runChangeSoundMode);
		handler = null;
		carControllerCommands = null;
		carConnectionWatcher = null;
	    
	}

	//==============================================
	
	public void play(String soundName) {

		// The relay is switched on and reported before any sound command goes out.
		if (!CarData.isPowerRelayON){
			
			CarData.isPowerRelayON = true;
			carControllerCommands.newState("main_power_relay");
			
		}
		
		changeRepeatMode(soundName);
		// This runs before playingSoundName is updated, so the horn case checks the sound that was
		// playing before.
		checkNextSound(soundName);
		
		String command = "sound_" + soundName;
		
		// The horn command carries the chosen horn number; for example hornSound 2 gives
		// "sound_horn_2".
		if (command.equals("sound_horn")){
			
			command += "_" + Integer.toString(CarData.hornSound);
			
		} 
		
		carConnectionWatcher.sendCommand(command, "");
		
		playingSoundName = soundName;

	}

	private void changeRepeatMode(String soundName) {
		
		// Only these three sounds loop. The mode command is queued only when the mode changes, and
		// it reads isSoundRepetable when it runs, so two flips within 750 ms both send the latest
		// mode.
		if (soundName.equals("engineNoLoad") || soundName.equals("ALARM") || soundName.equals("RPM_max")){
			
			if (!isSoundRepetable){
				
				isSoundRepetable = true;
				handler.postDelayed(runChangeSoundMode, CHANGE_MODE_DELAY);
				
			}
			
		} else {
			
			if (isSoundRepetable){
				
				isSoundRepetable = false;
				handler.postDelayed(runChangeSoundMode, CHANGE_MODE_DELAY);
				
			} 
			
		}

	}

	// Schedules the idle engine sound to follow sounds of known length
	private void checkNextSound(String soundName) {
		
		switch (soundName) {
		
		  case "engineStart":
			  
			  forPlay = "engineNoLoad";
			  handler.postDelayed(runStartSoundAfter, ENGINE_START_SOUND_LENGTH);
			  
		  break;

		  case "engineStop":
			  
			  // An idle sound queued after engine start is cancelled so the engine stays silent.
			  if (forPlay.equals("engineNoLoad")) {
				  
				  forPlay = "";
				  handler.removeCallbacks(runStartSoundAfter);				  
				  
			  }
			  
		  break;

		  case "horn":
			  
			  // The horn resumes idle after 3000 ms only if the engine was idling when it sounded.
			  if (playingSoundName.equals("engineNoLoad")) {
			  
				  forPlay = "engineNoLoad";
				  handler.postDelayed(runStartSoundAfter, HORN_SOUND_LENGTH);
				  
			  }
		  
		  break;

		  case "breaks_short":
			  
			  forPlay = "engineNoLoad";
			  handler.postDelayed(runStartSoundAfter, BREAKS_SHORT_SOUND_LENGTH);
			  
		  break;

		  case "breaks_long":
			  
			  forPlay = "engineNoLoad";
			  handler.postDelayed(runStartSoundAfter, BREAKS_LONG_SOUND_LENGTH);
			  
		  break;

		  case "powerUp":
			  
			  forPlay = "engineNoLoad";
			  handler.postDelayed(runStartSoundAfter, POWER_UP_SOUND_LENGTH);
			  
		  break;

		  default:

		     break;
		}
		
	}
	
	private Runnable runStartSoundAfter = new Runnable() {
		   
		@Override
		public void run() {
			
			// Playing engineNoLoad through play also switches the car to repeat mode.
			play(forPlay);
			playingSoundName = forPlay;
			forPlay = "";
			
		}

	};
	
	private Runnable runChangeSoundMode = new Runnable() {
		   
		@Override
		public void run() {

			if (isSoundRepetable){
				
				carConnectionWatcher.sendCommand("sound_mode", "01");
				
			} else {

				carConnectionWatcher.sendCommand("sound_mode", "00");
				
			}
			
		}

	};
	
	public void stop(){
		
		carConnectionWatcher.sendCommand("sound_stop", "");
		// Clearing the name means a later horn does not queue the idle sound.
		playingSoundName = "";
		
	}

	public void setCarVolume(){
		
		String volume = String.valueOf(CarData.settings_carVolume);
		// Pads to two digits; for example 7 becomes "07", while 15 is sent as it is.
		if (volume.length() == 1){volume = "0"+volume;}
		
		carConnectionWatcher.sendCommand("sound_lvl", volume);
		// The car is put back into one-shot playback after the volume is set.
		carConnectionWatcher.sendCommand("sound_mode", "00");
		
	}
	
}
