/*
 * Checked exception that pairs an SMTP failure message with an SmtpErrorCode for
 * ExceptionMapper.fromSmtpException to translate.
 */
package br.com.obnelia.email.exceptions;

/**
 * Exceção de smtp
 * <p/>
 */

public class SmtpException extends Exception {
   /**
    * Package-private so ExceptionMapper can read it; a null code makes the mapper throw
    * NullPointerException.
    */
   SmtpException.SmtpErrorCode code = null;

   public SmtpException(String message, SmtpException.SmtpErrorCode code) {
      super(message);
      this.code = code;
   }

   private SmtpException(String message, Throwable cause, SmtpException.SmtpErrorCode code) {
      super(message, cause);
      this.code = code;
   }

   private SmtpException.SmtpErrorCode getCode() {
      return this.code;
   }

   private void setCode(SmtpException.SmtpErrorCode code) {
      this.code = code;
   }

   /**
    * Only CONNECTION_AUTH_ERROR and SEND_MESSAGE_RECIPIENT_ERROR get their own business codes; the
    * other three map to MAIL_MESSAGE_SEND_GENERIC_ERROR.
    */
   public static enum SmtpErrorCode {
      CONNECTION_AUTH_ERROR("connection_auth_error"),
      CONNECTION_ERROR("connection_error"),
      SEND_MESSAGE_GENERIC_ERROR("send_message_generic_error"),
      SEND_MESSAGE_RECIPIENT_ERROR("send_message_recipient_error"),
      UNKNOWN_ERROR("unknown_error");

      private String value = null;

      private SmtpErrorCode(String value) {
         this.value = value;
      }

      private String getValue() {
         return this.value;
      }
   }
}
