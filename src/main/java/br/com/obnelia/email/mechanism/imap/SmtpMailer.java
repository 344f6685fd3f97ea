/*
 * Builds and sends outgoing mail over SMTP with JavaMail, one account at a time. getInstance keeps
 * one SmtpMailer per username in a static map and refreshes its host, port, SSL and auth settings
 * on every call; connect turns those settings into a fresh Session and Transport. The create
 * methods assemble a MimeMessage: a plain one, a reply with quoted HTML and inline parts, or a
 * forward wrapping the original. The send methods connect, build through a create method and hand
 * the result to the transport. Every create and send call reconnects first and retries failures up
 * to maxAttempts times.
 */
package br.com.obnelia.email.mechanism.imap;

import android.content.Context;

import br.com.obnelia.email.account.AttachmentManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.SmtpException;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.tools.log.model.business.UOLLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class  SmtpMailer {

	private static final String TAG = "SmtpConnection";

	private static final String CONTENT_TYPE_HTML = "text/html; charset=utf-8";

	/**
	 * Cache keyed by username, created on the first getInstance call and never cleared, so one
	 * account keeps reusing the same SmtpMailer with its session and transport fields.
	 */
	private static HashMap<String, SmtpMailer> instances = null;

	/**
	 * Upper bound of tries for connect and for every create and send loop: the counter starts at 0
	 * and is bumped before each try, and each catch throws once the counter reaches this value, so
	 * at most 5 tries run.
	 */
	private static int maxAttempts = 5;
	/**
	 * Pause in milliseconds between failed create attempts; connect itself retries with no pause.
	 */
	private static int createRetryDelayMs = 100;
	/**
	 * Pause in milliseconds after a failed send attempt, used for SendFailedException and for any
	 * other send failure.
	 */
	private static int sendRetryDelayMs = 500;

	/**
	 * Both are replaced together in connect and nowhere else; messages are built on session and
	 * sent through transport.
	 */
	private Session session = null;
	private Transport transport = null;

	private String username = null;
	private String password = null;
	private String host = null;
	private String port = null;
	private String serverName = null;

	private boolean ssl = false;
	private boolean auth = false;

	/**
	 * Both are 15000 ms and go into mail.smtp.connectiontimeout and mail.smtp.timeout, bounding
	 * the socket connect and each read.
	 */
	private int connectTimeoutMs = 15 * 1000;
	private int timeoutMs = 15 * 1000;

	private SmtpMailer(String username, String password, String host, String serverName, String port,
			boolean ssl, boolean auth) {

		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.auth = auth;
		this.serverName = serverName;
	}

	/**
	 * The SMTP settings come from the Draft's outgoingHost, outgoingPort, serverName,
	 * outgoingSsl and authEnabled.
	 */
	public static SmtpMailer getInstance(String username, String password, Draft serverConfig) {

		// Settings are read from the Draft on every call, so a later call with new server data
		// updates a cached instance before its next connect.
		String host = serverConfig.outgoingHost;
		String port = serverConfig.outgoingPort;
		String serverName = serverConfig.serverName;
		boolean ssl = serverConfig.outgoingSsl;
		boolean auth = serverConfig.authEnabled;

		// For the provider whose name matches MailProvider.UOLHOST, the account's domain is
		// appended to the host: a username of the form name@domain turns host "smtp" into
		// "smtp.domain". A username without '@' gives indexOf -1, so beginIndex is 0 and the whole
		// username is appended.
		if (serverConfig.serverName != null && serverConfig.serverName.equals(MailProvider.UOLHOST.toString())) {

			int beginIndex = (username.indexOf("@") + 1);
			int endIndex = (username.length());

			host += ("." + username.substring(beginIndex, endIndex));
		}

		if (SmtpMailer.instances == null) {

			SmtpMailer.instances = new HashMap<String, SmtpMailer>();
		}

		// Lookup is by username alone, so two Drafts with the same username but different servers
		// share one instance, and the settings from the later call are the ones kept.
		SmtpMailer smtpMailer = SmtpMailer.instances.get(username);

		if (smtpMailer == null) {

			smtpMailer = new SmtpMailer(username, password, host, serverName, port, ssl, auth);

			SmtpMailer.instances.put(username, smtpMailer);

		} else {

			// An existing instance keeps its current session and transport; the new settings only
			// take effect at the next connect, which every create and send method calls first.
			smtpMailer.username = username;
			smtpMailer.password = password;
			smtpMailer.host = host;
			smtpMailer.port = port;
			smtpMailer.ssl = ssl;
			smtpMailer.auth = auth;
			smtpMailer.serverName = serverName;
		}

		return smtpMailer;
	}

	/**
	 * Builds a new Session and Transport on each call, closing and replacing earlier ones.
	 */
	public final synchronized void connect() throws SmtpException{
		// Tries up to maxAttempts times with no pause between tries. Each try either breaks on
		// success or, on the last try, throws an SmtpException, so a normal return means session
		// and transport were both set by this call.
		int attempt = 0;
		while (attempt <= maxAttempts) {

			attempt++;

			try {

				// A new Properties object is built on each try, so settings changed by getInstance
				// are picked up here.
				final Properties props = new Properties();

				props.setProperty("mail.smtp.host", this.host);
				props.setProperty("mail.smtp.port", this.port);
				props.setProperty("mail.smtp.connectiontimeout", String.valueOf(this.connectTimeoutMs));
				props.setProperty("mail.smtp.timeout", String.valueOf(this.timeoutMs));
				props.setProperty("mail.transport.protocol", "smtp");

				// mail.smtp.ssl.enable and mail.smtp.auth are only written when ssl is true; with
				// ssl false both stay unset and the auth flag has no effect on the session.
				if (this.ssl) {

					props.setProperty("mail.smtp.ssl.enable", String.valueOf(this.ssl));
					props.setProperty("mail.smtp.auth", String.valueOf(this.auth));
				}

				// Any earlier transport is closed before it is replaced; a close failure is only
				// logged, so it cannot stop the reconnect.
				if (this.transport != null) {
					try {
						this.transport.close();
					} catch (MessagingException closeError) {
						UOLLog.errorWithException(TAG, "Error closing previous SMTP transport", closeError);
					}
					this.transport = null;
				}

				// Session.getInstance returns a new session on each call, so messages created
				// after this point belong to the new session.
				this.session = Session.getInstance(props);
				StringBuilder sbd= new StringBuilder("Connecting mEmail: ").append(this.username);
				this.transport = this.session.getTransport("smtp");
				// The host is passed in explicitly, while the port comes from mail.smtp.port in
				// the session properties.
				this.transport.connect(this.host, this.username, this.password);

				break;

			} catch (AuthenticationFailedException e) {

				// Bad credentials are not retried: this catch sits ahead of MessagingException,
				// its superclass, and throws CONNECTION_AUTH_ERROR on the first failure after
				// logging and recording an event that carries the username.
				String message = "Error authenticating with SMTP server, message:" + e.getMessage() + ", Attempt: " + attempt;
				StringBuilder sbd = new StringBuilder("mEmail ").append(this.username).append(" ").append(message);
				UOLLog.errorWithException(TAG, sbd.toString(), e);

				HashMap<String, String> credentials = new HashMap<String, String>();
				credentials.put("User", this.username);
				UOLLog.logEventWithAttributes("AuthenticationFailedException", credentials);
				throw new SmtpException(message, SmtpException.SmtpErrorCode.CONNECTION_AUTH_ERROR);

			} catch (MessagingException e) {

				String message = "Error connecting with SMTP server, message: " + e.getMessage() + ", Attempt: " + attempt;
				StringBuilder sbd = new StringBuilder("mEmail ").append(this.username).append(" ").append(message);
				UOLLog.errorWithException(TAG, sbd.toString(), e);

				// On tries 1 to 4 the loop goes straight on to the next try; the fifth failure
				// becomes CONNECTION_ERROR.
				if (attempt >= maxAttempts)
					throw new SmtpException(message, SmtpException.SmtpErrorCode.CONNECTION_ERROR);

				continue;

			} catch (Exception e) {

				String message = "Generic error connecting with SMTP server, message: " + e.getMessage() + ", Attempt: "	+ attempt;
				StringBuilder sbd = new StringBuilder("mEmail ").append(this.username).append(" ").append(message);
				UOLLog.errorWithException(TAG, sbd.toString(), e);

				// A non-messaging failure is retried the same way; on the last try an
				// SmtpException is rethrown as it is, and anything else is wrapped as
				// CONNECTION_ERROR.
				if (attempt >= maxAttempts) {
					if (e instanceof SmtpException)
						throw (SmtpException) e;
					else
						throw new SmtpException(message, SmtpException.SmtpErrorCode.CONNECTION_ERROR);
				}
			}
		}
	}

	/**
	 * Builds an HTML message on the current session. connect runs outside the try, so its
	 * SmtpException goes straight to the caller and is not retried here. Errors while building the
	 * message are retried after createRetryDelayMs and end as SEND_MESSAGE_GENERIC_ERROR on the
	 * fifth try.
	 */
	public final Message createMessage(String to, String cc, String bcc, String subject, String body, List<Attachment> attachments) throws SmtpException {

		Message message = null;
		int attempt = 0;
		while (attempt <= maxAttempts) {

			attempt++;
			StringBuilder sbd = new StringBuilder("OUTBOX :: CREATE MESSAGE [attempt number: ").append(attempt).append("]");
			this.connect();

			try {

				// A normal return from connect leaves session set, so this branch runs and ends
				// with break.
				if (this.session != null) {

					message = new MimeMessage(this.session);
					message.setFrom(getFromAddress(this.username));

					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
					message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
					message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));

					message.setSubject(subject);
					message.setSentDate(new Date());

					List<Attachment> finalAttachments = null;

					// Attachments whose file is missing on disk are dropped; a null or empty list,
					// or one where every file is missing, gives a message with only the body part.
					if (attachments != null && !attachments.isEmpty()) {

						finalAttachments = new ArrayList<Attachment>();

						for (Attachment a : attachments) {

							if ((new File(a.filePath)).exists())
								finalAttachments.add(a);
						}
					}

					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(body, CONTENT_TYPE_HTML);

					Multipart multipart = new MimeMultipart();

					// Attachment parts are added first and the HTML body part last in the
					// multipart.
					if (finalAttachments != null && !finalAttachments.isEmpty()) {

						for (Attachment a : finalAttachments) {

							// The attachment file name is taken from the name field.
							String fileName = a.name;
							String fileUrl = a.filePath;

							MimeBodyPart attachmentPart = new MimeBodyPart();
							FileDataSource source = new FileDataSource(fileUrl);

							attachmentPart.setDataHandler(new DataHandler(source));
							attachmentPart.setFileName(fileName);

							multipart.addBodyPart(attachmentPart);
						}

						multipart.addBodyPart(messageBodyPart);

						message.setContent(multipart);
						// saveChanges, which updates the headers to match the content, is only
						// called on the attachment path.
						message.saveChanges();

					} else {

						multipart.addBodyPart(messageBodyPart);

						message.setContent(multipart);
					}

					break;
				}

			} catch (Exception e) {

				// The message is rebuilt from scratch on the next try, and the last failing try
				// throws, so a half-built message is never returned.
				String errorMessage = "Error creating message: " + e.getMessage();
				e.printStackTrace();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_GENERIC_ERROR);
				else
					SmtpMailer.sleep(createRetryDelayMs);
			}
		}

		return message;
	}

	/*
	 * Quando e responder a mensagem anterior, os anexos tambem devem ser encaminhados
	 */
	public final Message createReplyMessage(String to, String cc, String bcc, String subject, String body, List<Attachment> attachments,
			List<Attachment> inheritedAttachments, String quotedMessage) throws SmtpException {

		// Builds a reply. The new body, a blank spacer div, the quoted message in its own div and
		// a closing hr form one HTML part. New attachments are added as regular parts, inherited
		// ones only as inline parts with a Content-ID. Connect and retry work as in createMessage.
		Message message = null;
		int attempt = 0;
		while (attempt <= maxAttempts) {

			attempt++;
			StringBuilder sbd = new StringBuilder("OUTBOX :: CREATE REPLY MESSAGE [attempt number: ").append(attempt).append("]");
			this.connect();

			try {

				if (this.session != null) {

					message = new MimeMessage(this.session);
					message.setFrom(getFromAddress(this.username));

					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
					message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
					message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));

					message.setSubject(subject);
					message.setSentDate(new Date());

					BodyPart messageBodyPart = new MimeBodyPart();
					String contentHtml = (new StringBuilder(body)).append("<div><br><br></div>").append("<div>").append(quotedMessage).append("</div>").append("<hr>").toString();
					messageBodyPart.setContent(contentHtml, CONTENT_TYPE_HTML);

					Multipart multipart = new MimeMultipart();

					if (attachments != null && !attachments.isEmpty()) {

						for (Attachment a : attachments) {

							String fileName = a.name;
							String fileUrl = a.filePath;

							MimeBodyPart attachmentPart = new MimeBodyPart();
							FileDataSource source = new FileDataSource(fileUrl);

							attachmentPart.setDataHandler(new DataHandler(source));
							attachmentPart.setFileName(fileName);

							multipart.addBodyPart(attachmentPart);
						}
					}

					if (inheritedAttachments != null && !inheritedAttachments.isEmpty()) {

						for (Attachment attachment : inheritedAttachments) {

							// Only inline inherited attachments are carried into the reply.
							if (!attachment.inline) {
								continue;
							}

							String fileName = attachment.name;
							String contentId = attachment.attachmentId;
							String fileUrl = "";

							// The file for an inherited inline part is resolved in order: its own
							// filePath if not blank, else the filePath of the stored attachment
							// with the same attachmentId, else a file named after the attachment
							// in the app cache directory. With no application context fileUrl
							// stays empty and the part is skipped.
							Context appContext = EmailApplication.getInstance().getApplicationContext();
							if (appContext != null) {

								if (attachment.filePath == null || attachment.filePath.trim().length() <=0 ) {

									AttachmentManager attachmentManager = new AttachmentManager();

									Attachment findAttachmentById = attachmentManager.findAttachmentById(attachment.attachmentId, appContext);

									if(findAttachmentById != null && findAttachmentById.filePath != null && findAttachmentById.filePath.trim().length() > 0){
										fileUrl = findAttachmentById.filePath;
									}else {
										fileUrl = appContext.getCacheDir().getAbsolutePath() + "/" + fileName;
									}

								} else {

									fileUrl = attachment.filePath;
								}
							}

							if(fileUrl != null && fileUrl.trim().length() > 0) {
								MimeBodyPart attachmentPart = new MimeBodyPart();
								FileDataSource source = new FileDataSource(fileUrl);

								attachmentPart.setDataHandler(new DataHandler(source));
								attachmentPart.setFileName(fileName);
								// The Content-ID is the attachmentId and the disposition is
								// inline, so cid: references in the quoted HTML can point at this
								// part.
								attachmentPart.setContentID(contentId);
								attachmentPart.setDisposition("inline");

								multipart.addBodyPart(attachmentPart);
							}
						}
					}

					// The HTML body goes after all attachment parts.
					multipart.addBodyPart(messageBodyPart);

					message.setContent(multipart);
					break;
				}

			} catch (Exception e) {

				String errorMessage = "Error creating message: " + e.getMessage();
				e.printStackTrace();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_GENERIC_ERROR);
				else
					SmtpMailer.sleep(createRetryDelayMs);
			}
		}

		return message;
	}

	/**
	 * Quando encaminhar a mensagem anterior, todos os anexos tambem serao encaminhados
	 */
	public final Message createForwardMessage(String to, String cc, String bcc, String subject, String body,
			List<Attachment> attachments, Message originalMessage) throws SmtpException {

		// Builds a forward: the new HTML body first, then a part carrying the original message's
		// content through its DataHandler, then the new attachments. Connect and retry work as in
		// createMessage.
		Message message = null;
		int attempt = 0;
		while (attempt <= maxAttempts) {

			attempt++;
			StringBuilder sbd = new StringBuilder("OUTBOX :: CREATE FORWARD MESSAGE [attempt number: ").append(attempt).append("]");
			this.connect();

			try {

				if (this.session != null) {

					message = new MimeMessage(this.session);
					message.setFrom(getFromAddress(this.username));

					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
					message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
					message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));

					message.setSubject(subject);
					message.setSentDate(new Date());

					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(body, CONTENT_TYPE_HTML);

					Multipart multipart = new MimeMultipart();

					multipart.addBodyPart(messageBodyPart);

					BodyPart forwardPart = new MimeBodyPart();
					forwardPart.setDataHandler(originalMessage.getDataHandler());
					multipart.addBodyPart(forwardPart);

					if (attachments != null && !attachments.isEmpty()) {

						for (Attachment a : attachments) {

							// Only attachments with a null messageUid are added; ones with a uid
							// are taken to be in the forwarded original already.
							if (a.messageUid == null) {

								String fileName = a.name;
								String fileUrl = a.filePath;

								MimeBodyPart attachmentPart = new MimeBodyPart();
								FileDataSource source = new FileDataSource(fileUrl);

								attachmentPart.setDataHandler(new DataHandler(source));
								attachmentPart.setFileName(fileName);

								multipart.addBodyPart(attachmentPart);
							}
						}
					}

					message.setContent(multipart);
					break;
				}

			} catch (Exception e) {

				String errorMessage = "Error creating message: " + e.getMessage();
				e.printStackTrace();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_GENERIC_ERROR);
				else
					SmtpMailer.sleep(createRetryDelayMs);
			}
		}

		return message;
	}

	/**
	 * Sends a plain message: connects, builds it with createMessage and sends it to every
	 * recipient it holds. createMessage calls connect again and replaces the transport opened
	 * here, so the send goes through the newer transport, which belongs to the same session as the
	 * message.
	 */
	public final Message sendMessage(String to, String cc, String bcc, String subject, String body, List<Attachment> attachments) throws SmtpException {

		Message message = null;
		int attempt = 0;
		while (attempt <= maxAttempts) {

			attempt++;
			StringBuilder sbd = new StringBuilder("OUTBOX :: SEND MESSAGE [attempt number: ").append(attempt).append("]");
			// This connect sits outside the try, so a connection failure is thrown to the caller
			// at once; failures from createMessage or from the send are caught below and retried
			// after sendRetryDelayMs.
			this.connect();

			try {

				if (this.transport == null || this.session == null)
					continue;
				else {

					message = this.createMessage(to, cc, bcc, subject, body, attachments);
					// getAllRecipients gathers the TO, CC and BCC lists set in createMessage.
					this.transport.sendMessage(message, message.getAllRecipients());
					// The transport is closed after each send but the field keeps the closed
					// object; the next connect closes it again and replaces it.
					this.transport.close();
					break;
				}

			} catch (SendFailedException e) {

				// SendFailedException, the MessagingException thrown for rejected addresses, is
				// retried like other failures but is reported as SEND_MESSAGE_RECIPIENT_ERROR
				// after five tries; an SmtpException thrown by createMessage falls to the general
				// catch below.
				String errorMessage = "Error sending message, invalid recipients: " + e.getMessage();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_RECIPIENT_ERROR);

				SmtpMailer.sleep(sendRetryDelayMs);

			} catch (Exception e) {

				String errorMessage = "Error sending message: " + e.getMessage();
				e.printStackTrace();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_GENERIC_ERROR);
				else
					SmtpMailer.sleep(sendRetryDelayMs);
			}
		}

		return message;
	}

	/*
	 * Quando e responder a mensagem anterior, os anexos tambem devem ser encaminhados
	 */
	public final Message sendReplyMessage(String to, String cc, String bcc, String subject, String body, List<Attachment> attachments,
			List<Attachment> inheritedAttachments, String quotedMessage) throws SmtpException {

		// Same flow as sendMessage, with createReplyMessage building the message and the error
		// texts naming a reply.
		Message message = null;
		int attempt = 0;
		while (attempt <= maxAttempts) {

		    attempt++;
			StringBuilder sbd = new StringBuilder("OUTBOX :: SEND REPLY MESSAGE [attempt number: ").append(attempt).append("]");
			this.connect();

			try {

				if (this.transport == null || this.session == null) {
					continue;
				} else {

					message = this.createReplyMessage(to, cc, bcc, subject, body, attachments, inheritedAttachments, quotedMessage);
					this.transport.sendMessage(message, message.getAllRecipients());
					this.transport.close();
					break;
				}

			} catch (SendFailedException e) {

				String errorMessage = "Error sending reply message, invalid recipients: " + e.getMessage();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_RECIPIENT_ERROR);

				SmtpMailer.sleep(sendRetryDelayMs);

			} catch (Exception e) {

				String errorMessage = "Error sending reply message: " + e.getMessage();
				e.printStackTrace();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_GENERIC_ERROR);
				else
					SmtpMailer.sleep(sendRetryDelayMs);
			}
		}

		return message;
	}

	/**
	 * Quando encaminhar a mensagem anterior, todos os anexos tambem serao encaminhados
	 */
	public final Message sendForwardMessage(String to, String cc, String bcc, String subject, String body,
			List<Attachment> attachments, Message originalMessage) throws SmtpException {

		// Same flow as sendMessage, with createForwardMessage building the message.
		Message message = null;
		int attempt = 0;
		while (attempt <= maxAttempts) {

			attempt++;
			StringBuilder sbd = new StringBuilder("OUTBOX :: SEND FORWARD MESSAGE [attempt number: ").append(attempt).append("]");
			this.connect();

			try {

				if (this.transport == null || this.session == null)
					continue;
				else {

					message = this.createForwardMessage(to, cc, bcc, subject, body, attachments, originalMessage);

					this.transport.sendMessage(message, message.getAllRecipients());
					this.transport.close();
					break;
				}

			} catch (SendFailedException e) {

				String errorMessage = "Error sending message, invalid recipients: " + e.getMessage();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_RECIPIENT_ERROR);

				SmtpMailer.sleep(sendRetryDelayMs);

			} catch (Exception e) {

				String errorMessage = "Error sending message: " + e.getMessage();
				e.printStackTrace();

				if (attempt >= maxAttempts)
					throw new SmtpException(errorMessage, SmtpException.SmtpErrorCode.SEND_MESSAGE_GENERIC_ERROR);
				else
					SmtpMailer.sleep(sendRetryDelayMs);
			}
		}

		return message;
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt ends the wait early, is printed, and the
	 * caller's retry loop carries on.
	 */
	private static void sleep(long retryDelay) {

		try {

			Thread.sleep(retryDelay);

		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Builds the From address from emailAccount and adds the user's stored name as display name
	 * when one is found; the name lookup uses this.username, which every caller also passes as
	 * emailAccount.
	 */
	private InternetAddress getFromAddress(String emailAccount) throws UnsupportedEncodingException, AddressException {
		String name = null;
		try {
			UserBusiness userBusiness = new UserBusiness();
			// A BusinessException from the lookup is swallowed and leaves name null, so the
			// address then has no display name.
			name = userBusiness.getUserByEmail(this.username).name;
		} catch (BusinessException e) {
		}

		InternetAddress from;

		// An empty name is treated like a missing one; the two-argument InternetAddress
		// constructor encodes the name and may throw UnsupportedEncodingException.
		if (name != null && name.length() > 0) {
			from = new InternetAddress(emailAccount, name);
		} else {
			from = new InternetAddress(emailAccount);
		}

		return from;
	}
}
