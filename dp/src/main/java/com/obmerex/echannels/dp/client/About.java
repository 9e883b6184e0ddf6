package com.obmerex.echannels.dp.client;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class About {
  private static String copyright = "Acme动态密码客户端.\n" +
      "Copyright 2005 Acme.\n" +
      "All rights reserved.\n"+
	  "http://www.acme.example";

  private Displayable previous;

  /**
   * Private, because the class is used only through its static method.
   */
  private About() { }

  public static void showAbout(Display display) {
	Alert alert = new Alert("关于...");
	alert.setTimeout(Alert.FOREVER);
    if (display.numColors() > 2) {
      String icon = "/icons/logo.png";
   	  try {
 	    Image image = Image.createImage(icon);
	    alert.setImage(image);
   	  }
   	  catch (IOException e){        
      }
    }
	alert.setString(copyright);      
    display.setCurrent(alert);
  }

}
