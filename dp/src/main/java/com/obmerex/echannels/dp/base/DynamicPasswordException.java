/*
 * Checked exception for dynamic password operations, optionally carrying one of the four-digit
 * error codes defined here.
 */
package com.obmerex.echannels.dp.base;

public class DynamicPasswordException extends Exception {
   public static final String DB_CONNECTION_ERROR = "0001";
   public static final String DB_ACCESS_ERROR = "0002";
   public static final String USER_NOTEXIST_ERROR = "0003";
   public static final String USER_LOCKED_ERROR = "0004";
   public static final String CARD_NOTEXIST_ERROR = "0005";
   public static final String CARD_USED_ERROR = "0006";

   /**
    * Only the (message, errorCode) constructor sets this; every other constructor leaves it null.
    */
   public String errorCode;

   public DynamicPasswordException() {
   }

   public DynamicPasswordException(String message) {
      super(message);
   }

   public DynamicPasswordException(String message, String errorCode) {
      super(message);
      this.errorCode = errorCode;
   }

   public DynamicPasswordException(Throwable cause) {
      super(cause);
   }

   public DynamicPasswordException(String message, Throwable cause) {
      super(message, cause);
   }
}
