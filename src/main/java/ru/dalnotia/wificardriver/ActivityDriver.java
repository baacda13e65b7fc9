/*
 * Runs a touch dashboard for a remote-controlled car, keeping all car state in static CarData
 * flags. Each button listener first updates those flags. It then sends a named state to
 * carControllerCommands and starts or stops keyed jobs on carRunner, carTask or carEngineModule,
 * with carSound and carAnimations giving feedback. onCreate binds views, sensors and the SoundPool
 * once. onStart rebuilds the helper objects in createEngine, reads settings and redraws from
 * CarData, and onStop saves mileage and finalizes them. Between onResume and onPause a 50 ms timer
 * turns phone tilt into turn signals; gear is an index 0..5 shown as 3, 2, 1, N, R, P.
 */
package ru.dalnotia.wificardriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Основной класс программы.
 */
public class ActivityDriver extends Activity implements ViewSwitcher.ViewFactory{
	
	/* Константы */
	private static int TURN_RELAY_OFF_DELAY = 15000;		//отключение поворотов
	private static int BREAKS_STOP_DELAY = 500;				//время торможения (при полной выжатой педали)
	private static int MAX_POWER_LENGTH = 500;				//время включения режима максимальной мощности
	private static int FAR_LIGHT_ON_DELAY = 1000;			//время включения дальнего света
	private static String LOG_INTERFACE = "log_interface";	//тэг в логах
	/**
	 * Handler delay in milliseconds: a brightness sweep from 0 to the 255 clamp takes 26 steps of
	 * 10, about 3.1 seconds.
	 */
	private static int INNER_LIGHT_STEP_DELAY = 120;		//интервал между шагами изменения яркости
															//салонного освещения (0 - 255 - 0 ...)
	private static int INNER_LIGHT_DELAY = 1000;	// Время удержания кнопки освещения салона нажатой перед
													//переходом в режим регулировки яркости.
															
	/* Инициализация */
	private final ActivityDriver drvActivity = this;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();				//обработчик планирования
	/**
	 * Holds "no_turn", "left" or "right" and is compared with equals; defineTurnData keeps it and
	 * CarData.turnDirection in step.
	 */
	private String turnSwitchPosition = "no_turn";			//начальная позиция переключателя вспышек поворота
	/**
	 * Base margins of the turn lever; defineTurnData adds the step offsets to them, and nothing
	 * here changes them, so the centre position is always (0, 0).
	 */
	private int turnSwitchX = 0;
	private int turnSwitchY = 0;
	private int turnSwitchDx = 18;							//шаг движения рычага переключателя вспышек поворота
	private int turnSwitchDy = 8;							//по осям x и y и вращения рычага (по умолчанию).
	private int turnSwitchDAngle = 10;								
	/**
	 * Stream id of the looping turn-click sound, or -1 when none plays; emergency and turn signals
	 * share it so the loop starts once and stops only when neither still needs it.
	 */
	private int ssIDturn = -1;
	
	/* Идентификаторы изображений 'Переключатель поворотов' */
	private Integer[] turnLightIDs = {			
			R.drawable.turn_frame,
			R.drawable.turn_left,
			R.drawable.turn_right
			};
	
	/* Идентификаторы изображений 'Аварийная сигнализация' */
	private Integer[] emergecyIDs = {
			R.drawable.btn_emergency_off,
			R.drawable.btn_emergency_on
			};
	
	/* Идентификаторы кнопок 'Запуск двигателя' и 'Остановка двигателя' */
	private Integer[] startStopImageIDs = {
			R.drawable.btn_start_engine,
			R.drawable.btn_stop_engine
			};

	/* Идентификаторы кнопок дальнего / ближнего света */
	private Integer[] lightFarIDs = {
			R.drawable.btn_light_prox,
			R.drawable.btn_light_far
			};
	/* Идентификаторы кнопок замка / брелока сигнализации */
	private Integer[] lockImageIDs = {
			R.drawable.btn_lock_on,
			R.drawable.btn_lock_off
			};
	/* Идентификаторы кнопок подсветки багажника */
	private Integer[] bottomLightIDs = {
			R.drawable.btn_bottom_light_off,
			R.drawable.btn_bottom_light_on
			};
	/* Идентификаторы кнопок освещения панели приборов */
	private Integer[] engineLightIDs = {
			R.drawable.btn_engine_light_off,
			R.drawable.btn_engine_light_on
			};
	/* Идентификаторы кнопок салонного освещения */
	private Integer[] innerLightIDs = {
			R.drawable.btn_inner_light_off,
			R.drawable.btn_inner_light_on
			};
	
	/* Управляющие объекты */
	private CarAnimations carAnimations;
	/**
	 * These helpers, with carAnimations, are made in createEngine on every onStart and finalized
	 * in onStop, so listeners may use them only between those two calls.
	 */
	private CarConnectionWatcher carConnectionWatcher;
	private CarControllerCommands carControllerCommands;
	private CarEngineModule carEngineModule;
	private CarRunners carRunner;
	private CarSounds carSound;
	private CarTasks carTask;
	/**
	 * A cancelled Timer cannot schedule again, so onResume makes a new one each time and onPause
	 * cancels it.
	 */
	private Timer timer;
	
	EditText et;
		
	/* Объекты из основной активити */
	private ImageView iv_toMenu;		//изображение кнопки 'назад в главное меню'
	
	private ImageSwitcher is_startEngine;	//кнопка запуска двигателя
	private ImageSwitcher is_lock;			//замок / брелок центрального замка / сигнализация 
	private ImageSwitcher is_engineLight;		//включение / выключение подсветки панели приборов
	
	private ImageSwitcher is_emergency;		//аварийная сигнализация
	private ImageSwitcher is_light;			//дальний / ближний свет
	private ImageView iv_horn;			//звуковой сигнал
	private ImageView iv_breaks;			//тормоз
	private ImageView iv_gas;			//газ
	private ImageView iv_turnSwitch;    	//переключатель сигналов поворота
	private ImageSwitcher is_bottomLight;	//освещение багажного отсека 
	private ImageSwitcher is_innerLight;	//освещение салона
	private ImageView iv_powerUp;		//кнопка тюнинга
	private ImageView iv_arrowRPM;		//стрелка тахометра
	private ImageView iv_arrowSpeed;	//стрелка спидометра
	private ImageView iv_arrowPower;	//стрелка измерителя мощности
	
	private ImageSwitcher is_turnLeft;	//левая вспышка поворота 
	private ImageSwitcher is_turnRight;	//правая вспышка поворота
	
	private ImageView iv_lightProx;		//лампы на приборной панели:
	private ImageView iv_lightFar;		//дальний свет
	private ImageView iv_battery;		//недопустимое напряжение
	private ImageView iv_oil;			//напряжение на датчике давления масла
	
	private TextView tv_gear;			//надпись 'передача'
	private TextView tv_connect;		//надпись 'соединено'
	private TextView tv_mileage;		//одометр
	private TextView tv_info;			//строка информации
	private TextView tv_battery;		//напряжение на энергонакопителе (аккумуляторе)
	private TextView tv_alarm;			//надпись 'сигнализация включена'
	private TextView tv_engineU;		//напряжение на моторе
	private TextView tv_dynamics;		//динамика изменения напряжения
	private TextView tv_enginePowerSet;	//выставленная мощность мотора
	
	private ImageView iv_panel;			//фоновое изображение панели приборов
	private ImageView iv_speedometer;	//шкала спидометра
	private ImageView iv_tahometer;		//шкала тахометра
	private ImageView iv_powermeter;	//шкала измерителя мощности
	private ImageView iv_gear;			//рычаг переключения передач
	/**
	 * Index is the gear number in CarData.gear: 0 is "3", 1 is "2", 2 is "1", 3 is N, 4 is R and 5
	 * is P.
	 */
	private TextView gearLabels[];		//метки переключения передач
	
