/*
 * Wraps a hidden numeric entry box of up to 8 digits, so a caller can show it, wait on the dialog
 * object and then read the result. commandAction stores the text only on OK, and on any command
 * wakes one thread waiting on the dialog's monitor.
 */
package com.obmerex.echannels.dp.client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PrivateInputDialog implements CommandListener {
  protected Command cancelCommand;
  protected Command okCommand;

  private boolean isOk = false;
  private String userInput;

  private Display display;
  private TextBox textBox;

  public PrivateInputDialog(Display display, String name, String label) {
    cancelCommand = new Command("取消", Command.CANCEL, 3);
    okCommand = new Command("确认", Command.OK, 3);
    this.display = display;

    textBox = new TextBox(label, "", 8, TextField.PASSWORD | TextField.NUMERIC);
    textBox.addCommand(okCommand);
    textBox.addCommand(cancelCommand);
    textBox.setCommandListener(this);
  }

  public void show() {
    display.setCurrent(textBox);
  }

  // 取消时返回null
  public synchronized String getInput() {
    // Null unless OK was pressed since the last reset. A Cancel after an earlier OK does not clear
    // isOk, so reset must run before each reuse.
    return isOk ? userInput : null;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      isOk = true;
      userInput = textBox.getString();
    }
    synchronized (this) {
      this.notify();
    }
  }

  public void reset() {
    textBox.setString("");
    isOk = false;
  }

}
