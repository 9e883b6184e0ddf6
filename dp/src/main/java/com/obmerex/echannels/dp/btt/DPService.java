/*
 * Provides two dynamic-password operations as a configurable service: checking a user's password,
 * and producing the index string that tells the user which card cells to enter. initializeFrom
 * reads the tag attributes first. Unless remote access is on, it builds a local
 * DynamicCardService, so it must run before either operation, because the local branch calls
 * cardService. With remoteAccess on, each operation posts a form-encoded request with its action
 * name to remoteURL and reads a reply prefixed with "OK".
 */
package com.obmerex.echannels.dp.btt;

import com.obmerex.echannels.dp.server.DynamicCardService;
import com.obmerex.echannels.dp.server.UserInfo;
import com.obmerex.util.http.HttpRequest;
import com.ibm.dse.base.Service;
import com.ibm.dse.base.Tag;
import com.ibm.dse.base.TagAttribute;

import java.io.IOException;
import java.util.Enumeration;

/**
 *<p>Description: 
 * 提供动态密码生成和校验的两个方法</p>
 */
public class DPService extends Service {

  private boolean remoteAccess = false;
  private String remoteURL;
  /**
   * Passed unchanged as the wait limit to HttpRequest.sendAndWait in both remote calls.
   */
  private long timeOut = 10000;

  private String dbResourceName;
  private String dbResourceVersion;
  
  private DynamicCardService cardService = null;
  
  /**
   * Card settings with their defaults; they are used only when a local DynamicCardService is
   * built, and it receives all three.
   */
  private int unitCount = 3;
  private boolean allowRepeat = false;
  private int errorCount = 4;
  
  public DPService() {
  }

  public DPService(String name) throws IOException {
    super(name);
  }
    
  /**
   * 校验密码 
   * @param userId 用户ID，如客户号，帐号，证件号等，在整个系统中必须唯一
   * @param key 系统名称，多个系统可以使用不同的KEY进行分类
   * @param password 密码 
   * @return 返回密码校验结果，true为通过校验，否则不通过
   * @throws Exception 校验过程出错时抛异常
   */
  public boolean validateUserPassword(String userId,String key,String password) throws Exception {
    if (remoteAccess) {
      String reqData = "userId="+userId+"&password="+password+"&action=validateUser";
      if (key != null)
        reqData += "&key="+key;
      HttpRequest request = new HttpRequest();
      String retValue = request.sendAndWait(remoteURL,reqData,timeOut);
      // Any reply starting with "OK" passes; every other reply is a failed check, not an
      // exception.
      if (retValue.startsWith("OK"))
        return true;
      else {
        return false;
      }
    }
    else {
      return cardService.validateUserPassword(userId,key,password,"DPSVC");
    }
  }    

  /**
   * 获取指定用户的动态密码索引字符串
   * @param userId 用户ID
   * @param key 系统名称
   * @return 返回需要用户输入卡上密码的索引字符串
   * @throws Exception 获取索引出错时抛异常
   */
  public String generateUserPasswordIdx(String userId,String key) throws Exception {
    if (remoteAccess) {
      String reqData = "userId="+userId+"&action=genPassIdx";
      if (key != null)
        reqData += "&key="+key;
      HttpRequest request = new HttpRequest();
      String retValue = request.sendAndWait(remoteURL,reqData,timeOut);
      // Strips the two-character "OK" prefix, so the reply "OKxyz" yields "xyz"; any other reply
      // gives null.
      if (retValue.startsWith("OK"))
        return retValue.substring(2);
      else {
        return null;
      }
    }
    else {
      UserInfo user = cardService.generateUserPasswordIdx(userId,key,"DPSVC");
      // The local result is lastSerial, then cardIdxStr, each followed by ';'.
      if (user != null)
        return user.lastSerial + ";" + user.cardIdxStr + ";";
      else
      	return null;
    }
    
  }
  
  public Object initializeFrom(Tag aTag) {
    Enumeration attrs = aTag.getAttrList().elements();
    while (attrs.hasMoreElements()) {
      TagAttribute attr = (TagAttribute)attrs.nextElement();
      String attrName = attr.getName();
      String attrValue = (String)attr.getValue();
      // Attribute names match exactly and case-sensitively, and unknown names are skipped. A
      // boolean becomes true only for the exact text "true". unitCount and errorCount go through
      // Integer.parseInt, so a non-numeric value throws NumberFormatException.
      if (attrName.equals("remoteAccess"))
        remoteAccess = "true".equals(attrValue);
      else if (attrName.equals("remoteURL"))
        remoteURL = attrValue;      
      else if (attrName.equals("dbResource"))
        dbResourceName = attrValue;
      else if (attrName.equals("dbResourceVersion"))
        dbResourceVersion = attrValue;         
      else if (attrName.equals("unitCount"))
        unitCount = Integer.parseInt(attrValue);  
      else if (attrName.equals("allowRepeat"))
        allowRepeat = "true".equals(attrValue); 
      else if (attrName.equals("errorCount"))
        errorCount = Integer.parseInt(attrValue);       
    }
    
    // Built after the loop, so attribute order does not matter. The data source name is set
    // through a static method, so it applies to DynamicCardService as a class, not to this
    // instance alone.
    if (!remoteAccess) {
      cardService = new DynamicCardService();
      cardService.setUnitCount(unitCount);
      cardService.setAllowRepeat(allowRepeat);
      cardService.setErrorCount(errorCount);
      DynamicCardService.setDataSourceName(this.dbResourceName,this.dbResourceVersion);
    }
    
    return null;
  }  
}