	private ViewGroup rootLayout;		//корневой контейнер
	
	/* Объекты класса для отслеживания поворотов (единичные) */
	private Sensor sensorAcceleration;
	private Sensor sensorMagnet;
	private SensorManager sensorManager; 
	
	/* Интерфейс для работы со звуком */
	private SoundPool soundPool;
	
	/* Переменные программы */
	private int siTurnSound;
	private int siChargeBatteryNow;
	private int siToParking;
	private int siGearShift;
	/**
	 * Odometer count: loaded from pilot preferences in readSettings, raised by runMileage while
	 * driving, written back in onStop.
	 */
	private int sm_mileage = 0;
	private int ts_x_corr;		/* смещение точки касания относительно рычага переключателя поворотов */
	private int ts_x_from;		/* начальное положение рычага переключателя поворотов */
	
	/* Другие переменные */
	private boolean ignoreAccelerometer = false;
	
	/* Действия при нажатии кнопки 'Назад в меню' */
	private View.OnClickListener onBackClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The current screen is finished before the menu starts, so back navigation does not
			// return to this one.
			ActivityDriver.this.finish();
			Intent intent = new Intent();
			intent.setClass(drvActivity, ActivityMainMenu.class);
			startActivity(intent);
			
		}
	};
	
	/* Нажатие кнопки 'ЗАМОК' */
	private View.OnClickListener onAlarmClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// A press first silences a running alarm, as runStopAlarm does, and restores emergency
			// flashing that the alarm had stopped.
			if(CarData.isAlarmRunning){
				CarData.isAlarmRunning = false;
				carRunner.StopRunner("alarm_blink");
				carSound.stop();
				if(CarData.isEmergencyRunning){
					carRunner.StartRunner("emergency", 0);
				}
			}
			// Locking toggles only with the engine off; with the engine running a press can only
			// silence the alarm.
			if(!CarData.isEngineRunning){
				if(!CarData.isLocked){
					is_lock.setImageResource(lockImageIDs[0]);
					CarData.isLocked = true;
					carSound.play("alarm_ON");
					tv_alarm.setVisibility(View.VISIBLE);
					// The lock blink runs only when emergency flashing is off; onEmegrencyClick
					// starts it again when emergency is switched off while locked.
					if(!CarData.isEmergencyRunning){
						carRunner.StartRunner("alarm_light_blink", 0);
					}
					// While locked, most controls are disabled, but this button and the start
					// button stay live so a start press can trigger the alarm.
					buttonsAlarmState(true);
				}else{
					is_lock.setImageResource(lockImageIDs[1]);
					CarData.isLocked = false;
					carSound.play("alarm_OFF");
					tv_alarm.setVisibility(View.INVISIBLE);
					carRunner.StopRunner("alarm_light_blink");
					buttonsAlarmState(false);
				}
			}
		}
	};
	
	/* Отключение звуковой сигнализации */
	private Runnable runStopAlarm = new Runnable() {
		
		@Override
		public void run() {
			// Posted for alarmLength seconds after the alarm starts; if the lock button already
			// stopped it, the flag is false and the run does nothing.
			if(CarData.isAlarmRunning){
				CarData.isAlarmRunning = false;
				carRunner.StopRunner("alarm_blink");
				carSound.stop();
				if(CarData.isEmergencyRunning){
					carRunner.StartRunner("emergency", 0);
				}
			}
		}
	};
	
	/* Нажатие кнопки 'ЗАПУСК / СТОП ДВИГАТЕЛЯ' */
	private View.OnClickListener onStartStopClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Three cases: locked sets off the alarm, engine off tries to start it, engine running
			// stops it.
			if(CarData.isLocked){
				// The guard keeps repeated presses from restarting the alarm sound or posting more
				// stop callbacks.
				if(!CarData.isAlarmRunning){
					CarData.isAlarmRunning = true;
					carRunner.StopRunner("alarm_light_blink");
					if(CarData.isEmergencyRunning){
						carRunner.StopRunner("emergency");
					}
					carRunner.StartRunner("alarm_blink", 0);
					carSound.play("ALARM");
					// alarmLength is in seconds (readSettings defaults it to 15), so 15 becomes a
					// 15000 ms delay.
					handler.postDelayed(runStopAlarm,CarData.alarmLength*1000);
				}
			}else if(!CarData.isEngineRunning){
				// The engine starts only in gear 5 (P); in any other gear a warning plays and the
				// parking blink restarts, and onGearChange stops it once P is chosen.
				if(CarData.gear != 5){
					soundPool.play(siToParking, 1, 1, 0, 0, 1);
					carRunner.RestartRunner("set_parking_blink", 0);
				}else{
					is_startEngine.setImageResource(startStopImageIDs[1]);
					CarData.isEngineRunning = true;
					carAnimations.StartAnimation("start_stop_engine", getApplicationContext(), 0);
					carSound.play("engineStart");
					carAnimations.StartAnimation("rpm_arrow_oscillate_no_load_start", getApplicationContext(), 0);
				}
			}else{
				is_startEngine.setImageResource(startStopImageIDs[0]);
				CarData.isEngineRunning = false;
				carAnimations.StartAnimation("start_stop_engine", getApplicationContext(), 0);
				carSound.play("engineStop");
				carAnimations.StartAnimation("rpm_arrow_oscillate_no_load_stop", getApplicationContext(), 0);
			}
		}
	};
	
	/* Нажатие кнопки 'АВАРИЙНАЯ СИГНАЛИЗАЦИЯ' */
	private View.OnClickListener onEmegrencyClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			// The looping click starts only if the turn signal is not already playing it.
			if(!CarData.isEmergencyRunning){
				is_emergency.setImageResource(emergecyIDs[1]);
				CarData.isEmergencyRunning = true;
				carRunner.StartRunner("emergency", 0);
				carRunner.StopRunner("alarm_light_blink");
				if(ssIDturn == -1 ){
					ssIDturn = soundPool.play(siTurnSound, 1, 1, 0, -1, 1);
				}
			}else{
				is_emergency.setImageResource(emergecyIDs[0]);
				CarData.isEmergencyRunning = false;
				// The click keeps looping if the lever still sits in a turn position.
				if(turnSwitchPosition.equals("no_turn")){
					soundPool.stop(ssIDturn);
					ssIDturn = -1;
				}
				carRunner.StopRunner("emergency");
				// Brings back the lock blink that was stopped when emergency was switched on.
				if(CarData.isLocked){
					carRunner.StartRunner("alarm_light_blink", 0);
				}
			}
		}
	};
	
	/* Нажатие кнопки 'ДАЛЬНИЙ/БЛИЖНИЙ СВЕТ' */
	private View.OnTouchListener onLightTouch = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// A press shows far light at once and schedules "far_light_ON"; if isUserLightFarON is
			// still false at release, the task is cancelled and the lights go back, so a short tap
			// only flashes far light.
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				if(!CarData.isUserLightFarON){
					is_light.setImageResource(lightFarIDs[1]);
					iv_lightProx.setVisibility(View.INVISIBLE);
					iv_lightFar.setVisibility(View.VISIBLE);
					CarData.isCarLightFarON = true;
					
					carTask.ResetTask("far_light_ON",FAR_LIGHT_ON_DELAY); // Включение дальнего света после задержки
					carControllerCommands.newState("far_light");
					
				}else{
					CarData.isUserLightFarON = false;
					CarData.isCarLightFarON = false;
					carControllerCommands.newState("far_light");
				}
			}else if (event.getAction() == MotionEvent.ACTION_UP){
				if(!CarData.isUserLightFarON){
			 		carTask.RemoveTask("far_light_ON");
					is_light.setImageResource(lightFarIDs[0]);
					
					// The near-light lamp is shown only with the engine running.
					if(CarData.isEngineRunning){
						iv_lightProx.setVisibility(View.VISIBLE);
					}
					iv_lightFar.setVisibility(View.INVISIBLE);
					CarData.isCarLightFarON = false;
					carControllerCommands.newState("far_light");
					
				}
			}
			// Returning true takes the whole gesture, so ACTION_UP reaches this listener after
			// ACTION_DOWN.
			return true;
		}
	};
	
	/**
	 * Adds one to the odometer and posts itself again every 10 ms; onRun starts it and releasing
	 * the gas removes it.
	 */
	private Runnable runMileage = new Runnable() {

		@Override
		public void run() {
			sm_mileage++;
			tv_mileage.setText(formatMileage());
			handler.postDelayed(this, 10);
		}
	};
	
	/* Нажатие кнопки 'ГАЗ' */
	private View.OnTouchListener onGasTouch = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// With the engine off, gas touches are ignored but still consumed.
			if(CarData.isEngineRunning){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					CarData.isGasPressed = true;
					// A new press ends the ramp-down of the last release, as the brake does.
					carEngineModule.RemoveTask("engine_power_down");
					
					// Gears 0 to 2 drive forward, with the power ramp starting after 1000, 1000 or
					// 875 ms; N (3) and P (5) only rev with no load, and R (4) drives back.
					switch(CarData.gear){
						case 0:
							onRun("run_forward", CarData.gear);
							carEngineModule.ResetTask("engine_power_up", 1000);
							break;
						case 1:
							onRun("run_forward", CarData.gear);
							carEngineModule.ResetTask("engine_power_up", 1000);
							break;
						case 2:
							onRun("run_forward", CarData.gear);
							carEngineModule.ResetTask("engine_power_up", 875);
							break;
						case 3:
							onRunNoLoad();
							carSound.play("speed_up"); 
							carAnimations.StartAnimation("rpm_arrow_rotate", getApplicationContext(), 98);/*98 - признак нейтральной передачи*/
							break;
						case 4:
							// Reverse passes arrow number 2, so its gauge animation is the same as
							// first gear.
							onRun("run_back", 2);
							carSound.play("reverse");
							carEngineModule.ResetTask("engine_power_up", 875);
							break;
						case 5:
							onRunNoLoad();
							carSound.play("speed_up");
							carAnimations.StartAnimation("rpm_arrow_rotate", getApplicationContext(), 98);
							break;
					}
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					// On release, "get_voltage" restarts with a 3000 delay, the up ramp is removed
					// and the down ramp starts at once.
					CarData.isGasPressed = false;
					carRunner.RestartRunner("get_voltage", 3000);
					CarData.isFeedBackPowerReg = false;
					carEngineModule.RemoveTask("engine_power_up");
					// Step for "engine_power_down", a fifth of the current power by integer
					// division: 60 gives 12, and below 5 it gives 0.
					CarData.powerDownStep = CarData.enginePower/5;
					carEngineModule.ResetTask("engine_power_down", 0);
					carSound.play("engineNoLoad");
					// 99 marks the release animation for all three arrows, apart from 98 for
					// revving in N or P and the gear numbers used while driving.
					carAnimations.StartAnimation("speedo_arrow_rotate", getApplicationContext(), 99);
					carAnimations.StartAnimation("rpm_arrow_rotate", getApplicationContext(), 99);
					carAnimations.StartAnimation("power_arrow_rotate", getApplicationContext(), 99);
					handler.removeCallbacks(runMileage);
				}
			}
			return true;
		}
	};
	
	/* Нажатие кнопки 'ТОРМОЗ' */
	private View.OnTouchListener onBreaksTouch = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN){
				
				// Pressing lights the brake lamps unless a braking run is active or the car is in
				// P, where onGearChange already keeps them on.
				if(!CarData.areBreaksApplied && CarData.gear != 5){
					CarData.areBreaksLightsON = true;
					carControllerCommands.newState("breaks_lights");
				}
				
				if(CarData.isEngineRunning){
					// Braking counts only above a power threshold, 10 normally or 60 with feedback
					// regulation. Effort is the setting plus power, capped at 255: 150 + 60 gives
					// 210, and 255 + 60 is capped to 255.
					if((!CarData.isFeedBackPowerReg && CarData.enginePower > 10) || (CarData.isFeedBackPowerReg && CarData.enginePowerFBR > 60)){
						if(CarData.isFeedBackPowerReg){
							CarData.breaksEffort = CarData.settings_breaksEffort + CarData.enginePowerFBR;
						}else{
							CarData.breaksEffort = CarData.settings_breaksEffort + CarData.enginePower;
						}
						if(CarData.breaksEffort > 0xFF){
							CarData.breaksEffort = 0xFF;
						}
						// мощность до торможения, по ней выбирается звук тормозов
						int powerBeforeBreaks = CarData.enginePower;
						// Both ramp tasks are removed before power is set to zero, so neither can
						// raise it again during braking; the power before braking was saved just
						// above to pick the sound.
						carEngineModule.RemoveTask("engine_power_up");
						carEngineModule.RemoveTask("engine_power_down");
						CarData.enginePower = 0;
						CarData.enginePowerFBR = 0;
						CarData.areBreaksApplied = true;
						CarData.areBreaksLightsON = true;
						CarData.isWheelsLightOn = true;
						carControllerCommands.newState("breaks_press");
						// "breaks_stop" ends the braking run after BREAKS_STOP_DELAY.
						carTask.ResetTask("breaks_stop", BREAKS_STOP_DELAY);
						
						// Above 90 power without feedback regulation the long sound plays and the
						// lamps stay on 4000 instead of 2000.
						if(!CarData.isFeedBackPowerReg && powerBeforeBreaks > 90){
							carSound.play("breaks_long");
							carTask.ResetTask("breaks_lights_OFF", 4000);
						}else{
							carSound.play("breaks_short");
							carTask.ResetTask("breaks_lights_OFF", 2000);
						}
					}
				}
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Release turns the lamps off only outside a braking run and outside P, where the
				// scheduled tasks or onGearChange own them.
				if(!CarData.areBreaksApplied && CarData.gear != 5){
					CarData.areBreaksLightsON = false;
					carControllerCommands.newState("breaks_lights");
				}
			}
			return true;
		}
	};
	
	/* Нажатие на метки PRND */
	private View.OnClickListener gearLabelClick = new View.OnClickListener() {
		
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			soundPool.play(siGearShift, 1, 1, 0, 0, 1);
			// If the clicked view matches no label, the gear becomes 5 (P).
			int newGear = 5;
			int gearID = v.getId();
			
			// Finds the index of the clicked label; that index is the new gear number.
			for(int i = 0; i < 6; i++){
				if(gearLabels[i].getId() == gearID){
					newGear = i;
				}
			}
			
			// setBackground exists from API 16; older devices use setBackgroundDrawable. The old
			// gear label gets the frame and the chosen one loses it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				gearLabels[CarData.gear].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gear_element_bg));
		        gearLabels[newGear].setBackgroundDrawable(null);
		    } else {
		    	gearLabels[CarData.gear].setBackground(getResources().getDrawable(R.drawable.shape_gear_element_bg));
		    	gearLabels[newGear].setBackground(null);
		    }
			// Setting a background can change a view's padding, so the old label's padding is set
			// again.
			gearLabels[CarData.gear].setPadding(10, 5, 10, 5);
			
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) gearLabels[newGear].getLayoutParams();
			int labelWidth = lParams.width;
			int labelMargin = lParams.leftMargin;

			
			lParams = (RelativeLayout.LayoutParams) iv_gear.getLayoutParams();
			int leverWidth = lParams.width;
			
			// Centres the lever over the label: label width 60, lever 40 and label margin 100 give
			// 10 + 100 = 110. This needs fixed widths in the layout params.
			lParams.leftMargin = (labelWidth - leverWidth) / 2+labelMargin;
			iv_gear.setLayoutParams(lParams);
			
			rootLayout.invalidate();
			
			// The gear is stored before onGearChange, which reads CarData.gear.
			CarData.gear = newGear;
			onGearChange();
		}
	};
	
	/* Нажатие кнопки 'ПОДСВЕТКА БАГАЖНИКА' */
	private View.OnClickListener onBottomLightClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Each toggle sets the flag before newState so the command sends the new value.
			if(!CarData.isBottomLightON){
				is_bottomLight.setImageResource(bottomLightIDs[1]);
				CarData.isBottomLightON = true;
				carControllerCommands.newState("bottom_light");
			}else{
				is_bottomLight.setImageResource(bottomLightIDs[0]);
				CarData.isBottomLightON = false;
				carControllerCommands.newState("bottom_light");
			}
		}
	};

	/* Нажатие кнопки 'САЛОННОЕ ОСВЕЩЕНИЕ' */
	private boolean innerLightPressed = false;	// кнопка нажата
	private boolean innerLightUp = true;		// увеличиваем значение яркости
	private boolean innerLightReg = false;		// кнопка освещения салона удерживалась дольше заданного интервала
												// (настраиваем яркость)
	
	private View.OnTouchListener onInnerLightTouch = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				innerLightPressed = true;
				// runInnerLight runs only if the finger stays down for INNER_LIGHT_DELAY; an
				// earlier release removes it.
				handler.postDelayed(runInnerLight, INNER_LIGHT_DELAY);
			}else if (event.getAction() == MotionEvent.ACTION_UP){
				innerLightPressed = false;
				handler.removeCallbacks(runInnerLight);
				// A tap switches between full 255 and 0.
				if(!innerLightReg){
					if(!CarData.isInnerLightON){
						is_innerLight.setImageResource(innerLightIDs[1]);
						CarData.innerLight = 255;
						CarData.isInnerLightON = true;
					}else{
						is_innerLight.setImageResource(innerLightIDs[0]);
						CarData.innerLight = 0;
						CarData.isInnerLightON = false;
					}
					carControllerCommands.newState("inner_lights");
				}else{
					// After a sweep the lamp is marked on if the brightness it stopped at is not
					// 0.
					if(CarData.innerLight != 0 && !CarData.isInnerLightON){
						is_innerLight.setImageResource(innerLightIDs[1]);
						CarData.isInnerLightON = true;
					}
				}
				// Cleared so the next press starts as a tap.
				innerLightReg = false;
			}
			return true;
		}
	};
	
	private Runnable runInnerLight = new Runnable() {
		
		@Override
		public void run() {
			// Stops by itself once the finger is up, even if removeCallbacks missed a queued run.
			if(innerLightPressed){
				innerLightReg = true;
				// Triangle wave in steps of 10 with clamping: 250 goes to 260, is clamped to 255
				// and turns down, then 245, 235 and on.
				if(innerLightUp){
					CarData.innerLight += 10;
					if(CarData.innerLight > 255){
						CarData.innerLight = 255;
						innerLightUp = false;
					}
				}else{
					CarData.innerLight -= 10;
					if(CarData.innerLight < 0){
						CarData.innerLight = 0;
						innerLightUp = true;
					}
				}
				carControllerCommands.newState("inner_lights");
				handler.postDelayed(this, INNER_LIGHT_STEP_DELAY);
			}
		}
	};
	
	/* Нажатие кнопки 'ПОДСВЕТКА СПИДОМЕТРА' */
	private View.OnClickListener onEngineLightClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Same toggle pattern as the luggage light, on the "engine_light" state.
			if(!CarData.isEngineLightON){
				is_engineLight.setImageResource(engineLightIDs[1]);
				CarData.isEngineLightON = true;
				carControllerCommands.newState("engine_light");
			}else{
				is_engineLight.setImageResource(engineLightIDs[0]);
				CarData.isEngineLightON = false;
				carControllerCommands.newState("engine_light");
			}
		}
	};
	
	/* Нажатие кнопки 'ЗВУКОВОЙ СИГНАЛ' */
	private View.OnClickListener onHornClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			carSound.play("horn");
		}
	};
	
	/* Нажатие кнопки 'POWER UP' */
	private View.OnClickListener onPowerUpClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(CarData.isEngineRunning){
					// The max-power command needs a running engine in a driving gear (not N=3 or
					// P=5) and is switched off after MAX_POWER_LENGTH; the sound plays in any
					// gear.
					if(CarData.gear != 3 && CarData.gear != 5){
						carControllerCommands.newState("max_power_ON");
						carTask.ResetTask("max_power_OFF", MAX_POWER_LENGTH);
					}
					carSound.play("powerUp");
				}
			}};
	
	/* Нажатие кнопки 'ПЕРЕКЛЮЧАТЕЛЬ ПОВОРОТОВ' */	
	private View.OnTouchListener onTurnSwitchTouch = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Raw screen X, so the lever moving does not shift the reference point.
			int X = (int)event.getRawX();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
					// ts_x_from + ts_x_corr equals the raw X at touch-down, so release compares
					// the end X with the start X: down at 300 and up at 340 means "right".
					ts_x_corr = X - lParams.leftMargin;
					ts_x_from = lParams.leftMargin;
					
					
					break;
					
				case MotionEvent.ACTION_UP:
					String moveDirection = "no_turn";
					if(X > ts_x_from + ts_x_corr){
						moveDirection = "right";
					}else if (X < ts_x_from + ts_x_corr){
						moveDirection = "left";
					}
					
					// From the centre the lever goes the swiped way; from a side, any other
					// result, even a swipe to the far side, returns it to "no_turn" first. A swipe
					// the same way does nothing.
					if(!turnSwitchPosition.equals(moveDirection)){
						if(turnSwitchPosition.equals("no_turn")){
							defineTurnData(moveDirection);
						}else if(!turnSwitchPosition.equals(moveDirection)){
							defineTurnData("no_turn");
						}
					}
					
					break;
				default:
					break;
			}
			return true;
		}
	};
	
	/* Отслеживание поворотов через события датчиков ОС */
	private float[] valuesAccelerator = new float[3];
	private float[] valuesMagnet = new float[3];
	
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch(event.sensor.getType()){
			case Sensor.TYPE_ACCELEROMETER:
				// Values are copied because the system may reuse the event's array after the
				// callback returns.
				for(int i = 0; i < 3; i++){
					valuesAccelerator[i] = event.values[i];
				}
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				for(int i = 0; i < 3; i++){
					valuesMagnet[i] = event.values[i];
				}
				break;
			default:
				break;
			}
			
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	/**
	 * Azimuth, pitch and roll in degrees after getActualDeviceOrientation; checkTurn reads index
	 * 2.
	 */
	private float[] resultRotation = new float[3];
	
	/* Нажатие кнопки 'ПОВОРОТ' */
	private View.OnTouchListener onTurnLightTouch = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While a turn button is held, the timer's tilt check is ignored so it cannot undo the
			// manual signal.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				ignoreAccelerometer = true;
				if(v.getId() == R.id.isLeftTurn){
					makeTurn("left");
				}else if(v.getId() == R.id.isRightTurn){
					makeTurn("right");
				}
				
			}else if (event.getAction() == MotionEvent.ACTION_UP){
				// Release always cancels, whichever button was held.
				makeTurn("no_turn");
				ignoreAccelerometer = false;
			}
			return true;
		}
	};

	private View.OnClickListener lowBatteryOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Put on the start button by buttonsSetDisabled, so a press only plays the
			// charge-battery prompt.
			soundPool.play(siChargeBatteryNow, 1, 1, 0, 0, 1);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All the view lookups below depend on ids in this layout.
		setContentView(R.layout.activity_driver_bugatti);
	
		iv_toMenu = (ImageView) findViewById(R.id.ivBack);
		iv_toMenu.setOnClickListener(onBackClick);
		
		is_startEngine = (ImageSwitcher) findViewById(R.id.isStartStopEngine);
		is_startEngine.setOnClickListener(onStartStopClick);
		// An ImageSwitcher needs its factory to create child views before setImageResource can
		// show an image.
		is_startEngine.setFactory(this);
		is_startEngine.setImageResource(startStopImageIDs[0]);
		
		is_lock = (ImageSwitcher) findViewById(R.id.isLock);
		is_lock.setOnClickListener(onAlarmClick);
		is_lock.setFactory(this);
		is_lock.setImageResource(lockImageIDs[0]);
		
		is_emergency = (ImageSwitcher) findViewById(R.id.isEmergency);
		is_emergency.setOnClickListener(onEmegrencyClick);
		is_emergency.setFactory(this);
		is_emergency.setImageResource(emergecyIDs[0]);
		
		is_light = (ImageSwitcher) findViewById(R.id.isLight);
		is_light.setOnTouchListener(onLightTouch);
		is_light.setFactory(this);
		is_light.setImageResource(lightFarIDs[0]);

		iv_horn = (ImageView) findViewById(R.id.ivHorn);
		iv_horn.setOnClickListener(onHornClick);

		iv_breaks = (ImageView) findViewById(R.id.ivBreaks);
		iv_breaks.setOnTouchListener(onBreaksTouch);

		iv_gas = (ImageView) findViewById(R.id.ivGas);
		iv_gas.setOnTouchListener(onGasTouch);

		iv_turnSwitch = (ImageView) findViewById(R.id.ivTurnSwitch);
		iv_turnSwitch.setOnTouchListener(onTurnSwitchTouch);

		is_bottomLight = (ImageSwitcher) findViewById(R.id.isBottomLight);
		is_bottomLight.setOnClickListener(onBottomLightClick);
		is_bottomLight.setFactory(this);
		is_bottomLight.setImageResource(bottomLightIDs[0]);

		is_engineLight = (ImageSwitcher) findViewById(R.id.isEngineLight);
		is_engineLight.setOnClickListener(onEngineLightClick);
		is_engineLight.setFactory(this);
		is_engineLight.setImageResource(engineLightIDs[0]);

		is_innerLight = (ImageSwitcher) findViewById(R.id.isInnerLight);
		is_innerLight.setOnTouchListener(onInnerLightTouch);
		is_innerLight.setFactory(this);
		is_innerLight.setImageResource(innerLightIDs[0]);
		
		iv_powerUp = (ImageView) findViewById(R.id.ivPowerUp);
		iv_powerUp.setOnClickListener(onPowerUpClick);
		
		iv_arrowSpeed = (ImageView) findViewById(R.id.ivArrowSpeed);
		iv_arrowRPM = (ImageView) findViewById(R.id.ivArrowRPM);
		iv_arrowPower = (ImageView) findViewById(R.id.ivArrowPower);

		is_turnLeft = (ImageSwitcher) findViewById(R.id.isLeftTurn);
		is_turnLeft.setFactory(this);
		is_turnLeft.setImageResource(turnLightIDs[0]);
		is_turnLeft.setOnTouchListener(onTurnLightTouch);
		is_turnRight = (ImageSwitcher) findViewById(R.id.isRightTurn);
		is_turnRight.setFactory(this);
		is_turnRight.setImageResource(turnLightIDs[0]);
		is_turnRight.setOnTouchListener(onTurnLightTouch);
		
		iv_lightProx = (ImageView) findViewById(R.id.ivLightProx);
		iv_lightFar = (ImageView) findViewById(R.id.ivLightFar);
		iv_battery = (ImageView) findViewById(R.id.ivBattery);
		iv_oil = (ImageView) findViewById(R.id.ivOil);
		
		tv_gear = (TextView) findViewById(R.id.tvGear);
		tv_connect = (TextView) findViewById(R.id.tvConnect);
		tv_mileage = (TextView) findViewById(R.id.tvMileAge);
		tv_info = (TextView) findViewById(R.id.tvInfo);
		tv_battery = (TextView) findViewById(R.id.tvBattery);
		tv_alarm = (TextView) findViewById(R.id.tvAlarm);
		tv_engineU = (TextView) findViewById(R.id.tvEngineVoltage);
		tv_dynamics = (TextView) findViewById(R.id.tvDriverDynamics);
		tv_enginePowerSet = (TextView) findViewById(R.id.tvEPSent);

		iv_panel = (ImageView) findViewById(R.id.ivBackground);
		iv_speedometer = (ImageView) findViewById(R.id.ivSpeedo);
		iv_tahometer = (ImageView) findViewById(R.id.ivTachometer);
		iv_powermeter = (ImageView) findViewById(R.id.ivPowermeter);
		
		iv_gear = (ImageView) findViewById(R.id.ivGear);
		// Label ids are bound in reverse, so index 0 is the "3" label and index 5 is P.
		gearLabels = new TextView[6];
		gearLabels[0] = (TextView) findViewById(R.id.tvGearLabel3);
		gearLabels[1] = (TextView) findViewById(R.id.tvGearLabel2);
		gearLabels[2] = (TextView) findViewById(R.id.tvGearLabel1);
		gearLabels[3] = (TextView) findViewById(R.id.tvGearLabelN);
		gearLabels[4] = (TextView) findViewById(R.id.tvGearLabelR);
		gearLabels[5] = (TextView) findViewById(R.id.tvGearLabelP);
		
		for(int i = 0; i<6; i++){
			gearLabels[i].setOnClickListener(gearLabelClick);
		}

		rootLayout = (ViewGroup) findViewById(R.id.rlRoot);
		
		// Create an single SensorManager to access sensors
	    sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    
	    // Register sensors
	    sensorAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    sensorMagnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

	    // The same registration is done again in onResume, and onPause removes it.
	    sensorManager.registerListener(
	    		sensorEventListener, 
	    		sensorAcceleration, 
	    		SensorManager.SENSOR_DELAY_GAME);
	    
	    sensorManager.registerListener(
	    		sensorEventListener, 
	    		sensorMagnet, 
	    		SensorManager.SENSOR_DELAY_GAME);
	    
	    // Создание SoundPool и загрузка необходимых звуков
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// load returns the sound ids later passed to play; the pool plays at most 2 streams at
		// once.
		siTurnSound = soundPool.load(getApplicationContext(), R.raw.turn_sound, 1);
		siToParking = soundPool.load(getApplicationContext(), R.raw.to_parking, 1);
		siChargeBatteryNow = soundPool.load(getApplicationContext(), R.raw.charge_battery_now, 1);
		siGearShift = soundPool.load(getApplicationContext(), R.raw.gear_shift, 1);
		
		// Полноэкранный режим
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Runs after the gear labels and lever are bound, because it moves them.
		setScreenCorrection();
	}

	
	/**
	 * The watcher is built first because the others take it. Back references (engine module,
	 * runner, tasks) are set after each object exists, and the animations need carSound.
	 */
	private void createEngine(){
		/* Управляющий класс */
		carConnectionWatcher = new CarConnectionWatcher(tv_connect);
		carControllerCommands = new CarControllerCommands(carConnectionWatcher);
		carEngineModule = new CarEngineModule(carControllerCommands, tv_engineU, tv_enginePowerSet);
		carConnectionWatcher.setEngineModule(carEngineModule);
		carRunner = new CarRunners(carControllerCommands, carConnectionWatcher);
		// The runner gets the alarm text, info line, battery lamp, turn images and both flash
		// switches.
		carRunner.setViewsData(tv_alarm, tv_info, iv_battery, turnLightIDs, is_turnLeft, is_turnRight);
		carConnectionWatcher.setRunner(carRunner);
		carTask = new CarTasks(carControllerCommands, carRunner, tv_battery, getApplicationContext(), drvActivity);
		carConnectionWatcher.setTasks(carTask);
		carSound = new CarSounds(carControllerCommands, carConnectionWatcher);
		carAnimations = new CarAnimations(carSound);
		carAnimations.setArrows(iv_arrowRPM, iv_arrowSpeed, iv_arrowPower);
		carAnimations.setLights(iv_lightProx, iv_lightFar, iv_battery, iv_oil, tv_gear, tv_mileage);
	}
	
	/* Чтение настроек пилота */
	private void readSettings(){
		
		// Reads fixed preference keys with defaults, so a missing key still gives a usable
		// setting.
		SharedPreferences settings = getSharedPreferences(ActivityCarSettings.PREFS_CAR_SETTINGS, MODE_PRIVATE);
		
		int carSound = settings.getInt("car_sound", 100);
		// 0 mutes; otherwise volume is car_sound/6 + 15 with integer division, so 100 gives 31 and
		// 1 gives 15.
		if(carSound == 0){
			CarData.settings_carVolume = 0;
		}else{
			CarData.settings_carVolume = carSound/6 + 15;
		}

		CarData.settings_deltaU = settings.getInt("dynamics", 2);
		// Stored in tenths: 2 shows as 0.2.
		String s_deltaU = Parser.formatToDecimail(CarData.settings_deltaU/10f);
		tv_dynamics.setText(s_deltaU);
		
		int breaksType = settings.getInt("breaks_type", 3);
		// Types 1 to 5 give effort 255 down to 55; any other value keeps the previous effort.
		switch(breaksType){
			case 1: CarData.settings_breaksEffort = 255;
					break;
			case 2: CarData.settings_breaksEffort = 200;
					break;
			case 3: CarData.settings_breaksEffort = 150;
					break;
			case 4: CarData.settings_breaksEffort = 100;
					break;
			case 5: CarData.settings_breaksEffort = 55;
					break;
		}
		
		CarData.settings_autoTurnSingal = settings.getBoolean("turn_signal_auto", true);
		
		int steerageSensivity = settings.getInt("steerage_sensivity", 2);
		// Tilt threshold in degrees for checkTurn: type 1 needs 30 degrees and type 4 only 12.
		switch(steerageSensivity){
			case 1: CarData.settings_steerageSensivity = 30;
					break;
			case 2: CarData.settings_steerageSensivity = 25;
					break;
			case 3: CarData.settings_steerageSensivity = 20;
					break;
			case 4: CarData.settings_steerageSensivity = 12;
					break;
		}
		
		int controlPanelSkin = settings.getInt("control_panel", 1);
		// Picks one matched set of panel and gauge images; an unknown value keeps the layout
		// defaults.
		switch(controlPanelSkin){
			case 1: iv_panel.setImageResource(R.drawable.panel_blue);
					iv_speedometer.setImageResource(R.drawable.speedo_blue);
					iv_tahometer.setImageResource(R.drawable.tahometer_blue);
					iv_powermeter.setImageResource(R.drawable.powermeter_blue);
					break;
			case 2: iv_panel.setImageResource(R.drawable.panel_white);
					iv_speedometer.setImageResource(R.drawable.speedo_white);
					iv_tahometer.setImageResource(R.drawable.tahometer_white);
					iv_powermeter.setImageResource(R.drawable.powermeter_white);
					break;
			case 3: iv_panel.setImageResource(R.drawable.panel_purple);
					iv_speedometer.setImageResource(R.drawable.speedo_purple);
					iv_tahometer.setImageResource(R.drawable.tahometer_purple);
					iv_powermeter.setImageResource(R.drawable.powermeter_purple);
					break;
			case 4: iv_panel.setImageResource(R.drawable.panel_green);
					iv_speedometer.setImageResource(R.drawable.speedo_green);
					iv_tahometer.setImageResource(R.drawable.tahometer_green);
					iv_powermeter.setImageResource(R.drawable.powermeter_green);
					break;
			case 5: iv_panel.setImageResource(R.drawable.panel_violet);
					iv_speedometer.setImageResource(R.drawable.speedo_violet);
					iv_tahometer.setImageResource(R.drawable.tahometer_violet);
					iv_powermeter.setImageResource(R.drawable.powermeter_violet);
					break;
		}
		
		CarData.hornSound = settings.getInt("horn_sound", 1);
		// Alarm length in seconds, default 15.
		CarData.alarmLength = settings.getInt("alarm_length", 15);
		
		/* Дополнительные настройки пилота */
		SharedPreferences settings_pilot = getSharedPreferences(ActivityChangePilot.PREFS_PILOT, MODE_PRIVATE);
		sm_mileage = settings_pilot.getInt("car_mileage", 0);	//одометр
		tv_mileage.setText(formatMileage());

		CarData.db_pilotName = settings_pilot.getString("pilot_name", "TEST PILOT");
		// The pilot name takes the connection label only while no connection failure is recorded.
		if(!CarData.connectionFailed){
			tv_connect.setText(CarData.db_pilotName);
		}
	}
	
	/* Расчет масштабирующего коэффициента для установки в собственные координаты
	 * на экранах с нестандартным отношением ширины к высоте*/
	private void setScreenCorrection(){
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();
		
		// The design ratio is height/width 2:3; any other screen scales the gear row sideways.
		int width = dm.widthPixels;		// размеры экрана устройства
		int height = dm.heightPixels; 
		float coeffX = 1;				// масштабирующий коэффициент по умолчанию (коррекция не нужна)
		
		Log.d(LOG_INTERFACE,"Pixel size "+width+" x "+height);
		float model_ratio = 0.6666667F;
		Log.d(LOG_INTERFACE,"model_ratio "+model_ratio);
		float current_ratio = (float)height/(float)width;
		Log.d(LOG_INTERFACE,"current_ratio "+current_ratio);
		// Exact float compare, so even a tiny difference applies the correction.
		int compRes = Float.compare(model_ratio, current_ratio);
		if(compRes != 0){
			
			// For example 1280x800 gives 0.625, so the coefficient is 0.6667/0.625, about 1.067,
			// and every label margin grows by that.
			coeffX = model_ratio/current_ratio;
			Log.d(LOG_INTERFACE,"coeff "+coeffX);
			
			/* Корректируем метки и ручку переключения передач*/
			for(int i = 0; i < 6; i++){
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)gearLabels[i].getLayoutParams();
				lParams.leftMargin = (int)(lParams.leftMargin*coeffX);
				gearLabels[i].setLayoutParams(lParams);
			}
			
			// The lever is centred over the P label with the same formula as gearLabelClick.
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) gearLabels[5].getLayoutParams();
			int labelWidth = lParams.width;
			int labelMargin = lParams.leftMargin;

			
			lParams = (RelativeLayout.LayoutParams) iv_gear.getLayoutParams();
			int leverWidth = lParams.width;
			
			lParams.leftMargin = (labelWidth - leverWidth) / 2+labelMargin;
			iv_gear.setLayoutParams(lParams);
			
			rootLayout.invalidate();
		}
	}
	
	/* Установка состояния прибора */
	private void setDriverState(){
		// CarData is static and outlives this screen, so each onStart redraws buttons and restarts
		// runners from it; the onCreate defaults already show the locked look.
		if(!CarData.isLocked){
			is_lock.setImageResource(lockImageIDs[1]);
			tv_alarm.setVisibility(View.INVISIBLE);
		}
		if(CarData.isEngineRunning){
			is_startEngine.setImageResource(startStopImageIDs[1]);
			carAnimations.StartAnimation("rpm_arrow_oscillate_no_load_start", getApplicationContext(), 0);
			if(!CarData.isCarLightFarON){
				iv_lightProx.setVisibility(View.VISIBLE);
			}
		}
		if(CarData.isEmergencyRunning){
			is_emergency.setImageResource(emergecyIDs[1]);
			carRunner.StartRunner("emergency", 0);
			if(ssIDturn == -1 ){
				ssIDturn = soundPool.play(siTurnSound, 1, 1, 0, -1, 1);
			}
		}
		if(CarData.isAlarmRunning){
			carRunner.StopRunner("alarm_light_blink");
			carRunner.StartRunner("alarm_blink", 0);
			carSound.play("ALARM");
			// A restored alarm gets a full alarmLength again.
			handler.postDelayed(runStopAlarm,CarData.alarmLength*1000);
		}
		// In P the brake lamps are sent on again, as onGearChange does.
		if(CarData.gear == 5){
			CarData.areBreaksLightsON = true;
			carControllerCommands.newState("breaks_lights");
		}
		if(CarData.isCarLightFarON){
			is_light.setImageResource(lightFarIDs[1]);
			iv_lightFar.setVisibility(View.VISIBLE);
		}
		
		if (CarData.isBottomLightON) { is_bottomLight.setImageResource(bottomLightIDs[1]); } 
		
		if(CarData.isEngineLightON){ is_engineLight.setImageResource(engineLightIDs[1]); }
		
		if (CarData.isInnerLightON) { is_innerLight.setImageResource(innerLightIDs[1]); } 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the turn loop and pending runnables so none runs after the helpers are finalized
		// below.
		soundPool.stop(ssIDturn);
		ssIDturn = -1;
		handler.removeCallbacks(runInnerLight);
		handler.removeCallbacks(runStopAlarm);
		
		/* Записываем дополнительные настройки пилота */
		SharedPreferences settings_pilot = getSharedPreferences(ActivityChangePilot.PREFS_PILOT, MODE_PRIVATE);
		SharedPreferences.Editor e_pilot = settings_pilot.edit();
		// commit writes at once, so the mileage is saved before the helpers are released.
		e_pilot.putInt("car_mileage", sm_mileage);
		e_pilot.commit();
		
		// These objects are built again by createEngine in onStart.
		carSound.finalize();		//Управляющий класс: останов и освобождение
		carEngineModule.finalize();
		carTask.finalize();
		carRunner.finalize();
		carControllerCommands.finalize();
		carConnectionWatcher.finalize();
		carAnimations.finalize();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SoundPool built in onCreate goes with the screen.
		soundPool.release();
	}
	
	@Override
	protected void onResume() {
		// Sensors and the orientation timer run only while the screen is in front.
		super.onResume();
		sensorManager.registerListener(
	    		sensorEventListener, 
	    		sensorAcceleration, 
	    		SensorManager.SENSOR_DELAY_GAME);
	    
	    sensorManager.registerListener(
	    		sensorEventListener, 
	    		sensorMagnet, 
	    		SensorManager.SENSOR_DELAY_GAME);
	    
	    // A fresh Timer each time, since the one cancelled in onPause cannot be used again.
	    timer = new Timer();
	    TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				// Изменения интерфейса выполняются в UI-потоке
				  runOnUiThread(new Runnable() {
		              @Override
		              public void run() {
		            	  	getActualDeviceOrientation();
		    	    		checkTurn();
		              }
		          });
				
			}
		};
		// First run at once, then every 50 ms, 20 tilt checks a second.
		timer.schedule(task, 0, 50);
	}

	/**
	 * The engines are built here and released in onStop, so a pause without a stop keeps them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		createEngine();
		readSettings();
		setDriverState();
		// Parking lights are sent on at every start, after the helpers exist.
		CarData.areParkingLightsOn = true;
		carControllerCommands.newState("parking_lights");
		carSound.play("alarm_ON");
	}

	@Override
	protected void onPause() {
		
		// The power-light state is sent before pausing, while the helpers still exist.
		CarData.isPowerLightON = true;
		carControllerCommands.newState("power_light");
		
		super.onPause();
		// One call removes this listener from both sensors.
		sensorManager.unregisterListener(sensorEventListener);
	    
		// Ends the tilt polling.
		timer.cancel();
	}
	
	@Override
	public View makeView() {
		// Factory for every ImageSwitcher here; each switcher calls it for its two child views,
		// which fill it with a transparent background.
		ImageView imgview = new ImageView(this);
		imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imgview.setBackgroundColor(Color.TRANSPARENT);
		return imgview;
	}
	
	private String formatMileage(){
		String s_milage = String.valueOf(sm_mileage);
		String s_temp = "";
		// Pads with zeros to 8 digits: 1234 becomes "00001234"; longer numbers stay as they are.
		int length = 8;
		if(s_milage.length() < length){
			for(int i = 0; i < (length - s_milage.length());i++){
				s_temp += "0";
			}
			s_milage = s_temp + s_milage;
		}
		return s_milage;
	}
	
	/**
	 * arrowNum picks the gauge animation. Power is set to 60 for both control modes, the state is
	 * sent and the voltage poll restarts with a 180 delay.
	 */
	private void onRun(String param, int arrowNum){
		carAnimations.StartAnimation("speedo_arrow_rotate", getApplicationContext(), arrowNum);
		carAnimations.StartAnimation("rpm_arrow_rotate", getApplicationContext(), arrowNum);
		carAnimations.StartAnimation("power_arrow_rotate", getApplicationContext(), arrowNum);
		CarData.enginePower = 60;
		CarData.enginePowerFBR = 60;
		carControllerCommands.newState(param);
		carSound.play("speed_up");
		carRunner.RestartRunner("get_voltage", 180);
		tv_enginePowerSet.setText(Integer.toString(CarData.enginePower));
		// Driving switches the inner light fully off.
		if(CarData.isInnerLightON){
			is_innerLight.setImageResource(innerLightIDs[0]);
			CarData.innerLight = 0;
			CarData.isInnerLightON = false;
			carControllerCommands.newState("inner_lights");
		}
		// The odometer runs only while the connection has not failed.
		if(!CarData.connectionFailed){
			handler.postDelayed(runMileage, 10);
		}
	}
	
	
	/**
	 * Used in N and P: the gauge reads 98, power is set to 60 and the up ramp starts after 1000.
	 */
	private void onRunNoLoad(){
		carAnimations.StartAnimation("rpm_arrow_rotate", getApplicationContext(), 98);
		CarData.enginePower = 60;
		carSound.play("speed_up");
		tv_enginePowerSet.setText(Integer.toString(CarData.enginePower));
		carControllerCommands.newState("engine_power");
		carEngineModule.ResetTask("engine_power_up", 1000);
	}
	
	/**
	 * Call after storing the new CarData.gear; each lamp command is sent only when its flag really
	 * changes.
	 */
	public void onGearChange(){
		if(CarData.gear != 4 && CarData.isReverseGear){
			CarData.isReverseGear = false;
			carControllerCommands.newState("reverse_lights");
		}
		
		// P holds the brake lamps on; every other gear turns them off.
		if(CarData.gear == 5 && !CarData.areBreaksLightsON){
			CarData.areBreaksLightsON = true;
			carControllerCommands.newState("breaks_lights");
		}
		
		if(CarData.gear != 5 && CarData.areBreaksLightsON){
			CarData.areBreaksLightsON = false;
			carControllerCommands.newState("breaks_lights");
		}
		
		// Labels are reversed from the index: gear 0 shows "3", and R also turns on the reversing
		// lights.
		switch(CarData.gear){
			case 0:
				tv_gear.setText("3");
				break;
			case 1: 
				tv_gear.setText("2");
				break;
			case 2: 
				tv_gear.setText("1");
				break;
			case 3: 
				tv_gear.setText("N");
				break;
			case 4: 
				tv_gear.setText("R");
				if(!CarData.isReverseGear){
					CarData.isReverseGear = true;
					carControllerCommands.newState("reverse_lights");
				}
				break;
			case 5: 
				tv_gear.setText("P");
				carRunner.StopRunner("set_parking_blink");
				break;
		}
	}
	
	/* Установка направления поворота.
	 * 
	 * direction: 'left'	- налево
	 * 			  'right'	- направо
	 * 			  'no_turn' - отключить все вспышки и звуки поворота
	 * 
	 */
	private void defineTurnData(String direction){
		// The target is taken from the base position: "right" gives (+18, -8) and +10 degrees,
		// "left" gives (-18, +8) and -10 degrees, and "no_turn" gives the base and 0 degrees.
		int x = turnSwitchX;
		int y = turnSwitchY;
		float dAngle = 0;
		
		// Asking for the current position does nothing.
		if(!direction.equals(turnSwitchPosition)){
			if(direction.equals("right")){
				
					x+=turnSwitchDx;
					y-=turnSwitchDy;
					dAngle+=turnSwitchDAngle;
					carRunner.RestartRunner("turning", 0);
					if(ssIDturn == -1 ){
						ssIDturn = soundPool.play(siTurnSound, 1, 1, 0, -1, 1);
					}
				
			}else if(direction.equals("left")){
				
					x-=turnSwitchDx;
					y+=turnSwitchDy;
					dAngle-=turnSwitchDAngle;
					carRunner.RestartRunner("turning", 0);
					if(ssIDturn == -1 ){
						ssIDturn = soundPool.play(siTurnSound, 1, 1, 0, -1, 1);
					}
				
			}else if(direction.equals("no_turn")){
				
					carRunner.StopRunner("turning");
					// The click loop keeps playing if emergency flashing still uses it.
					if(!CarData.isEmergencyRunning){
						soundPool.stop(ssIDturn);
						ssIDturn = -1;
					}
				
			}
			// Both copies of the direction are written before the lever is moved.
			turnSwitchPosition = direction;
			CarData.turnDirection = direction;
			turnSwitchMove(x, y, dAngle);
		}
	}
	
	/*  Перемещение ручки поворота в заданном направлении со смещением*/
	private void turnSwitchMove(int x, int y, float dAngle){
		// Margins are set absolutely, so each move places the lever from the base and offsets
		// never add up.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) iv_turnSwitch.getLayoutParams();
		lParams.leftMargin = x;
		lParams.topMargin = y;
		lParams.rightMargin = -250;
		lParams.bottomMargin = -250;
		iv_turnSwitch.setLayoutParams(lParams);
		
		Matrix mx = new Matrix();
		// setImageMatrix takes effect only with the MATRIX scale type.
		iv_turnSwitch.setScaleType(ImageView.ScaleType.MATRIX);   //required
		// Rotates about the view centre, using the size from the last layout pass.
		mx.postRotate(dAngle, iv_turnSwitch.getWidth() / 2, iv_turnSwitch.getHeight() / 2);	//setting angle here
		iv_turnSwitch.setImageMatrix(mx);
		
		rootLayout.invalidate();
	}
	
	/* Получить текущие углы поворота устройства */
	private void getActualDeviceOrientation(){
		// Fresh matrices each tick; the results land in resultRotation.
		float[] inR = new float[9];
		float[] outR = new float[9];
		
		/* Получаем матрицу вращения и сохраняем её в массив inR.
		 * valuesAccelerator and valuesMagnet показывают текущее состояние магнитного поля и гравитационное ускорение */
		SensorManager.getRotationMatrix(inR, null, valuesAccelerator, valuesMagnet);
		
		// Maps device Y to world X and -X to Y, as for a screen turned 90 degrees to landscape, so
		// roll follows the phone tilted like a steering wheel.
		int x_axis = SensorManager.AXIS_Y;
		int y_axis = SensorManager.AXIS_MINUS_X;
		
		/* Получаем матрицу поворота с новыми осями и сохраняем  матрицу outR */
		SensorManager.remapCoordinateSystem(inR, x_axis, y_axis, outR);
		
		/* Получаем углы ориентации устройства (в радианах) */
		SensorManager.getOrientation(outR, resultRotation);
		
		/* Переводим радианы в градусы */
		resultRotation[0] = (float) Math.toDegrees(resultRotation[0]);	// азимут, поворот вокруг оси Z
		resultRotation[1] = (float) Math.toDegrees(resultRotation[1]); 	// тангаж, поворот вокруг оси X
		resultRotation[2] = (float) Math.toDegrees(resultRotation[2]);	// крен, поворот вокруг оси Y
		
	}
	
	/**
	 * Roll is truncated toward zero. With threshold 25, below -26 is "left", above 26 is "right"
	 * and between -24 and 24 is "no_turn". From ±24 to ±26 the direction is "", which makeTurn
	 * ignores, so the state holds.
	 */
	private void checkTurn(){
		String direction = "";
										//ось Y (крен)
		int r2 = (int)resultRotation[2];
		if(r2 < -CarData.settings_steerageSensivity-1){
			direction = "left";
		}else if(r2 > CarData.settings_steerageSensivity+1){
			direction = "right";
		}else if((r2 > -CarData.settings_steerageSensivity+1) && (r2 < CarData.settings_steerageSensivity-1)){
			direction = "no_turn";
		}
				
		// Skipped while a turn button is held.
		if(!ignoreAccelerometer) { makeTurn(direction); }
	}

	/**
	 * Acts only on changes: a turn starts when none is active, and stops on "no_turn". "left" to
	 * "right" with no "no_turn" between keeps the first direction, and "" is ignored.
	 */
	private void makeTurn(String direction){
		
		if(!CarData.isTurning && (direction.equals("left") || direction.equals("right"))) {
			/* Поворот */
			CarData.isTurning = true;
			CarData.turnDirection = direction;
			carControllerCommands.newState("turning_begin");
			if(!turnSwitchPosition.equals(direction)){
				defineTurnData(direction);
			}
			// Each turn start resets the relay-off timer; finishing the turn removes it.
			carTask.ResetTask("turn_relay_OFF", TURN_RELAY_OFF_DELAY);
			
		} else if (CarData.isTurning && direction.equals("no_turn")) {
			/* Останавливаем */
			CarData.isTurning = false;
			CarData.turnDirection = direction;
			carControllerCommands.newState("turning_finished");
			if(!turnSwitchPosition.equals(direction)){
				defineTurnData(direction);
			}
			carTask.RemoveTask("turn_relay_OFF");
		}
	}
	
	/**
	 * Sets the enabled state of nine controls; lock, start, gear labels, turn lever and turn
	 * buttons are left as they are.
	 */
	private void buttonsAlarmState(boolean isDisabled){
		
		is_emergency.setEnabled(!isDisabled);
		iv_powerUp.setEnabled(!isDisabled);
		iv_horn.setEnabled(!isDisabled);
		is_light.setEnabled(!isDisabled);
		iv_breaks.setEnabled(!isDisabled);
		iv_gas.setEnabled(!isDisabled);
		is_bottomLight.setEnabled(!isDisabled);
		is_engineLight.setEnabled(!isDisabled);
		is_innerLight.setEnabled(!isDisabled);
	}
	
	/**
	 * Public entry that locks the dashboard: it stops a running engine, sets the start button to
	 * only play the charge prompt, and disables the remaining controls and the lock.
	 */
	public void buttonsSetDisabled(){
		if(CarData.isEngineRunning){ 
			// Moves the switcher back to its earlier image instead of setting the start image by
			// index.
			is_startEngine.showPrevious(); 
			CarData.isEngineRunning = false;
			carAnimations.StartAnimation("start_stop_engine", getApplicationContext(),0);
			carSound.play("stop");
			carAnimations.StartAnimation("rpm_arrow_oscillate_no_load_stop", getApplicationContext(),0);	
		}
		is_startEngine.setOnClickListener(lowBatteryOnClick);
		buttonsAlarmState(true);
		is_lock.setEnabled(false);
		soundPool.play(siChargeBatteryNow, 1, 1, 0, 0, 1);
	}
	
	
}
