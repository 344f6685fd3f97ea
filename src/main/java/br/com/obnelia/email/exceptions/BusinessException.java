/*
 * Checked exception that tags a message with a business ErrorCode. ExceptionMapper builds these
 * from IMAP and SMTP failures, and BusinessErrorResource turns the code into a string resource for
 * display.
 */
package br.com.obnelia.email.exceptions;

/**
 * Exceção de negocio
 * <p/>
 */

public class BusinessException extends Exception {

   /**
    * Public and may be null; the public constructor stores whatever it is passed without checking.
    */
   public BusinessException.ErrorCode code = null;

   public BusinessException(String message, BusinessException.ErrorCode code) {
      super(message);
      this.code = code;
   }

   private BusinessException(String message, Throwable cause, BusinessException.ErrorCode code) {
      super(message, cause);
      this.code = code;
   }

   private BusinessException.ErrorCode getCode() {
      return this.code;
   }

   private void setCode(BusinessException.ErrorCode code) {
      this.code = code;
   }

   /**
    * BusinessErrorResource.fromException matches on constant names, not values, so renaming a
    * constant here without renaming its resource counterpart sends that code to UNKNOWN_ERROR.
    */
   public static enum ErrorCode {
      LOGIN_GENERIC_ERROR("login_error"),
      LOGIN_DATABASE_ERROR("login_database_error"),
      LOGIN_SERVER_ERROR("login_server_error"),
      CONNECTION_AUTH_ERROR("authentication_error"),
      CONNECTION_AUTH_ERROR_LOGIN("authentication_error_login"),
      CONNECTION_AUTH_ERROR_BLOCKED("authentication_error_blocked"),
      CONNECTION_AUTH_ERROR_TIMEOUT("authentication_error_timeout"),
      MAIL_FOLDER_ERROR("mail_folder_error"),
      MAIL_FOLDER_NOT_FOUND_ERROR("mail_folder_not_found"),
      MAIL_FOLDER_READ_ONLY_ERROR("mail_folder_read_only"),
      MAIL_MESSAGE_ERROR("mail_message_error"),
      MAIL_MESSAGE_NOT_FOUND_ERROR("mail_message_not_found"),
      MAIL_ATTACHMENT_ERROR("mail_attachment_error"),
      MAIL_MESSAGE_SEND_GENERIC_ERROR("mail_message_send_generic_error"),
      MAIL_MESSAGE_SEND_RECIPIENT_ERROR("mail_message_send_recipient_error"),
      MAIL_MESSAGE_SEND_TO_SENT_FOLDER_ERROR("mail_message_send_to_sent_folder_error"),
      MAIL_MESSAGE_DELETE_ERROR("mail_message_delete_error"),
      MAIL_MESSAGE_MOVE_ERROR("mail_message_move_error"),
      INTERNET_UNAVAILABLE("no_network_error"),
      CRYPTOGRAPHY_ERROR("cryptography_error"),
      UNKNOWN_ERROR("unknown_error");

      /**
       * Package-private so BusinessErrorResource can copy it as a resource key; e.g.
       * INTERNET_UNAVAILABLE carries "no_network_error".
       */
      String value = null;

      private ErrorCode(String value) {
         this.value = value;
      }

      private String getValue() {
         return this.value;
      }
   }
}
