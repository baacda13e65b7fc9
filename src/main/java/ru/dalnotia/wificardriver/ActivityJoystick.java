package ru.dalnotia.wificardriver;

import static ru.dalnotia.wificardriver.DivisionCarApp.*;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Full-screen touch joystick. It drives the car through shared state from DivisionCarApp and the
 * four engine objects created in startEngine.
 */
public class ActivityJoystick extends Activity implements ViewSwitcher.ViewFactory {

	private static final String				LOG_JOYSTICK				= "log_joystick";

	// Класс для работы с контроллерами и задачами (ПРОГ.ДВИГАТЕЛЬ)
	private CarConnectionWatcherRace		connectionEngine;															// контроллер соединения
	private CarRunnersRace					runnersEngine;																// контроллер автомата
	private CarSoundsRace					soundEngine;																// контроллер звуков
	private CarTasksRace					taskEngine;																	// контроллер задач

	// Класс для работы с звуковыми эффектами
	private SoundPool						soundPool;
	private int								siArk;

	// Константы для работы с задержками
	private static int						SOUND_DELAY_HORN			= 5000;
	private static int						SOUND_DELAY_HIGH_POWER_CLEAR	= 300;

	// Размеры границ вариации х и у
	private int								lineUp						= 0;												// потолок джойстика для "машина едет вперёд"
	private int								lineDown					= 0;												// потолок джойстика для "машина едет назад"
	private int								lineRight					= 0;												// потолок джойстика для "машина поворачивает направо"
	private int								lineLeft					= 0;												// потолок джойстика для "машина поворачивает налево"
	private int								borderTop					= 0;												// верхняя граница всего сенсорного экрана
	private int								borderBottom				= 0;												// нижняя граница всего сенсорного экрана
	private int								borderLeft					= 0;												// левая граница всего сенсорного экрана
	private int								borderRight					= 0;												// правая граница всего сенсорного экрана
	private int								centerX						= 0;												// центр всего экрана (половина ширины)
	private int								centerY						= 0;												// центр всего экрана (половина высоты)
	/**
	 * Power units per pixel below lineDown, so the band from lineDown to borderBottom maps to
	 * 0..255.
	 */
	private float							powerStep					= 0;												// градация шага мощности двигателя

	// Стартовые параметры джойстика
	private int								joystick_startX				= 0;												// начальные координаты по ширине
	private int								joystick_startY				= 0;												// начальные координаты по высоте
	/**
	 * Half of joystick_size_large (70 = 140 / 2), so moveJoystick centres the enlarged joystick
	 * under the finger.
	 */
	private int								joystick_half_side			= 0;												// половина стороны джойстика

	// Параметры, задаваемые в зависимости от размера экрана устройства
	private int								joystick_size_small			= 0;
	private int								joystick_size_large			= 0;

	// Адреса картинок для ImageSwitcher
	private Integer[]						startStopImageIDs			= {
			R.drawable.btn_start_engine, R.drawable.btn_stop_engine
	};

	// Адреса картинок для джойстика
	private Integer[]						joystickImageIDs			= {
			R.drawable.joystick, R.drawable.ring_back
	};

	// Кнопки и текст , используемый на экране
	private ViewGroup						rootLayout;																	// корневой layout экрана
	private ViewGroup						rlLineUp;																	// линия, обозначающая "движение вперёд")
	private ViewGroup						rlLineDown;																	// линия, обозначающая "движение назад")
	private ViewGroup						rlLineRight;																// линия, обозначающая "поворот направо"
	private ViewGroup						rlLineLeft;																	// линия, обозначающая "поворот налево"
	private ViewGroup						rlBorderTop;																// верхний край игрового поля
	private ViewGroup						rlBorderBottom;																// нижний край игрового поля
	private ViewGroup						rlBorderLeft;																// левый край игрового поля
	private ViewGroup						rlBorderRight;																// правый край игрового поля
	private TextView						tv_connect;																	// значок связи с сервером
	private ImageView						iv_background;																// фон, принимающий касания для джойстика
	private ImageView						iv_back;																	// "кнопка" (картинка), возврата главное меню
	private ImageSwitcher					is_startStop;																// "кнопка" (картинка), переключающая режим работы двигатель (ЗАПУСТИТЬ/ОСТАНОВИТЬ)
	private ImageSwitcher					is_joystick;																// джойстик

