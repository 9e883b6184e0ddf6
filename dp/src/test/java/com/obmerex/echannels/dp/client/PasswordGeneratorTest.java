package com.obmerex.echannels.dp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmerex.echannels.dp.algorithm.DynamicPassword;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * PasswordGenerator on MicroEmulator's headless phone with a memory record store; the test types
 * into the screens the MIDlet shows and presses their commands, as a user would.
 */
public class PasswordGeneratorTest {

    @BeforeAll
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    private static MIDlet waitForNewMIDlet(MIDlet previous) throws Exception {
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof PasswordGenerator && midlet != previous && current(midlet) != null) {
                return midlet;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("PasswordGenerator did not start");
    }

    private static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Displayable current(MIDlet midlet) {
        return display(midlet).getCurrent();
    }

    /** Waits for the screen with that title, types text into it and presses 确认. */
    private static void type(MIDlet midlet, String title, String text) throws Exception {
        TextBox box = (TextBox) waitFor(midlet, TextBox.class, title);
        box.setString(text);
        press(midlet, box, "确认");
    }

    private static void press(MIDlet midlet, Displayable screen, String label) throws Exception {
        // a person's pause: the display has shown what it was given before the next key
        Thread.sleep(100);
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                // straight to the MIDlet, the listener of all its screens, so that it has acted on
                // the command when this returns
                ((CommandListener) midlet).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static String expected(String key, int counter) {
        DynamicPassword dp = new DynamicPassword();
        dp.setPrivateKey(key);
        dp.setCounter(counter);
        return dp.getPassword();
    }

    /** The screen shows are queued: waits until one of that type (and title, if given) is current. */
    private static Displayable waitFor(MIDlet midlet, Class type, String title) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            Displayable screen = current(midlet);
            if (type.isInstance(screen) && (title == null || title.equals(screen.getTitle()))) {
                return screen;
            }
            Thread.sleep(1);
        }
        throw new AssertionError("no " + type.getName() + " " + title + " but " + current(midlet).getTitle());
    }

    /** The password on the alert, checked against DynamicPassword's for that key and counter. */
    private static void assertPassword(MIDlet midlet, String key, int counter, String before) throws Exception {
        Alert alert = (Alert) waitFor(midlet, Alert.class, "动态密码");
        String text = alert.getString();
        String shown = text.substring(text.indexOf('\n') + 1, text.indexOf("\nSN:")).trim();
        assertTrue(shown.equals(before) || shown.equals(expected(key, counter)), text);
        assertTrue(text.contains("\nSN:" + (counter + 1) + "\n"), text);
    }

    /** The screen under the password alert, with the menu. */
    private static MainFrame mainFrame(MIDlet midlet) throws Exception {
        Field field = PasswordGenerator.class.getDeclaredField("mainFrame");
        field.setAccessible(true);
        return (MainFrame) field.get(midlet);
    }

    private static int storedRecords() throws Exception {
        // the MIDlet's own store: closing it here would close it for the MIDlet too
        return RecordStore.openRecordStore("PwdGen", false).getNumRecords();
    }

    /** Types a PIN that is not the current one: an error, and back to the menu. */
    private static void wrongPin(MIDlet midlet, String command) throws Exception {
        press(midlet, mainFrame(midlet), command);
        type(midlet, "请输入密码：", "9999");
        Alert error = (Alert) waitFor(midlet, Alert.class, "Error");
        assertEquals("密码错误!", error.getString());
        display(midlet).commandAction(Alert.DISMISS_COMMAND, error);
        waitFor(midlet, MainFrame.class, null);
    }

    /** A later start on the same store: it asks the PIN and goes on from the saved counter. */
    private static MIDlet startAgain(MIDlet previous, String pin, String key, int counter) throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        MIDlet midlet = waitForNewMIDlet(previous);
        String before = expected(key, counter);
        type(midlet, "请输入密码：", pin);
        assertPassword(midlet, key, counter, before);
        return midlet;
    }

    @Test
    public void setupMenusAndLaterStartsOnTheSameStore() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", PasswordGenerator.class.getName()});
        MIDlet midlet = waitForNewMIDlet(null);
        type(midlet, "设定密码:", "1234");
        type(midlet, "重试密码:", "1235");
        Alert error = (Alert) waitFor(midlet, Alert.class, "错误");
        assertEquals("两次输入的密码不一致!", error.getString());
        display(midlet).commandAction(Alert.DISMISS_COMMAND, error);
        assertEquals(0, storedRecords());
        type(midlet, "设定密码：", "1234");
        type(midlet, "重试密码:", "1234");
        type(midlet, "私钥：", "12345678");
        String before = expected("12345678", 100);
        type(midlet, "验证码:", "100");
        assertPassword(midlet, "12345678", 100, before);
        assertEquals(2, storedRecords());

        MainFrame main = mainFrame(midlet);
        before = expected("12345678", 101);
        press(midlet, main, "生成动态密码");
        assertPassword(midlet, "12345678", 101, before);
        press(midlet, main, "关于");
        waitFor(midlet, Alert.class, "关于...");
        press(midlet, main, "退出");

        midlet = startAgain(midlet, "1234", "12345678", 102);

        main = mainFrame(midlet);
        wrongPin(midlet, "修改密码");
        press(midlet, main, "修改密码");
        type(midlet, "请输入密码：", "1234");
        type(midlet, "新密码:", "5678");
        type(midlet, "重试密码:", "5678");
        waitFor(midlet, MainFrame.class, null);
        press(midlet, main, "退出");

        midlet = startAgain(midlet, "5678", "12345678", 103);

        main = mainFrame(midlet);
        wrongPin(midlet, "重置系统");
        press(midlet, main, "重置系统");
        type(midlet, "请输入密码：", "5678");
        type(midlet, "设定私钥：", "87654321");
        before = expected("87654321", 7);
        type(midlet, "验证码:", "7");
        assertPassword(midlet, "87654321", 7, before);
    }
}
