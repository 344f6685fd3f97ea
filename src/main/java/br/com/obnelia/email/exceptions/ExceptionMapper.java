/*
 * Translates low-level IMAP and SMTP exceptions into BusinessException so callers deal with one
 * set of codes. Each method tests the source code against a fixed chain of enum constants. It
 * keeps the caller's message but does not attach the source exception as the cause. When nothing
 * matches, it falls back to a generic mail code.
 */
package br.com.obnelia.email.exceptions;

public final class ExceptionMapper {

   /**
    * Cria uma instancia da exceção de negocio com base na exceção do Imap
    *
    * @param errorMessage : Mensagem de erro
    * @param exception    : "Origem"
    * @return exceção de negocio correspondente
    */
   public static BusinessException fromImapException(String errorMessage, ImapException exception) {

      BusinessException businessException;

      // Calling equals on exception.code means a null exception or a null code throws
      // NullPointerException instead of reaching the fallback; the order of the branches does not
      // matter because the codes are distinct.
      if (exception.code.equals(ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR);
      } else if (exception.code.equals(ImapException.ImapErrorCode.MESSAGE_NOT_FOUND)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_NOT_FOUND_ERROR);
      } else if (exception.code.equals(ImapException.ImapErrorCode.FOLDER_NOT_FOUND)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_NOT_FOUND_ERROR);
      } else if (exception.code.equals(ImapException.ImapErrorCode.MESSAGE_NOT_SAVED_ON_SENT_FOLDER_ERROR)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_TO_SENT_FOLDER_ERROR);
      } else if (exception.code.equals(ImapException.ImapErrorCode.FOLDER_READ_ONLY)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_FOLDER_READ_ONLY_ERROR);
      } else if (exception.code.equals(ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR_LOGIN)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR_LOGIN);
      } else if (exception.code.equals(ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR_BLOCKED)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR_BLOCKED);
      } else if (exception.code.equals(ImapException.ImapErrorCode.CONNECTION_AUTH_ERROR_TIMEOUT)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR_TIMEOUT);
      } else {
         // Catches CONNECTION_ERROR, FOLDER_ERROR, MESSAGE_ERROR, ATTACHMENT_ERROR and
         // UNKNOWN_ERROR; e.g. an IMAP ATTACHMENT_ERROR becomes MAIL_MESSAGE_ERROR, not
         // MAIL_ATTACHMENT_ERROR, and so shows error_mail_message.
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_ERROR);
      }

      return businessException;
   }

   /**
    * Cria uma instancia da exceção de negocio com base na exceção do Smtp
    *
    * @param errorMessage : Mensagem de erro
    * @param exception    : "Origem"
    * @return exceção de negocio correspondente
    */

   public static BusinessException fromSmtpException(String errorMessage, SmtpException exception) {
      BusinessException businessException;

      // The null rules match the IMAP method: a null exception or a null code throws
      // NullPointerException.
      if (exception.code.equals(SmtpException.SmtpErrorCode.CONNECTION_AUTH_ERROR)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.CONNECTION_AUTH_ERROR);
      } else if (exception.code.equals(SmtpException.SmtpErrorCode.SEND_MESSAGE_RECIPIENT_ERROR)) {
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_RECIPIENT_ERROR);
      } else {
         // CONNECTION_ERROR, SEND_MESSAGE_GENERIC_ERROR and UNKNOWN_ERROR all end here, so a lost
         // SMTP connection is reported as a generic send failure.
         businessException = new BusinessException(errorMessage, BusinessException.ErrorCode.MAIL_MESSAGE_SEND_GENERIC_ERROR);
      }

      return businessException;
   }
}
