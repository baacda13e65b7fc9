/*
 * Builds the frames sent to the car as ASCII text lines. Each frame is a fixed header, a command
 * code with the caller's hex argument, and a fixed trailer ending in CR LF.
 */
package ru.dalnotia.wificardriver;

import java.nio.charset.Charset;

public class CarCommandGenerator {
    final private static String commandSoundBegin = ":010F00010018037E";
    final private static String commandSoundEnd = "7E" + "\r\n";
    final private static String commandRelayBegin = ":01100001000204";
    final private static String commandRelayEnd = "D0FB" + "\r\n";
    final private static String commandSoundLevelPrefix = "03A7";
    final private static String commandSoundModePrefix = "03A9";
    final private static String commandSoundPlayPrefix = "04A1";
    final private static String commandSoundStop = "02A4";

    /**
     * _args[0] picks the frame and _args[1] is copied in as text without checks. For example,
     * ("sound_lvl", "0F") gives ":010F00010018037E03A70F7E\r\n". sound_stop ignores _args[1], and
     * an unknown kind returns an empty array.
     */
    public static byte[] makeByteOutput(String... _args) {
        String command = "";
        switch (_args[0]) {
            case "sound_lvl": command = commandSoundBegin + commandSoundLevelPrefix + _args[1] + commandSoundEnd; break;
            case "sound_mode": command = commandSoundBegin + commandSoundModePrefix + _args[1] + commandSoundEnd; break;
            case "sound_play": command = commandSoundBegin + commandSoundPlayPrefix + _args[1] + commandSoundEnd; break;
            case "sound_stop": command = commandSoundBegin + commandSoundStop + commandSoundEnd; break;
            case "relay": command = commandRelayBegin + _args[1] + commandRelayEnd; break;
            default:break;
        }
        return command.getBytes(Charset.forName("UTF-8"));
    }
}