	// Для кнопки back в оболочке устройства
	private int								last_x						= 0;												// координата x последнего отпускания пальца
	/**
	 * Both are written only on ACTION_UP and read by onBackPressed.
	 */
	private int								last_y						= 0;												// координата y последнего отпускания пальца

	// Флаг запуска прог. двигателя
	private boolean							isProgEngineRunning			= false;

	// Флаг визга шин
	private boolean							tiresScreetch				= false;

	/**
	 * Set only when the turn switches to "left" or "right". It is consumed and cleared by
	 * setSoundsAndLights.
	 */
	private boolean							turnDirectionChanged		= false;

	private RelativeLayout.LayoutParams		joystickLParams;

	private final ActivityJoystick			jskActivity					= this;

	// *********************************************************************************
	// ********************************* PROCEDURE *************************************
	// *********************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Every findViewById below and setControlData depend on this inflated layout.
		setContentView(R.layout.activity_sport_drive);

		iv_background = (ImageView) findViewById(R.id.ivBackground);
		iv_background.setOnTouchListener(onScreenTouch);

		is_joystick = (ImageSwitcher) findViewById(R.id.isJoystick);
		is_joystick.setOnTouchListener(onScreenTouch);
		// The factory must be set before setImageResource, which fills the views built by
		// makeView.
		is_joystick.setFactory(this);
		is_joystick.setImageResource(joystickImageIDs[0]);

		iv_back = (ImageView) findViewById(R.id.ivJskToMainMenu);
		iv_back.setOnClickListener(onToMainMenuClick);

		is_startStop = (ImageSwitcher) findViewById(R.id.isJskStartStop);
		is_startStop.setOnClickListener(onStartStopClick);
		is_startStop.setFactory(this);
		is_startStop.setImageResource(startStopImageIDs[0]);
		// START is shown, so the engine and lights start off, as the zero frame sent on leaving left them.
		isEngineRunning = false;
		isBottomLightON = false;
		isParkingLightON = false;
		innerLight = 0;

		tv_connect = (TextView) findViewById(R.id.tvConnectSport);

		rootLayout = (ViewGroup) findViewById(R.id.rlRootSport);

		rlLineUp = (ViewGroup) findViewById(R.id.rlLineTop);
		rlLineDown = (ViewGroup) findViewById(R.id.rlLineBottom);
		rlLineRight = (ViewGroup) findViewById(R.id.rlLineRight);
		rlLineLeft = (ViewGroup) findViewById(R.id.rlLineLeft);

		rlBorderTop = (ViewGroup) findViewById(R.id.rlLineTopBorder);
		rlBorderBottom = (ViewGroup) findViewById(R.id.rlLineBottomBorder);
		rlBorderLeft = (ViewGroup) findViewById(R.id.rlLineLeftBorder);
		rlBorderRight = (ViewGroup) findViewById(R.id.rlLineRightBorder);

		/*
		 * SoundPool(int maxStreams, int streamType, int srcQuality)
		 * # maxStreams - максимально кол-во потоков используемых для
		 * воспроизведения # streamType - нужный поток (см. AudioManager.STREAM_)
		 * # srcQuality - качество потока (значение не используется)
		 */
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// The returned id is what ACTION_DOWN plays.
		siArk = soundPool.load(getApplicationContext(), R.raw.ark, 1);

		readSettings();

