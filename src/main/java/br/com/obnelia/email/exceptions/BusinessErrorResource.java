/*
 * Maps business error codes to Android string resources that the UI can show. fromException walks
 * the constants and picks the one whose name equals the exception's ErrorCode name, falling back
 * to UNKNOWN_ERROR. Each constant also stores its ErrorCode's value string as a key, which
 * resourceForKey matches case-insensitively, falling back to GENERIC_ERROR's resource. Several
 * constants share one resource, so different codes can show the same message.
 */
package br.com.obnelia.email.exceptions;

import br.com.obnelia.bolmail.R;

/**
 * fromException matches by constant name, not by key, so a constant named differently from its
 * ErrorCode is unreachable that way. MAIL_MESSAGE_NOT_SAVED_ON_SENT_FOLDER_ERROR differs from
 * MAIL_MESSAGE_SEND_TO_SENT_FOLDER_ERROR and so is matched to that code explicitly there.
 */
public enum BusinessErrorResource {
   LOGIN_GENERIC_ERROR(BusinessException.ErrorCode.LOGIN_GENERIC_ERROR.value, R.string.error_login_generic),
   LOGIN_DATABASE_ERROR(BusinessException.ErrorCode.LOGIN_DATABASE_ERROR.value, R.string.error_login_database),
   /**
    * Shares error_login_generic with LOGIN_GENERIC_ERROR, so a server-side login failure shows the
    * same text as a generic login failure.
    */
   LOGIN_SERVER_ERROR(BusinessException.ErrorCode.LOGIN_SERVER_ERROR.value, R.string.error_login_generic),
   CONNECTION_AUTH_ERROR(BusinessException.ErrorCode.CONNECTION_AUTH_ERROR.value, R.string.error_authentication),
   CONNECTION_AUTH_ERROR_LOGIN(BusinessException.ErrorCode.CONNECTION_AUTH_ERROR_LOGIN.value, R.string.error_authentication_login),
   CONNECTION_AUTH_ERROR_BLOCKED(BusinessException.ErrorCode.CONNECTION_AUTH_ERROR_BLOCKED.value, R.string.error_authentication_blocked),
   CONNECTION_AUTH_ERROR_TIMEOUT(BusinessException.ErrorCode.CONNECTION_AUTH_ERROR_TIMEOUT.value, R.string.error_authentication_timeout),
   MAIL_FOLDER_ERROR(BusinessException.ErrorCode.MAIL_FOLDER_ERROR.value, R.string.error_mail_folder),
   MAIL_FOLDER_NOT_FOUND_ERROR(BusinessException.ErrorCode.MAIL_FOLDER_NOT_FOUND_ERROR.value, R.string.error_mail_folder_not_found),
   MAIL_FOLDER_READ_ONLY_ERROR(BusinessException.ErrorCode.MAIL_FOLDER_READ_ONLY_ERROR.value, R.string.error_mail_folder_read_only),
   MAIL_MESSAGE_ERROR(BusinessException.ErrorCode.MAIL_MESSAGE_ERROR.value, R.string.error_mail_message),
   MAIL_MESSAGE_MOVE_ERROR(BusinessException.ErrorCode.MAIL_MESSAGE_MOVE_ERROR.value, R.string.error_move_folder_generic),
   MAIL_MESSAGE_NOT_FOUND_ERROR(BusinessException.ErrorCode.MAIL_MESSAGE_NOT_FOUND_ERROR.value, R.string.error_mail_message_not_found),
   MAIL_MESSAGE_SEND_GENERIC_ERROR(BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR.value, R.string.new_email_send_generic_error),
   MAIL_MESSAGE_SEND_RECIPIENT_ERROR(BusinessException.ErrorCode.MAIL_MESSAGE_SEND_RECIPIENT_ERROR.value, R.string.new_email_send_recipient_error),
   MAIL_MESSAGE_NOT_SAVED_ON_SENT_FOLDER_ERROR(BusinessException.ErrorCode.MAIL_MESSAGE_SEND_TO_SENT_FOLDER_ERROR.value, R.string.new_email_send_not_saved_on_sent_folder_error),
   MAIL_ATTACHMENT_ERROR(BusinessException.ErrorCode.MAIL_ATTACHMENT_ERROR.value, R.string.error_attachment_message),
   INTERNET_UNAVAILABLE(BusinessException.ErrorCode.INTERNET_UNAVAILABLE.value, R.string.error_internet_unavailable),
   /**
    * These two keys are literals with no ErrorCode behind them, so no BusinessException code
    * reaches them by name; resourceForKey can still reach them by these strings.
    */
   EXTERNAL_STORAGE_ERROR("external_storage_error", R.string.error_external_storage),
   GENERIC_ERROR("generic_error", R.string.error_generic),
   UNKNOWN_ERROR(BusinessException.ErrorCode.UNKNOWN_ERROR.value, R.string.error_unknown);


   /**
    * Holds the lower-case value string of the matching ErrorCode, e.g. "login_server_error"; in
    * this code only resourceForKey compares against it.
    */
   private String key = null;
   /**
    * The constructor replaces this default for every constant, so each constant's resource is the
    * one given in its declaration.
    */
   public Integer resourceId = R.string.error_generic;

   private BusinessErrorResource(String key, Integer resourceId) {
      this.key = key;
      this.resourceId = resourceId;
   }

   /**
    * A null exception, or a code with no matching constant here (for example
    * CRYPTOGRAPHY_ERROR), yields UNKNOWN_ERROR. A non-null exception whose code is null throws
    * NullPointerException.
    */
   public static BusinessErrorResource fromException(BusinessException exception) {

      BusinessErrorResource error = UNKNOWN_ERROR;

      if (exception != null) {
         for(BusinessErrorResource errorTmp : BusinessErrorResource.values()) {
            // Compares enum names with case ignored; e.g. code LOGIN_SERVER_ERROR matches the
            // constant of the same name and yields error_login_generic, while
            // MAIL_MESSAGE_DELETE_ERROR matches nothing and leaves UNKNOWN_ERROR.
            if(exception.code.toString().equalsIgnoreCase(errorTmp.toString())
                  || (errorTmp == MAIL_MESSAGE_NOT_SAVED_ON_SENT_FOLDER_ERROR
                  && exception.code.toString().equalsIgnoreCase(BusinessException.ErrorCode.MAIL_MESSAGE_SEND_TO_SENT_FOLDER_ERROR.toString()))){
               error = errorTmp;
               break;
            }
         }
      }
      return error;
   }

   private Integer getResourceId() {
      return this.resourceId;
   }

   /**
    * Looks up the resource by key string with case ignored; e.g. "Mail_Folder_Error" matches key
    * "mail_folder_error" and returns error_mail_folder, while null or an unmatched key returns
    * error_generic.
    */
   private static Integer resourceForKey(String key) {
      if (key != null) {
         for (BusinessErrorResource status : BusinessErrorResource.values()) {
            if (key.equalsIgnoreCase(status.key)) {
               return status.resourceId;
            }
         }
      }

      return GENERIC_ERROR.resourceId;
   }
}
