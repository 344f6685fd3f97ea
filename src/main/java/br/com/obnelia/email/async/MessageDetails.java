package br.com.obnelia.email.async;

import br.com.obnelia.emailstorage.entity.Attachment;

import java.util.List;

/*
 *  Carries the mail details.
 */
public final class MessageDetails {
    /**
     * The e-mail id.
     */
    public long id;

    /**
     * The sender of mail.
     */
    public String sender;

    /**
     * The recipient of mail.
     */
    public String recipient;

    /**
     * The copy recipients of mail.
     */
    public String cc;

    /**
     * The blind copy recipients of mail.
     */
    public String bcc;

    /**
     * The message title or subject.
     */
    public String subject;

    /**
     * The message body.
     */
    public String body;

    /**
     * The attachments.
     */
    public List<Attachment> attachments;

    /**
     * The date.
     */
    public long date;

    /**
     * The last update on message.
     */
    public long updatedAt;

    /**
     * The id of message.
     */
    public String messageUid;

    /**
     * Gets the id.
     *
     * @return the id.
     */
    private long getId() {
        // The getters and setters below are private and unused; callers read and write the public
        // fields directly.
        return this.id;
    }

    /**
     * Sets the id.
     *
     * @param id the id.
     */
    private void setId(final long id) {
        this.id = id;
    }

    /**
     * Gets the sender.
     *
     * @return the sender.
     */
    private String getSender() {
        return this.sender;
    }

    /**
     * Sets the sender.
     *
     * @param sender the sender.
     */
    private void setSender(final String sender) {
        this.sender = sender;
    }

    /**
     * Gets the recipient.
     *
     * @return the recipient.
     */
    private String getRecipient() {
        return this.recipient;
    }

    /**
     * Sets the recipient.
     *
     * @param to the recipient.
     */
    private void setRecipient(final String to) {
        this.recipient = to;
    }

    /**
     * Gets the cc.
     *
     * @return the cc.
     */
    private String getCc() {
        return this.cc;
    }

    /**
     * Sets the cc.
     *
     * @param cc the cc.
     */
    private void setCc(final String cc) {
        this.cc = cc;
    }

    /**
     * Gets the bcc.
     *
     * @return the bcc.
     */
    private String getBcc() {
        return this.bcc;
    }

    /**
     * Sets the bcc.
     *
     * @param bcc the bcc.
     */
    private void setBcc(final String bcc) {
        this.bcc = bcc;
    }

    /**
     * Gets the subject.
     *
     * @return the subject.
     */
    private String getSubject() {
        return this.subject;
    }

    /**
     * Sets the subject.
     *
     * @param subject the subject.
     */
    private void setSubject(final String subject) {
        this.subject = subject;
    }

    /**
     * Gets the text.
     *
     * @return the text.
     */
    private String getBody() {
        return this.body;
    }

    /**
     * Sets the text.
     *
     * @param body the text.
     */
    private void setBody(final String body) {
        this.body = body;
    }

    /**
     * Sets the attachments.
     *
     * @param attachments the attachments.
     */
    private void setAttachments(final List<Attachment> attachments) {
        // Stores the caller's list reference as is, so later changes to that list show through
        // here.
        this.attachments = attachments;
    }

    /**
     * Gets the attachments.
     *
     * @return the attachments.
     */
    private List<Attachment> getAttachments() {
        return this.attachments;
    }

    /**
     * Gets the date.
     *
     * @return the date.
     */
    private long getDate() {
        return date;
    }

    /**
     * Sets the date.
     *
     * @param date the date.
     */
    private void setDate(final long date) {
        this.date = date;
    }

    /**
     * Gets the last update.
     *
     * @return the last update.
     */
    private long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Sets the last update.
     *
     * @param updatedAt the last update.
     */
    private void setUpdatedAt(final long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Gets the message-uid.
     *
     * @return the message-uid.
     */
    private String getMessageUid() {
        return messageUid;
    }

    /**
     * Sets the message-uid.
     *
     * @param messageUid the message-uid.
     */
    private void setMessageUid(final String messageUid) {
        this.messageUid = messageUid;
    }
}
