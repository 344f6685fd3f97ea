/*
 * Checked exception that carries only a message; the constructor that accepts a cause is private
 * to this class.
 */
package br.com.obnelia.email.exceptions;

/**
 * Exceção de criptografia
 * <p/>
 */

public class CryptographyException extends Exception {

   public CryptographyException(String message) {
      super(message);
   }

   private CryptographyException(String message, Throwable cause) {
      super(message, cause);
   }
}
