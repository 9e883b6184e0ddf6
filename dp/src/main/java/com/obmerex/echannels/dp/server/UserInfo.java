/*
 * Holds one user's record plus the layout fields of their card, and renders it as plain text or
 * HTML. Each renderer prints user id, state and use count, then builds a fresh CardInfo from the
 * card fields and appends that object's own rendering.
 */
package com.obmerex.echannels.dp.server;

public class UserInfo {
	public String cardInfo;
	public String userId;
	public int    state;
	public int    usedCounter;
	public int    errorCounter;
	public String lastSerial;
	public String lastActivateTime;
	public String cardString;
	public int    cardLen;
	public String cardIdxStr;
	public int    lenPerUnit;
	public int    columnNum;
	public String generateDateTime;
	public String genTeller;
	
	public String toString(){
		StringBuffer result = new StringBuffer();
		result.append("UserID:\t" );
		result.append(userId);
		result.append("\nUserState:\t");
		result.append(String.valueOf(state));
		result.append("\nUsedCount:\t");
		result.append(String.valueOf(usedCounter));
		result.append("\n\nCard Info:\n");
		
		// The card fields map across as cardIdxStr to idxStr and lenPerUnit to unit; cardInfo is
		// not passed on, so cardNo gets fixed text and cardState 0.
		CardInfo card = new CardInfo();
		card.cardNo = "unknow";
		card.cardState = 0;
		card.cardString = cardString;
		card.idxStr = cardIdxStr;
		card.unit = lenPerUnit;
		card.columnNum = columnNum;
		
		result.append(card.toString());
		return result.toString();
	}
	
	public String toHTMLString(){
		StringBuffer result = new StringBuffer("<span>");
		result.append("UserID:\t" );
		result.append(userId);
		result.append("<br/>UserState:\t");
		result.append(String.valueOf(state));
		result.append("<br/>UsedCount:\t");
		result.append(String.valueOf(usedCounter));
		// The span closes here, so the card's HTML is appended after it rather than inside it.
		result.append("<br>Card Info:</span>");
		
		CardInfo card = new CardInfo();
		card.cardNo = "unknow";
		card.cardState = 0;
		card.cardString = cardString;
		card.idxStr = cardIdxStr;
		card.unit = lenPerUnit;
		card.columnNum = columnNum;
		
		result.append(card.toHTMLString());
		return result.toString();
	}

}
