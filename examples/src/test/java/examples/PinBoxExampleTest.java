/*
 * Runs PinBoxExample in a headless MicroEmulator, types a PIN into its text box and presses a
 * command, then returns what the example printed. System.out is swapped for a buffer during each
 * run. Each wait polls every 20 ms, up to 500 times. The second run restarts the example only
 * after the first has ended and the launcher is current again.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

public class PinBoxExampleTest {

    /** Starts the example (again, after the first time), types 4321, presses label and returns what it printed. */
    private static String typeAndPress(String label, MIDlet previous) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to an autoflushing UTF-8 buffer, so the printed PIN can be searched for
        // while the example's thread runs.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            if (previous == null) {
                // The first start launches the emulator with in-memory record stores and the
                // example's class; later starts ask the running emulator to start the MIDlet
                // again.
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", PinBoxExample.class.getName()});
            } else {
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
            DisplayAccess display = null;
            for (int i = 0; i < 500 && (display == null || !(display.getCurrent() instanceof TextBox)); i++) {
                Thread.sleep(20);
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                // Only a new instance counts, so a second run does not take the display of the one
                // that has ended.
                if (midlet instanceof PinBoxExample && midlet != previous) {
                    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
                }
            }
            TextBox box = (TextBox) display.getCurrent();
            assertEquals("请输入密码：", box.getTitle());
            box.setString("4321");
            // getCommands is not public, so it is opened by reflection to find the command with
            // the wanted label.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            Vector commands = (Vector) getCommands.invoke(box);
            for (int i = 0; i < commands.size(); i++) {
                if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
                    display.commandAction((Command) commands.elementAt(i), box);
                }
            }
            for (int i = 0; i < 500 && printed.toString("UTF-8").indexOf("PIN: ") == -1; i++) {
                Thread.sleep(20);
            }
            // the example ends itself after printing: the next start waits until the launcher is back
            for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
                Thread.sleep(20);
            }
        } finally {
            // Restored in finally, so a failed assertion or wait does not leave System.out
            // captured for later tests.
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void typedPinIsPrintedAfterConfirmAndNotAfterCancel() throws Exception {
        // 确认 confirms. After 取消, the dialog's input is null, which the example prints as PIN:
        // null.
        String printed = typeAndPress("确认", null);
        assertTrue(printed.contains("PIN: 4321"), printed);
        printed = typeAndPress("取消", MIDletBridge.getCurrentMIDlet());
        assertTrue(printed.contains("PIN: null"), printed);
    }
}
