/*
 * Checked exception that pairs an IMAP failure message, and optionally its cause, with an
 * ImapErrorCode; ExceptionMapper.fromImapException reads that code to choose a business code.
 */
package br.com.obnelia.email.exceptions;

/**
 * Exceção de imap
 * <p/>
 */

public class ImapException extends Exception {
   /**
    * Package-private so ExceptionMapper in this package can read it; it may be null, which makes
    * the mapper throw NullPointerException.
    */
   ImapException.ImapErrorCode code = null;

   public ImapException(String message, ImapException.ImapErrorCode code) {
      super(message);
      this.code = code;
   }

   public ImapException(String message, Throwable cause, ImapException.ImapErrorCode code) {
      super(message, cause);
      this.code = code;
   }

   private ImapException.ImapErrorCode getCode() {
      return this.code;
   }

   private void setCode(ImapException.ImapErrorCode code) {
      this.code = code;
   }

   /**
    * Eight of these thirteen codes get their own business code in ExceptionMapper;
    * CONNECTION_ERROR, FOLDER_ERROR, MESSAGE_ERROR, ATTACHMENT_ERROR and UNKNOWN_ERROR all become
    * MAIL_MESSAGE_ERROR.
    */
   public static enum ImapErrorCode {
      CONNECTION_AUTH_ERROR("connection_auth_error"),
      CONNECTION_AUTH_ERROR_LOGIN("connection_auth_error_login"),
      CONNECTION_AUTH_ERROR_BLOCKED("connection_auth_error_blocked"),
      CONNECTION_AUTH_ERROR_TIMEOUT("connection_auth_error_timeout"),
      CONNECTION_ERROR("connection_error"),
      FOLDER_ERROR("folder_error"),
      FOLDER_NOT_FOUND("folder_not_found"),
      FOLDER_READ_ONLY("folder_read_only"),
      MESSAGE_ERROR("message_error"),
      MESSAGE_NOT_FOUND("message_not_found"),
      MESSAGE_NOT_SAVED_ON_SENT_FOLDER_ERROR("message_not_saved_on_sent_folder_error"),
      ATTACHMENT_ERROR("attachment_error"),
      UNKNOWN_ERROR("unknown_error");

      private String value = null;

      private ImapErrorCode(String value) {
         this.value = value;
      }

      private String getValue() {
         return this.value;
      }
   }
}
