/*
 * Holds one DPUserInfo row, with the private key kept decrypted as an int; toString prints the id,
 * key, counter and state, with state 1 meaning frozen.
 */
package com.obmerex.echannels.dp.server;

public class DynamicPasswordUser {
	public String userId;
	public int privateKey;
	public int counter;
	public String generateDateTime;
	public String lastActivateTime;
	public int state;
	public int errorCounter;
	public String genTeller;
	
	public DynamicPasswordUser(){}
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("UserID:").append(userId);
		buffer.append("|privateKey=").append(privateKey);
		buffer.append("|Counter=").append(counter);
		buffer.append("|State=").append(state);
		return buffer.toString();
	}
}
