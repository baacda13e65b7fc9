/*
 * Turns raw controller bytes into parsed rows. parseControllerResponse splits the buffer into
 * frames with divideByCommands, and getInfo maps each frame to a three-string row whose first
 * entry names the reading. makeByte and formatToDecimail are standalone formatting helpers.
 */
package ru.dalnotia.wificardriver;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

public class Parser {
	private static String LOG_PARSER = "log_parser";
	
	private static final int	MESSAGE_START		= 0x3A;		// :
	private static final int	MESSAGE_END			= 0xD;		// \r
	
	private static final String VOLTAGE_LVL			= "010302";
	
	/**
	 * bits[0] is the least significant bit, and bits needs at least eight entries. With only
	 * bits[0] and bits[2] set, the sum is 1 + 4 = 5, which is padded to "05".
	 */
	public static String makeByte(boolean[] bits) {
		int res = 0;
		for(int i=0; i<8; i++) {
			res = res + ((bits[i] ? 1 : 0) << i);
		}
		String result = Integer.toHexString(res).toUpperCase();
		
		if (result.length() == 1) result = "0" + result;
		
		return result;
	}
	
	/**
	 * Null input returns null. Otherwise there is one row per frame in arrival order, so a buffer
	 * with no complete frame yields an empty array.
	 */
	public static String[][] parseControllerResponse(byte [] response) {
		String[][] result = null;
		if(response == null) return result;
		
		String[] str_responses = divideByCommands(response);
		
		if(str_responses.length < 0) {
			return result;
		} else if(str_responses.length == 1) {
			result = new String[1][];
			Log.d(LOG_PARSER, "parseControllerResponse:: command = " + str_responses[0]);
			result[0] = getInfo(str_responses[0]);
		} else {
			result = new String[str_responses.length][];
			for(int i=0; i<str_responses.length; i++) {
				Log.d(LOG_PARSER, "parseControllerResponse:: current command = " + str_responses[i]);
				result[i] = getInfo(str_responses[i]);
			}
		}
		return result;
	}
	
	private static String[] divideByCommands (byte [] response) {
		Vector<String> vector = new Vector<String>();

		// start is the index just after the latest ':', so ":AB\r:CD\r" yields {"AB", "CD"}.
		int start = 0, length;
		
		for(int i = 0; i < response.length; i++) {
			if(response[i] == MESSAGE_START) {
				start = i+1;
			} else if(response[i] == MESSAGE_END) {
				length = i - start;
				byte[] resp_byte = new byte[length];
				System.arraycopy(response, start, resp_byte, 0, length);
				String resp_str = new String(resp_byte);
				vector.add(resp_str);
				continue;
			}
		}
		
		String[] result = vector.toArray(new String[vector.size()]);
		return result;
	}
	
	private static String[] getInfo(String command_str) {
		// Rows stay three empty strings unless a voltage frame of ten or more characters is found.
		// "0103020C0E" gives {"voltage_lvl", "12", "14"}, read from the hex pairs at positions 6-7
		// and 8-9.
		String[] result = new String[]{"","",""};
		
		if(command_str.contains("1DAA55")) {
			Log.d(LOG_PARSER, "Accelerometer data");
		} else if(command_str.length() >= 10 && command_str.startsWith(VOLTAGE_LVL)) {
			int i_charge = 0, i_engine = 0;
			try {
				i_charge = Integer.parseInt(command_str.substring(6, 8), 16);
				i_engine = Integer.parseInt(command_str.substring(8, 10), 16);
			} catch (NumberFormatException e) {
				Log.d(LOG_PARSER, "getInfo:: NumberFormatException: " + e.getMessage());
				return result;
			}
			result[0] = "voltage_lvl";
			result[1] = Integer.toString(i_charge);
			result[2] = Integer.toString(i_engine);
		}
		return result; 
	}
	
	/**
	 * Forcing '.' keeps the separator the same in every locale. At most two fraction digits are
	 * kept and trailing zeros are dropped, so 3.5f prints "3.5".
	 */
	public static String formatToDecimail(float arg) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		
		String pattern = "##.##";
		DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
		
		String s_lvl = decimalFormat.format(arg);
		
		return s_lvl;
	}
}
