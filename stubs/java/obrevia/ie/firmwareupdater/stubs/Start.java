package obrevia.ie.firmwareupdater.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import obrevia.ie.firmwareupdater.R;

/**
 * The start, the host's part only: runs the app under Robolectric, its host here. It starts the
 * firmware server stand-in, puts an MCU stand-in in range, opens the launcher activity and prints
 * the screen; then it reads a user's commands from standard input (see the README), printing the
 * screen after each, until "quit" or the end of the input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        FirmwareServer server = FirmwareServer.start(
                RuntimeEnvironment.getApplication().getString(R.string.firmware_list_url), FirmwareServer.FIRMWARE_FOLDER);
        McuStandIn mcu = new McuStandIn("MCU", "00:11:22:33:44:55");
        McuRadio.putInRange(mcu);
        AndroidHost host = new AndroidHost();
        host.launch();
        System.out.print(host.screen());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            boolean done = true;
            try {
                switch (words[0]) {
                    case "pick":
                        String[] numbers = argument.split("\\s+");
                        done = numbers.length == 2 && host.pick(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
                        break;
                    case "tap":
                        done = host.tap(argument);
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        host.advance(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                        break;
                    case "mcu":
                        if (argument.equals("silent") || argument.equals("talking")) {
                            mcu.silent = argument.equals("silent");
                        } else {
                            mcu.mode = McuStandIn.Mode.valueOf(argument.toUpperCase());
                        }
                        break;
                    case "":
                        break;
                    default:
                        done = false;
                }
            } catch (RuntimeException e) {
                done = false;
            }
            host.runUntilQuiet();
            System.out.println("> " + line.trim() + (done ? "" : "   (not done)"));
            System.out.print(host.screen());
        }
        host.close();
        server.stop();
    }
}
