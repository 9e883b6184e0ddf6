package examples;

import com.obmerex.echannels.dp.client.PrivateInputDialog;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that asks for a PIN through PrivateInputDialog, waits for the dialog's answer and
 * prints what was typed.
 */
public class PinBoxExample extends MIDlet {

	protected void startApp() {
		final PrivateInputDialog dialog = new PrivateInputDialog(Display.getDisplay(this), "pin", "请输入密码：");
		new Thread() {
			public void run() {
				// shown while holding the dialog, so that its notify comes after the wait
				synchronized (dialog) {
					dialog.show();
					try {
						dialog.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				System.out.println("PIN: " + dialog.getInput());
				notifyDestroyed();
			}
		}.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
