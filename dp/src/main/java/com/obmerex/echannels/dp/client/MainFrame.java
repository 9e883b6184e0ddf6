/*
 * An lcdui Form with the fixed title 动态密码 and no items of its own.
 */
package com.obmerex.echannels.dp.client;

import javax.microedition.lcdui.Form;

/**
 * 主画面, 动态密码客户端的菜单挂在此画面上.
 */
public class MainFrame extends Form {
  public MainFrame() {
    super("动态密码");
  }
}
