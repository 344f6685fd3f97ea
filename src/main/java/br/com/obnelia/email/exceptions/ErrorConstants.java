package br.com.obnelia.email.exceptions;

/**
 * Constants for the app
 * <p/>
 */

public final class ErrorConstants {

   /**
    * Code that identifies a wrong user/password error.
    */

   public static final String WRONG_PASSWORD_CODE = "WRONG_USER_PASSWORD";
}
