package ru.dalnotia.wificardriver;

/**
 * Global state in static fields. Commands, the engine module and the UI all read and write it with
 * no synchronization.
 */
public class CarData {	
	public static boolean connectionFailed = true; //соединение потеряно?	
	
	public static boolean isLocked = true; //центральный замок ЗАКРЫТ?
	public static boolean isAlarmRunning = false;
	
	public static boolean isEngineRunning = false; //двигатель запущен?
	public static boolean isGasPressed = false; //нажат ли газ?
	
	public static boolean isTurning = false; //поворот начат?
	public static boolean areBreaksApplied = false; //тормоза включены ?
	public static String turnDirection = "no_turn"; //направление поворота - left/right/no_turn
	/**
	 * Sent as the power byte while braking, so it is meaningful in 0..255.
	 */
	public static int breaksEffort = 0; //сила нажатия на тормоз
	
	public static boolean isEmergencyRunning = false; //аварийка запущена ?	
	
	public static boolean isPowerRelayON = false; //главное реле ВКЛ?
	public static boolean isCarLightFarON = false; //дальний свет ВКЛ?
	public static boolean isUserLightFarON = false; //дальний свет ВКЛ с ручного пульта?
	public static boolean isBottomLightON = false; //нижний свет ВКЛ?
	public static boolean isEngineLightON = false; //передний свет двигателя ВКЛ?
	public static boolean areBreaksLightsON = true; //стоп-сигналы ВКЛ?
	public static boolean isInnerLightON = false; //внутренний свет ВКЛ?
	public static boolean isWheelsLightOn = false; //освещение дисков колес ВКЛ?
	public static boolean areParkingLightsOn = true; //габаритные огни ВКЛ?
	public static boolean areTurnLightsON = false; //поворотники ВКЛ?
	public static boolean isTurnLightON = false; //поворотник ВКЛ?
	public static boolean isPowerLightON = true; //GTA LIGHTS ON ?
	
	
	/**
	 * CarEngineModule ramps power differently per gear. Gears 3 and 5 skip voltage feedback
	 * regulation.
	 */
	public static int gear = 5; // 0-ручник 1-большой газ 2-быстрый 3-средний 4-медленный с) 5-нейтральзад 
	public static boolean isReverseGear = false; //установлен реверс ?
	public static boolean isFeedBackPowerReg = false; //включена ли обратная связь регулировки мощности
	public static int enginePower = 0;
	/**
	 * While isFeedBackPowerReg is true, this value replaces enginePower in the power byte.
	 */
	public static int enginePowerFBR = 0; //мощность двигателя с обратной связью по напряжению при нажатии на газ
	public static int powerDownStep = 0;
	
	/**
	 * CarEngineModule parses these as whole numbers of tenths of a volt, so "125" is shown as
	 * 12.5.
	 */
	public static String s_batteryChargeLvl = "0.0";
	public static String s_engineVoltageLvl = "0.0";
	
	//SETTINGS
	public static int settings_carVolume = 0; //громкость авто
	public static int settings_deltaU = 0; //дельтаU
	public static int settings_breaksEffort = 0; //максимальное усилие торможения
	public static int settings_steerageSensivity = 0; //чувствительность руля
	public static boolean settings_autoTurnSingal = false; //автоматическое ВЫКЛение поворотника
	
	//FRAM
	public static String db_pilotName = "TEST PILOT"; //имя пилота
	
	//PROTECTION_MODE
	public static boolean isBlocked = false; //блокировка от охранной сигнализации
	
	//LIGHTS SETTINGS
	public static int innerLight = 0; //яркость внутреннего освещения
	
	//ALARM SETTINGS
	public static int alarmLength = 15; //длина потока тонов аварийной
	public static int hornSound = 1; //номер тона клаксона
	
	//SOUND PACK
	public static String sound_speedUp = "0001";
	public static String sound_horn_1 = "0008";
	public static String sound_engineNoLoad = "000B";
	public static String sound_engineStop = "000C";
	public static String sound_engineStart = "000E";	
	public static String sound_RPM_max = "000F";
	public static String sound_breaksShort = "0011";
	public static String sound_horn_2 = "0012";
	public static String sound_horn_3 = "0013";
	public static String sound_horn_4 = "0014";
}
