/*
 * A MIDlet that keeps a private key on the device, encrypted under a numeric PIN, together with a
 * counter, and produces one dynamic password from them at a time. Two records hold the state:
 * record 1 is the encrypted key and record 2 the counter. restoreOptions reads them at first
 * start; saveOptions writes them after each generation and on pause or exit. commandAction drives
 * the screens. currentOp names the running operation and currentInput the step within it, and
 * doOkCommand dispatches on currentOp to a step handler.
 */
package com.obmerex.echannels.dp.client;

import com.obmerex.echannels.dp.algorithm.DynamicPassword;
import com.obmerex.util.crypt.Des;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PasswordGenerator
    extends MIDlet implements CommandListener {
  private Command aboutCommand;
  private Command exitCommand;
  private Command resetCommand;
  private Command changePassCommand;
  private Command genPassCommand;

  private Command okCommand;
  private Command cancelCommand;

  private Command okCommand1;
  private Command cancelCommand1;

  private String password;
  private String retryPassword;

  /**
   * privateKey is the plain key in memory. savedPrivateKey is that key after Des.encrypt with the
   * PIN, as kept in record 1.
   */
  private byte[] privateKey;
  private byte[] savedPrivateKey;
  private byte[] shaValue;

  // 验证码
  private int counter = 1;

  private Display display;
  private Alert alert;
  private Alert errorAlert;
  private TextBox textBox;
  private TextBox digitalBox;

  private final String optionsName = "PwdGen";
  private RecordStore optionsStore;

  /**
   * firstTime keeps startApp's one-time work from repeating, because a MIDlet's startApp runs
   * again on every resume. firstUse is set by restoreOptions when no saved key exists.
   */
  private boolean firstTime = true;
  private boolean firstUse = false;
  private boolean isOk = false;

  private String genPassword;

  /**
   * Step within the current operation. It reuses the operation constants below as step codes, so
   * an equal currentInput and currentOp need not mean the same thing.
   */
  private int currentInput;

  private final static int SETUP = 0;
  private final static int RESET = 1;
  private final static int CHANGE_PASSWORD = 2;
  private final static int INPUT_PASSWORD = 3;
  private final static int INPUT_PASSWORD2 = 4;

  /**
   * reset and changePassword set this to RESET or CHANGE_PASSWORD but start their step at
   * INPUT_PASSWORD. That is how doReset and doChangePassword know to check the PIN first.
   */
  private int currentOp;

  public PasswordGenerator() {
    display = Display.getDisplay(this);

    exitCommand = new Command("退出", Command.EXIT, 1);

    okCommand = new Command("确认", Command.OK, 3);
    cancelCommand = new Command("取消", Command.CANCEL, 3);

    okCommand1 = new Command("确认", Command.OK, 3);
    cancelCommand1 = new Command("取消", Command.CANCEL, 3);

    aboutCommand = new Command("关于", Command.HELP, 30);
    resetCommand = new Command("重置系统", Command.ITEM, 10);
    changePassCommand = new Command("修改密码", Command.ITEM, 10);
    genPassCommand = new Command("生成动态密码", Command.ITEM, 10);

    firstTime = true;
    // PIN box: hidden numeric entry of up to 8 digits. digitalBox shows its digits and takes the
    // private key and the counter.
    textBox = new TextBox("", "", 8, TextField.PASSWORD | TextField.NUMERIC);
    textBox.addCommand(okCommand);
    textBox.addCommand(cancelCommand);
    textBox.setCommandListener(this);

    digitalBox = new TextBox("", "", 8, TextField.NUMERIC);
    digitalBox.addCommand(okCommand1);
    digitalBox.addCommand(cancelCommand1);
    digitalBox.setCommandListener(this);

    alert = new Alert("动态密码");
    try {
      Image image = Image.createImage("/icons/logo.png");
      alert.setImage(image);
    }
    catch (IOException e) {}
    alert.setTimeout(Alert.FOREVER);

    errorAlert = new Alert("错误");
    errorAlert.setString("两次输入的密码不一致!");
    errorAlert.setType(AlertType.ERROR);

    mainFrame = new MainFrame();
    mainFrame.addCommand(exitCommand);
    mainFrame.addCommand(resetCommand);
    mainFrame.addCommand(changePassCommand);
    mainFrame.addCommand(genPassCommand);

    mainFrame.addCommand(aboutCommand);
    mainFrame.setCommandListener(this);

  }

  private void doPinInput(int inputType, String label, int length) {
    currentInput = inputType;
    textBox.setTitle(label);
    textBox.setString("");
    textBox.setMaxSize(length);
    // 已是当前画面时不再设置: MicroEmulator对当前画面重复setCurrent后不再接收按键
    if (display.getCurrent() != textBox) {
      display.setCurrent(textBox);
    }
  }

  private void doDigitalInput(int inputType, String label, int length) {
    currentInput = inputType;
    digitalBox.setTitle(label);
    digitalBox.setString("");
    digitalBox.setMaxSize(length);
    // 已是当前画面时不再设置: MicroEmulator对当前画面重复setCurrent后不再接收按键
    if (display.getCurrent() != digitalBox) {
      display.setCurrent(digitalBox);
    }
  }

  protected void startApp() throws MIDletStateChangeException {
    // On first start it loads the store. A device with no saved key then goes to setup; otherwise
    // the user is asked for the PIN that unlocks the key.
    if (firstTime) {
      // 读取Option数据
      openOptions();
      restoreOptions();

      // 显示输入口令画面
      if (firstUse) {
        setup();
      }
      else {
        currentOp = INPUT_PASSWORD;
        doPinInput(INPUT_PASSWORD, "请输入密码：", 8);

      }
      firstTime = false;
    }
  }

  private void setup() {
	currentOp = SETUP;
    doPinInput(SETUP, "设定密码:", 8);
  }

  private void reset() {
	currentOp = RESET;
    doPinInput(INPUT_PASSWORD, "请输入密码：", 8);
  }

  private void changePassword() {
	currentOp = CHANGE_PASSWORD;
    doPinInput(INPUT_PASSWORD, "请输入密码：", 8);
  }

  private void showPasswordForm() {
    // The alert shows the password, the counter after generation and the current time. It never
    // times out, and mainFrame follows once it is dismissed.
    Date curDate = Calendar.getInstance().getTime();
    alert.setString("密码:\n      " + genPassword +
                     "\nSN:" + counter + "\nCT:" + curDate.toString());
    display.setCurrent(alert, mainFrame);
  }

  protected void pauseApp() {
    saveOptions();
  }

  protected void destroyApp(boolean force) throws MIDletStateChangeException {
    saveOptions();
    closeOptions();
  }

  /**
   * Both OK commands, and both cancels, lead to the same handlers, so the result depends on
   * currentOp, not on which box raised the command.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) {
      try {
        destroyApp(false);
        notifyDestroyed();
      }
      catch (Exception e) {}
    } else if (command == resetCommand) {
      reset();
    } else if (command == changePassCommand) {
      changePassword();
    } else if (command == aboutCommand) {
      About.showAbout(display);
    } else if (command == okCommand) {
      doOkCommand();
    } else if (command == cancelCommand) {
      doCancelCommand();
    } else if (command == okCommand1) {
      doOkCommand();
    } else if (command == cancelCommand1) {
      doCancelCommand();
    } else if (command == genPassCommand) {
      doGenPassword();
    }
  }

  private void doCancelCommand() {
    // Cancelling the startup unlock or the first setup exits the MIDlet, since both come before
    // the main screen is first shown. Cancelling a reset or PIN change returns to the main screen.
    if (currentOp == PasswordGenerator.INPUT_PASSWORD) {
      try {
        destroyApp(false);
        notifyDestroyed();
      }
      catch (Exception e) {}
    }
    else if (currentOp == SETUP) {
      try {
        destroyApp(false);
        notifyDestroyed();
      }
      catch (Exception e) {}
    }
    else if (currentOp == RESET) {
      display.setCurrent(mainFrame);
    }
    else if (currentOp == CHANGE_PASSWORD) {
      display.setCurrent(mainFrame);
    }
  }

  private void doOkCommand() {
    if (currentOp == PasswordGenerator.INPUT_PASSWORD) {
      doGenPassword();
    }
    else if (currentOp == SETUP) {
      doSetup();
    }
    else if (currentOp == RESET) {
      doReset();
    }
    else if (currentOp == CHANGE_PASSWORD) {
      doChangePassword();
    }
  }

  private void doGenPassword() {
    // Uses the PIN box's current text. When called from the main screen's command, that is
    // whatever was last left in the box.
    password = textBox.getString();
    if (password == null) {
      notifyDestroyed();
      return;
    }

    // 使用算法
    Des des = new Des();
    // Recovers the plain key by passing the PIN and savedPrivateKey to Des.decrypt, the reverse of
    // what saveOptions stores.
    privateKey = des.decrypt(password,savedPrivateKey);

    // 使用算法生成动态密码
    DynamicPassword passGen = new DynamicPassword();
    passGen.setCounter(counter);
    passGen.setPrivateKey(privateKey);
    genPassword = passGen.getPassword();
    // The counter is read back so the next generation continues from the value DynamicPassword
    // leaves, and saveOptions persists it before the password is shown.
    counter = passGen.getCounter();

    // 保存数据
    saveOptions();

    // 显示动态密码数据
    showPasswordForm();
  }

  // 输入步骤: 0 新密码, 1 重试密码, 2 私钥, 3 当前密码, 4 验证码
  private void doSetup() {
    if (currentInput == SETUP) {
        password = textBox.getString();
        doPinInput(RESET, "重试密码:", 8);
    }
    else if (currentInput == RESET) {
      retryPassword = textBox.getString();
      // On a mismatch the flow restarts at the new-PIN step: the title and text are reset, the
      // step returns to SETUP, and the error alert shows before the PIN box comes back.
      if (!retryPassword.equals(password)) {
        textBox.setTitle("设定密码：");
        textBox.setString("");
        currentInput = SETUP;
        display.setCurrent(errorAlert, textBox);
        return;
      }
      doDigitalInput(CHANGE_PASSWORD, "私钥：", 8);
    }
    else if (currentInput == CHANGE_PASSWORD) {
        privateKey = digitalBox.getString().getBytes();
        doDigitalInput(INPUT_PASSWORD2, "验证码:", 6);
    }
    else if (currentInput == INPUT_PASSWORD2) {
      counter = Integer.parseInt(digitalBox.getString());

      // 使用算法生成动态密码
      DynamicPassword passGen = new DynamicPassword();
      // Same generation as doGenPassword, but with the key just typed as digit-string bytes. The
      // saveOptions call that follows encrypts it under the PIN from the first step and creates
      // records 1 and 2 if the store is empty.
      passGen.setCounter(counter);
      passGen.setPrivateKey(privateKey);
      genPassword = passGen.getPassword();
      counter = passGen.getCounter();

      // 保存数据
      saveOptions();

      // 显示动态密码数据
      showPasswordForm();
    }
  }

  private void doReset() {
    if (currentInput == INPUT_PASSWORD) {
      // A wrong PIN shows showMessage's alert, which is followed by the main screen and so ends
      // the reset. After a correct PIN, the steps match setup's key and counter steps.
      if (!textBox.getString().equals(password)) {
        showMessage("密码错误!");
        return;
      }
      doDigitalInput(CHANGE_PASSWORD, "设定私钥：", 8);
    }
    else if (currentInput == CHANGE_PASSWORD) {
        privateKey = digitalBox.getString().getBytes();
        doDigitalInput(INPUT_PASSWORD2, "验证码:", 6);
    }
    else if (currentInput == INPUT_PASSWORD2) {
      counter = Integer.parseInt(digitalBox.getString());

      // 使用算法生成动态密码
      DynamicPassword passGen = new DynamicPassword();
      passGen.setCounter(counter);
      passGen.setPrivateKey(privateKey);
      genPassword = passGen.getPassword();
      counter = passGen.getCounter();

      // 保存数据
      saveOptions();

      // 显示动态密码数据
      showPasswordForm();
    }

  }

  private void doChangePassword() {
    if (currentInput == INPUT_PASSWORD) {
        if (!textBox.getString().equals(password)) {
          showMessage("密码错误!");
          return;
        }
        doPinInput(SETUP, "新密码:", 8);
    }
    else if (currentInput == SETUP) {
      // The new PIN replaces password at once. The stored key is re-encrypted under it only at the
      // next saveOptions, from the in-memory privateKey.
      password = textBox.getString();
      doPinInput(RESET, "重试密码:", 8);
    }
    else if (currentInput == RESET) {
      retryPassword = textBox.getString();
      if (!retryPassword.equals(password)) {
        textBox.setTitle("新密码：");
        textBox.setString("");
        currentInput = SETUP;
        display.setCurrent(errorAlert, textBox);
        return;
      }
      display.setCurrent(mainFrame);
    }
  }

  void openOptions() {
    try {
      // Opening with create set to true makes the store if it is missing. On failure optionsStore
      // stays null, and saveOptions, restoreOptions and closeOptions then do nothing.
      optionsStore = RecordStore.openRecordStore(optionsName, true);
    }
    catch (RecordStoreException ex) {
      ex.printStackTrace();
      showMessage(ex.getMessage());
      optionsStore = null;
    }
    if (optionsStore == null) {
      showMessage("Store null!");
    }
  }

  void saveOptions() {
    if (optionsStore != null) {
      byte[] countBuf = new byte[4];
      // Writes the counter least significant byte first; for example, 300 (0x012C) becomes {0x2C,
      // 0x01, 0, 0}.
      int value = counter;
      for(int i = 0;i < 4; ++i) {
          countBuf[i] = (byte)value;
          value >>= 8;
      }

      try {
    	System.out.println("Save Options Num: " + optionsStore.getNumRecords());
        // 使用算法
        Des des = new Des();
    	savedPrivateKey = des.encrypt(password,privateKey);

    	// A new store issues record IDs from 1, so the two adds create records 1 and 2, which the
    	// else branch and restoreOptions address directly.
    	if (optionsStore.getNumRecords() == 0) {
          optionsStore.addRecord(savedPrivateKey, 0, savedPrivateKey.length);
          optionsStore.addRecord(countBuf, 0, countBuf.length);
        }
        else {
          optionsStore.setRecord(1, savedPrivateKey, 0, savedPrivateKey.length);
          optionsStore.setRecord(2, countBuf, 0, countBuf.length);
        }
      }
      catch (InvalidRecordIDException ridex) {
        showMessage(ridex.getMessage());
        ridex.printStackTrace();
      }
      catch (RecordStoreException ex) {
        showMessage(ex.getMessage());
        ex.printStackTrace();
      }
    }
  }

  void restoreOptions() {
    if (optionsStore != null) {
      try {
        // An empty store, a null key record or a read error all mark first use, which sends
        // startApp into setup.
        if (optionsStore.getNumRecords() == 0) {
          firstUse = true;
          return;
        }

        System.out.println("storeNum: " + optionsStore.getNumRecords());
        savedPrivateKey = optionsStore.getRecord(1);
        if (savedPrivateKey == null) {
          firstUse = true;
          return;
        }

        byte[] countBuf = optionsStore.getRecord(2);
        if (countBuf != null) {
          // Rebuilds the counter from little-endian bytes: {0x2C, 0x01, 0, 0} gives 0x2C + 1*256 =
          // 300.
          counter = 0;
          int k = 1;
          for (int i = 0; i < countBuf.length; ++i) {
            counter += (countBuf[i] & 0xFF) * k;
            k *= 256;
          }
          System.out.println("Counter:"+counter);
        }
      }
      catch (RecordStoreException ex) {
        showMessage(ex.getMessage());
        ex.printStackTrace();
        firstUse = true;
      }
    }
  }

  void closeOptions() {
    if (optionsStore != null) {
      try {
        optionsStore.closeRecordStore();
        optionsStore = null;
      }
      catch (RecordStoreException ex) {}
    }
  }

  private MainFrame mainFrame;
  /**
   * The alert stays until dismissed and then shows mainFrame, so a failed step returns to the main
   * screen instead of the input box.
   */
  private void showMessage(String message) {
    Alert alertDlg = new Alert("Error");
    alertDlg.setString(message);
    alertDlg.setTimeout(Alert.FOREVER);
    display.setCurrent(alertDlg, mainFrame);
  }

  public static void main(String[] args) {
  }

}
