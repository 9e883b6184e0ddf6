/*
 * Plain holder of a device record with public fields; toString prints only the id, privateKey,
 * counter and state, each on its own line, leaving out lastCounter, dates and tellers.
 */
package com.obmerex.echannels.dp.server;

/**
 * <p>Title: 动态密码设备</p>
 */

public class DynamicPasswordClient {
  public String clientId;
  public int    privateKey;
  public int    counter;
  public int    lastCounter;
  public String generateDateTime;
  public String usedDateTime;
  public String genTeller;
  public String usedTeller;
  public int    clientState;

  public String toString() {
      return new StringBuffer("ClientID: ").append(clientId)
                      .append("\nPrivateKey:").append(privateKey)
                      .append("\nCounter:").append(counter)
                      .append("\nState:").append(clientState).toString();
  }

}
