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

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PinBoxExampleTest {

    @Test
    public void typedPinIsPrintedAfterConfirm() throws Exception {
        System.setProperty("java.awt.headless", "true");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", PinBoxExample.class.getName()});
            DisplayAccess display = null;
            for (int i = 0; i < 500 && (display == null || !(display.getCurrent() instanceof TextBox)); i++) {
                Thread.sleep(20);
                if (MIDletBridge.getCurrentMIDlet() instanceof PinBoxExample) {
                    display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
                }
            }
            TextBox box = (TextBox) display.getCurrent();
            assertEquals("请输入密码：", box.getTitle());
            box.setString("4321");
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            Vector commands = (Vector) getCommands.invoke(box);
            for (int i = 0; i < commands.size(); i++) {
                if ("确认".equals(((Command) commands.elementAt(i)).getLabel())) {
                    display.commandAction((Command) commands.elementAt(i), box);
                }
            }
            for (int i = 0; i < 500 && printed.toString("UTF-8").indexOf("PIN: 4321") == -1; i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("PIN: 4321"), printed.toString("UTF-8"));
    }
}
