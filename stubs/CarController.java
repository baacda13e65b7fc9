/*
 * Stand-in for the car's controller (the Wi-Fi module in front of the car's relay and sound boards),
 * which is a device and is not rebuilt here. It lets the app run on this machine:
 *
 *     java stubs/CarController.java [battery]
 *
 * listens on 127.0.0.1:8080 for any number of connections, prints one line for every frame it reads
 * and one when a connection closes, and answers the voltage request on every open connection. battery is the battery level in tenths
 * of a volt (default 95); the engine level follows the power byte of the last relay frame.
 * Point the app at it with car_ip = 127.0.0.1 in the DivisionCarPrefs preferences.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarController {

    static final String RELAY = "01100001000204", SOUND = "010F00010018037E", VOLTAGE = "010300010003FB";
    // names of the relay bits as the app sets them (CarControllerCommands), row 0 then row 1
    static final String[][] BITS = {
            {"power relay", "reverse lights", "brake lights", "left indicator", "right indicator", "bit 0.5", "bottom light", "engine light"},
            {"forward", "back", "turn left", "turn right", "power light", "wheels light", "parking lights", "far light"}};

    static final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    static int battery = 95;
    static volatile int power = 0;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) battery = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
        System.out.println("car listening on 127.0.0.1:8080, battery " + battery);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            out = s.getOutputStream();
            clients.add(out);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b == ':') frame.reset();
                else if (b == '\n') handle(frame.toString(StandardCharsets.US_ASCII).trim());
                else frame.write(b);
            }
        } catch (IOException e) {
            // соединение закрыто приложением
        } finally {
            clients.remove(out);
            System.out.println("connection closed, " + clients.size() + " open");
        }
    }

    static synchronized void handle(String frame) {
        if (frame.startsWith(RELAY) && frame.length() == RELAY.length() + 12) {
            String state = frame.substring(RELAY.length(), RELAY.length() + 8);
            int inner = Integer.parseInt(state.substring(0, 2), 16);
            power = Integer.parseInt(state.substring(2, 4), 16);
            StringBuilder on = new StringBuilder();
            for (int row = 0; row < 2; row++) {
                int bits = Integer.parseInt(state.substring(4 + 2 * row, 6 + 2 * row), 16);
                for (int i = 0; i < 8; i++) if ((bits >> i & 1) == 1) on.append(", ").append(BITS[row][i]);
            }
            System.out.println("relay " + state + ": inner light " + inner + ", power " + power + on);
        } else if (frame.startsWith(SOUND) && frame.endsWith("7E")) {
            String cmd = frame.substring(SOUND.length(), frame.length() - 2);
            if (cmd.startsWith("04A1")) System.out.println("sound play " + cmd.substring(4));
            else if (cmd.startsWith("03A7")) System.out.println("sound level " + cmd.substring(4));
            else if (cmd.startsWith("03A9")) System.out.println("sound mode " + cmd.substring(4));
            else if (cmd.equals("02A4")) System.out.println("sound stop");
            else System.out.println("sound ? " + cmd);
        } else if (frame.equals(VOLTAGE)) {
            int engine = battery * power / 255;
            String answer = String.format("010302%02X%02X", battery, engine);
            int sum = 0;
            for (int i = 0; i < answer.length(); i += 2) sum += Integer.parseInt(answer.substring(i, i + 2), 16);
            byte[] reply = String.format(":%s%02X\r\n", answer, -sum & 0xFF).getBytes(StandardCharsets.US_ASCII);
            System.out.println("voltage request: battery " + battery + ", engine " + engine);
            for (OutputStream out : clients) {
                try {
                    out.write(reply);
                    out.flush();
                } catch (IOException e) {
                    // это соединение уже закрыто
                }
            }
        } else {
            System.out.println("frame " + frame);
        }
    }
}