		// Убрать статус бар
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Runs last because it needs is_joystick and the line and border views found above.
		setControlData();
	}

	@Override
	protected void onStop() {
		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "onStop::");
		}
		// закрываем взаимодействие с отдельными потоками классами
		super.onStop();
		// Engines are rebuilt in the onResume after this and closed here.
		stopEngine();
	}

	@Override
	protected void onResume() {

		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "onResume::");
		}
		// открываем взаимодействие с отдельными потоками классами
		super.onResume();
		// After a pause without a stop the engines still run and are kept.
		if (!isProgEngineRunning) startEngine();
	}

	@Override
	protected void onPause() {

		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "onPause::");
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "onDestroy::");
		}
		super.onDestroy();
		// SoundPool из onCreate освобождается вместе с экраном
		soundPool.release();
	}

	// Обрабатываем нажатие кнопки в оболочке устройства
	@Override
	public void onBackPressed() {

		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "onBackPressed::");
		}
		// нажатие игнорируется, если последнее касание экрана было отпущено
		// в правой нижней области (x >= 160 и y >= 465)
		if ((last_x < 160) || (last_y < 465)) {
			super.onBackPressed();
		}
	}

	// Создаёт ImageView для ImageSwitcher
	@Override
	public View makeView() {
		// The switcher calls this after setFactory. Each view fills the switcher and keeps the
		// image centred on a transparent background.
		ImageView imgview = new ImageView(this);
		imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imgview.setBackgroundColor(Color.TRANSPARENT);
		return imgview;
	}

	// Процедуры, реализуемые в **************** task_engine *******************************
	// Процедура, включающая двигатель программатора задач и звуков
	private void startEngine() {

		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "startEngine::");
		}
		// Динамическое создание соединения, звуков, наблюдения, задач
		connectionEngine = new CarConnectionWatcherRace(tv_connect);
		// Creation order follows the dependencies: sounds need the connection, and tasks need
		// sounds. stopEngine closes them in reverse.
		soundEngine = new CarSoundsRace(connectionEngine);
		runnersEngine = new CarRunnersRace();
		taskEngine = new CarTasksRace(soundEngine);
		isProgEngineRunning = true;
		isPowerRelayON = true;
	}

	// Процедура, зыключающая двигатель программатора задач и звуков
	private void stopEngine() {

		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK, "stopEngine::");
		}
		// The flag makes a repeated stopEngine, or one with no startEngine before it, do nothing.
		if (isProgEngineRunning == true) {
			taskEngine.close();
			runnersEngine.close();
			soundEngine.close();
			connectionEngine.close();
			isProgEngineRunning = false;
		}
	}

	private void readSettings() {
		// читаем громкость двигателя, настроенной в sharedPrefs для GUI
		SharedPreferences sharedPref = getSharedPreferences(ActivityCarSettings.PREFS_CAR_SETTINGS, MODE_PRIVATE);
		int value = sharedPref.getInt("car_sound", 100);
		// переводим шкалу для звуков двигателя (от 15 до 30)
		if (value == 0) {
			settings_carVolume = 0;
		}
		else {
			// Integer division: 60 gives 15 + 10 = 25, and 1 to 5 give 15. Only 0 mutes.
			settings_carVolume = (15 + value / 6);
		}
	}

	
	private void setControlData() {

		// Задаём параметры размера джойстика и линиями передвижения в зависимости от размеров экрана устройства
		int joystick_offsetX = 5;
		int joystick_offsetY = 20;

		// For SMALL and unrecognised sizes the joystick sizes and half side stay 0, and the
		// offsets stay 5 and 20.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				if (BuildConfig.DEBUG) {
					Log.d(LOG_JOYSTICK, "screenSize = small");
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				if (BuildConfig.DEBUG) {
					Log.d(LOG_JOYSTICK, "screenSize = normal");
				}
				joystick_size_small = 80;
				joystick_size_large = 140;
				joystick_half_side = 70;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (BuildConfig.DEBUG) {
					Log.d(LOG_JOYSTICK, "screenSize = large");
				}
				joystick_offsetX = 10;
				joystick_offsetY = 35;
				joystick_size_small = 120;
				joystick_size_large = 210;
				joystick_half_side = 105;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				if (BuildConfig.DEBUG) {
					Log.d(LOG_JOYSTICK, "screenSize = xlarge");
				}
				joystick_offsetX = 20;
				joystick_offsetY = 61;
				joystick_size_small = 240;
				joystick_size_large = 420;
				joystick_half_side = 210;
				break;
			default:
				if (BuildConfig.DEBUG) {
					Log.d(LOG_JOYSTICK, "screenSize = ???");
				}
				break;
		}

		// Получаем размеры экрана устройства
		DisplayMetrics metr = getApplicationContext().getResources().getDisplayMetrics();
		// These pixel sizes are later compared with getRawX and getRawY touch positions.
		int width = metr.widthPixels;
		int height = metr.heightPixels;
		
		// Определяем центр экрана
		centerX = width / 2;
		centerY = height / 2;

		// Задаём размеры джойстика (нужен для замеров центров)
		joystickLParams = (RelativeLayout.LayoutParams) is_joystick.getLayoutParams();

		// Позиционируем джойстик по центу экрана с учётом середины и возможного сдвига для более точного центрирования
		joystick_startX = centerX - (joystickLParams.width / 2) + joystick_offsetX;
		joystick_startY = centerY - (joystickLParams.width / 2) + joystick_offsetY;
		joystickLParams.leftMargin = joystick_startX;
		joystickLParams.topMargin = joystick_startY;
		is_joystick.setLayoutParams(joystickLParams);

		// Определяем границы зон работы джойстика в долях от размеров экрана
		lineUp = (int) (height * 0.431250F);			// линия вперёд
		// On 800 x 480 these give about lineUp 207, lineDown 316, lineLeft 287, lineRight 537,
		// borderTop 99, borderBottom 420, borderLeft 75 and borderRight 725.
		lineDown = (int) (height * 0.660416F);			// линия назад
		lineLeft = (int) (width * 0.359375F);			// линия налево
		lineRight = (int) (width * 0.671875);			// линия направо
		borderTop = (int) (height * 0.208333F);
		borderLeft = (int) (width * 0.093750);
		borderRight = (int) (width * 0.906250);
		borderBottom = (int) (height * 0.875);
		
		if (BuildConfig.DEBUG) {
			Log.d(LOG_JOYSTICK,
					"Pixel size " + width + " x " + height);
			Log.d(LOG_JOYSTICK,
					"lineUp = " + lineUp + " lineDown = " + lineDown + " lineLeft = " + lineLeft + " lineRight = " + lineRight);
		}

		// Example for height 480: 255 / (420 - 316) ≈ 2.45 per pixel. Forward reuses this step
		// over the longer span above lineUp, so it reaches about 264 at borderTop and is clamped
		// to 255 in checkPower.
		powerStep = 255f / (borderBottom - lineDown);

		// Отмечаем внешние границы игрового поля и границы передвижения джойстика, 
		// чтобы было визуально понятно, как ограничено игровое поле

		// верхняя зона действий, "ехать вперёд"
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rlLineUp.getLayoutParams();
		lParams.topMargin = lineUp;
		rlLineUp.setLayoutParams(lParams);

		// нижняя зона действий, "ехать вазад"
		RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams) rlLineDown.getLayoutParams();
		lParams1.topMargin = lineDown;
		rlLineDown.setLayoutParams(lParams1);

		// левая зона действий, "поворот налево"
		RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) rlLineLeft.getLayoutParams();
		lParams2.leftMargin = lineLeft;
		rlLineLeft.setLayoutParams(lParams2);

		// правая зона действий, "поворот направо"
		RelativeLayout.LayoutParams lParams3 = (RelativeLayout.LayoutParams) rlLineRight.getLayoutParams();
		lParams3.leftMargin = lineRight;
		rlLineRight.setLayoutParams(lParams3);

		// верхняя граница игрового поля
		RelativeLayout.LayoutParams lParams4 = (RelativeLayout.LayoutParams) rlBorderTop.getLayoutParams();
		lParams4.topMargin = borderTop;
		rlBorderTop.setLayoutParams(lParams4);

		// нижняя граница игрового поля
		RelativeLayout.LayoutParams lParams5 = (RelativeLayout.LayoutParams) rlBorderBottom.getLayoutParams();
		lParams5.topMargin = borderBottom;
		rlBorderBottom.setLayoutParams(lParams5);

		// левая граница игрового поля
		RelativeLayout.LayoutParams lParams6 = (RelativeLayout.LayoutParams) rlBorderLeft.getLayoutParams();
		lParams6.leftMargin = borderLeft;
		rlBorderLeft.setLayoutParams(lParams6);

		// правая граница игрового поля
		RelativeLayout.LayoutParams lParams7 = (RelativeLayout.LayoutParams) rlBorderRight.getLayoutParams();
		lParams7.leftMargin = borderRight;
		rlBorderRight.setLayoutParams(lParams7);

		rootLayout.invalidate();

	}

	/**
	 * Event 0 enlarges the joystick and shows the ring image, and event 1 shrinks it back. Any
	 * other value only redraws.
	 */
	private void changeJoystick(int event) {

		if (event == 0) {
			// записываем определённые выше результаты в качестве максимального размера , кликнутого джойстика
			joystickLParams.width = joystick_size_large;
			joystickLParams.height = joystick_size_large;
			is_joystick.setLayoutParams(joystickLParams);
			// визуализируем увеличение размера
			is_joystick.setImageResource(joystickImageIDs[1]);

		}
		else if (event == 1) {
			// записываем определённые выше результаты в качестве минимального размера после отжатия джойстика
			joystickLParams.width = joystick_size_small;
			joystickLParams.height = joystick_size_small;
			is_joystick.setLayoutParams(joystickLParams);
			// визуализируем уменьшение размера
			is_joystick.setImageResource(joystickImageIDs[0]);
		}
		rootLayout.invalidate();
	}

	private void moveJoystick(int X, int Y) {

		// перемещаем джойстик так, чтобы его центр оказался под пальцем
		joystickLParams.leftMargin = X - joystick_half_side;
		// Not clamped to the borders; the joystick follows the finger anywhere on the two touch
		// views.
		joystickLParams.topMargin = Y - joystick_half_side;
		is_joystick.setLayoutParams(joystickLParams);
		rootLayout.invalidate();
	}
	
	
	/**
	 * Order matters. run sets jsk_enginePower, which turn and the sound steps read. checkPower
	 * inside run clears jsk_EPmax before checkSoundFeatures may store it again.
	 */
	private void go(int x, int y) {
		// если двигатель не запущен, процедура движения не работает
		if (isEngineRunning == false) 
			return;
		run(y);
		turn(x);
		setSoundsAndLights();
		checkSoundFeatures();
	}

	
	private void run(int y) {
		
		// если касание ниже линии "назад", то машина едет назад
		// с мощностью, пропорциональной расстоянию от линии
		if (y > lineDown) {
			jsk_runDirection = "back";
			// Example for height 480: y = 368 gives (int)(2.45 * 52) = 127.
			jsk_enginePower = (int) (powerStep * (y - lineDown));
		}
		// если касание выше линии "вперёд", то машина едет вперёд
		// с мощностью, пропорциональной расстоянию от линии
		else if (y < lineUp) {
			jsk_runDirection = "forward";
			jsk_enginePower = (int) (powerStep * (lineUp - y));
		}
		// если касание между линиями "вперёд" и "назад", то 
		// машина стоит и мощность равна 0
		else {
			jsk_runDirection = "stop";
			jsk_enginePower = 0;
		}
		
		checkPower();
	}

	
	/**
	 * Turn zones use x only. At power 50 or less the turn is reset to "no_turn" without raising
	 * turnDirectionChanged.
	 */
	private void turn(int x) {
		// при мощности двигателя не больше 50 поворот не выполняется
		if (jsk_enginePower > 50) {
			// если касание правее линии "направо", то поворачиваем направо
			String direction;
			if (x > lineRight)
				direction = "right";
			// если касание левее линии "налево", то поворачиваем налево
			else if (x < lineLeft)
				direction = "left";
			else
				direction = "no_turn";

			// A change into "no_turn" updates the direction but does not count as a change.
			if (jsk_turnDirection.equals(direction) == false) {
				if (direction.equals("no_turn") == false) {
					turnDirectionChanged = true;
				}
				jsk_turnDirection = direction;
			}

		}
		else {
			jsk_turnDirection = "no_turn";
		}
	}

	/**
	 * Both flags are cleared only in the first branch, so each one triggers a single short brake
	 * sound.
	 */
	private void setSoundsAndLights() {

		// Если был визг шин или сменилось направление поворота,
		// то проигрываем короткий звук торможения
		if ((tiresScreetch == true) || (turnDirectionChanged == true)) {
			soundEngine.play("breaksShort");
			// при смене направления поворота перезапускаем бегуна поворота, иначе останавливаем его
			if (turnDirectionChanged == true) {
				runnersEngine.RestartRunner("turning");
			}
			else {
				runnersEngine.StopRunner("turning");
			}
			turnDirectionChanged = false;
			tiresScreetch = false; 
		}
		else {
			// включаем тягу
			if (jsk_enginePower > 150) {
				soundEngine.play("speedUp");
			}
			else {
				soundEngine.play("engineNoLoad");
			}
		}
	}

	// Ограничивает мощность двигателя значением 255. Если ранее был запомнен максимум мощности (EP_max),
	// то при падении мощности от него на 200 и более отмечается визг шин; затем задача очистки
	// максимума удаляется, а сам максимум сбрасывается
	private void checkPower() {

		// проверка, не превысило ли значение мощности двигателя максимума
		if (jsk_enginePower > 255)
			jsk_enginePower = 255;

		// если максимум существует, то проверяем, не отличается ли начальный максимум от нынешней мощности сильно
		if (jsk_EPmax != 0) {
			// Example: a stored maximum of 255 and a new power of 40 give 215 >= 200, so
			// tiresScreetch is set.
			if ((jsk_EPmax - jsk_enginePower) >= 200)
				tiresScreetch = true;
			// удаляем старую задачу для моментальной перезаписи
			taskEngine.removeTask("high_power_clear");
			// The maximum is cleared on every call that follows a high-power step.
			// checkSoundFeatures stores it again while power stays at 200 or more.
			jsk_EPmax = 0;
		}

	}

	// Управление отложенными задачами для звуковых эффектов высокой мощности
	private void checkSoundFeatures() {

		// при мощности от 200 запоминаем максимум мощности (EP_max) и ставим задачу на его очистку
		if (jsk_enginePower >= 200) {

			// если «максимум» находится в «нуле», тогда начальному значению присваивается (равное) значение EP.
			if ((jsk_EPmax == 0) || (jsk_EPmax <= jsk_enginePower)) {
				jsk_EPmax = jsk_enginePower;
				// добавляем задачу на очистку значения
				taskEngine.resetTaskDelayed("high_power_clear", SOUND_DELAY_HIGH_POWER_CLEAR);

			}

			// если «скорость» в 255 единицы, устанавливаем новую задачу на включение звука сирены
			if (jsk_enginePower == 255) {
				taskEngine.setTaskDelayed("horn_sound_play", SOUND_DELAY_HORN);
			}
		}
		// иначе очищаем задачу с воспроизведением сирены
		else {
			// Any drop below 200 removes the pending horn task.
			taskEngine.removeTask("horn_sound_play");
		}

	}

	// *********************************************************************************
	// Обрабатывает нажатие на кнопку возвращения на главное меню:
	// закрывает текущий экран и открывает главное меню
	private View.OnClickListener	onToMainMenuClick	= new View.OnClickListener() {

															public void onClick(View v) {
																ActivityJoystick.this.finish();
																Intent intent = new Intent();
																intent.setClass(jskActivity, ActivityMainMenu.class);
																startActivity(intent);
															}
														};

	/**
	 * Toggles the shared engine and light state. go ignores touches while isEngineRunning is
	 * false.
	 */
	private View.OnClickListener	onStartStopClick	= new View.OnClickListener() {

															public void onClick(View v) {
																// если в данный момент двигатель не запущен
																if (isEngineRunning == false) {
																	is_startStop.setImageResource(startStopImageIDs[1]);
																	// запускаем двигатель
																	isEngineRunning = true;
																	isBottomLightON = true;
																	isParkingLightON = true; 
																	innerLight = 255;
																	soundEngine.play("engineStart");
																}
																// если в данный момент двигатель запущен
																else {
																	is_startStop.setImageResource(startStopImageIDs[0]);
																	// глушим двигатель
																	isEngineRunning = false;
																	isBottomLightON = false;
																	isParkingLightON = false;
																	innerLight = 0;
																	soundEngine.play("engineStop");
																}
															}
														};

	// Действие, присходит при любом прикосновении к экрану .............................
	private View.OnTouchListener	onScreenTouch		= new View.OnTouchListener() {

															@SuppressLint("ClickableViewAccessibility")
															public boolean onTouch(View view, MotionEvent event) {

																// абсолютные координаты касания на экране
																int X = (int) event.getRawX();
																// Raw screen coordinates are used because the same
																// listener serves ivBackground and isJoystick, and
																// view-local coordinates would differ between them.
																int Y = (int) event.getRawY();

																switch (event.getAction()) {

																// палец коснулся экрана
																case MotionEvent.ACTION_DOWN:

																	// воспроизводим звук касания
																	soundPool.play(siArk, 1, 1, 0, 0, 1);

																	// увеличиваем круг джойстика визуально
																	changeJoystick(0);
																	// Enlarge before moving, so the half side used by
																	// moveJoystick matches the size shown.
																	moveJoystick(X, Y);
																	go(X, Y);
																	break;

																// палец отпущен
																case MotionEvent.ACTION_UP:

																	// сбрасываем джойстик
																	joystickLParams.leftMargin = joystick_startX;
																	joystickLParams.topMargin = joystick_startY;
																	is_joystick.setLayoutParams(joystickLParams);

																	// возвращаем джойстику малый размер
																	changeJoystick(1);
																	rootLayout.invalidate();

																	// Releasing re-runs go at the screen centre. On 800
																	// x 480 that is (400, 240), which lies between the
																	// lines on both axes, so power becomes 0, direction
																	// "stop" and turn "no_turn".
																	go(centerX, centerY);

																	// Only the release position is kept, and
																	// onBackPressed reads it.
																	last_x = X;
																	last_y = Y;
																	break;

																// палец двигается по экрану, перемещаем джойстик
																case MotionEvent.ACTION_MOVE:

																	moveJoystick(X, Y);
																	go(X, Y);
																	break;

																default:
																	break;

																}

																// Blocks the touch callback for up to 50 ms on the
																// shared object unless it is notified first. Every
																// event is reported as handled.
																synchronized (object) {
																	try {
																		object.wait(TIME);
																	}
																	catch (InterruptedException e) {
																		if (BuildConfig.DEBUG) {
																			Log.d(LOG_JOYSTICK,
																					"onScreenTouch:: InterruptedException:: " + e.getMessage());
																		}
																	}
																	return true;
																}
															}

														};
}
