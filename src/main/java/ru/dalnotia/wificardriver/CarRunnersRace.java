/*
 * Runs one repeating runner that flips DivisionCarApp.isTurnSignalON every 500 ms on the handler's
 * thread. Each public method finds the runner by name through findRunnerByName, and any name other
 * than "turning" gives null, so the method does nothing. StopRunner removes the callback and then
 * clears the flag through clearData. close removes the callback and drops the handler, so no
 * runner method may be called after it.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;
import android.util.Log;

public class CarRunnersRace {

	private static String LOG_RUNNERS_RACE = "log_runners_race";
	private static int TURN_INDICATOR_DELAY = 500;
	private Handler handler;
	
	protected CarRunnersRace(){
		
		Log.d(LOG_RUNNERS_RACE,"create::");
		// The Handler is bound to the Looper of the thread that constructs this object.
		handler = new Handler();
		
	}

	@Override
	protected void finalize() {
	
		Log.d(LOG_RUNNERS_RACE,"finalize::");
		
	}
	
	protected void close() {
		
		Log.d(LOG_RUNNERS_RACE,"close::");
		handler.removeCallbacks(turnIndicatorBlink);
		handler = null;
	    
	}

	//==============================================
	
	private Runnable turnIndicatorBlink = new Runnable() {
		   
		@Override
		public void run() {
			
			// The next flip is queued before this one happens.
			handler.postDelayed(this, TURN_INDICATOR_DELAY);
			DivisionCarApp.isTurnSignalON = !DivisionCarApp.isTurnSignalON;
			
		}

	};
	
	/**
	 * Returns null for any name without a case.
	 */
	private Runnable findRunnerByName(String runnerName) {
		
		Runnable r = null;
		
		switch(runnerName){
			
			case "turning":
				
				r = turnIndicatorBlink;
				
			break;

		}
		
		return r;
		
	}
	
	/**
	 * After a stop the signal reads as off rather than stuck in whichever phase it was last in.
	 */
	private void clearData(String dataName){

		switch(dataName){
		
			case "turning":
				
				DivisionCarApp.isTurnSignalON = false;
							
			break;

		}
		
	}
	
	//==============================================

	public void StartRunner (String runnerName) {

		Log.d(LOG_RUNNERS_RACE,"StartRunner:: "+runnerName);

		Runnable r = findRunnerByName(runnerName);

		if (r != null){
		
			handler.post(r);

		}
		
	}
	
	public void StartRunnerDelayed (String runnerName, int delay) {

		Log.d(LOG_RUNNERS_RACE,"StartRunnerDelayed:: "+runnerName);

		Runnable r = findRunnerByName(runnerName);

		if (r != null){
		
			// delay is in milliseconds before the first flip.
			handler.postDelayed(r, delay);

		}
		
	}
	
	//==============================================

	public void StopRunner (String runnerName) {

		Log.d(LOG_RUNNERS_RACE,"StopRunner:: "+runnerName);
		
		Runnable r = findRunnerByName(runnerName);

		if (r != null){
		
			handler.removeCallbacks(r);
			clearData(runnerName);

		}
		
	}
	
	//==============================================
	
	public void RestartRunner (String runnerName) {

		Log.d(LOG_RUNNERS_RACE,"RestartRunner:: "+runnerName);
		
		Runnable r = findRunnerByName(runnerName);

		if (r != null){
		
			// Removing before posting keeps a single queued runner and restarts the flip at once.
			handler.removeCallbacks(r);
			handler.post(r);

		}
		
	}
	
}
