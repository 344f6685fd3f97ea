package br.com.obnelia.emailstorage.entity;

import java.io.Serializable;

/**
 * Serializable draft record with public fields; the private accessors are never called within this
 * class.
 */
public class Draft implements Serializable {

    public Long id;
    public String subject;
    public String sender;
    public String recipients;
    /**
     * Primitive flags default to false when the no-argument constructor is used, unlike the
     * nullable wrapper fields.
     */
    public boolean read;
    public String cc;
    public String bcc;
    public boolean starred;
    public boolean archived;
    public boolean deleted;
    public String labels;
    public String preview;
    /**
     * Nullable; no size is filled in unless a constructor or caller sets it.
     */
    public Integer size;

    public Draft() {
    }

    private Draft(Long id) {
        this.id = id;
    }

    /**
     * The argument order must match the field order used by whoever builds drafts from stored
     * rows.
     */
    public Draft(Long id, String subject, String sender, String recipients, boolean read, String cc, String bcc, boolean starred, boolean archived, boolean deleted, String labels, String preview, Integer size) {
        this.id = id;
        this.subject = subject;
        this.sender = sender;
        this.recipients = recipients;
        this.read = read;
        this.cc = cc;
        this.bcc = bcc;
        this.starred = starred;
        this.archived = archived;
        this.deleted = deleted;
        this.labels = labels;
        this.preview = preview;
        this.size = size;
    }

    private Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    private String getSubject() {
        return subject;
    }

    private void setSubject(String subject) {
        this.subject = subject;
    }

    private String getSender() {
        return sender;
    }

    private void setSender(String sender) {
        this.sender = sender;
    }

    private String getRecipients() {
        return recipients;
    }

    private void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    private boolean isRead() {
        return read;
    }

    private void setRead(boolean read) {
        this.read = read;
    }

    private String getCc() {
        return cc;
    }

    private void setCc(String cc) {
        this.cc = cc;
    }

    private String getBcc() {
        return bcc;
    }

    private void setBcc(String bcc) {
        this.bcc = bcc;
    }

    private boolean isStarred() {
        return starred;
    }

    private void setStarred(boolean starred) {
        this.starred = starred;
    }

    private boolean isArchived() {
        return archived;
    }

    private void setArchived(boolean archived) {
        this.archived = archived;
    }

    private boolean isDeleted() {
        return deleted;
    }

    private void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    private String getLabels() {
        return labels;
    }

    private void setLabels(String labels) {
        this.labels = labels;
    }

    private String getPreview() {
        return preview;
    }

    private void setPreview(String preview) {
        this.preview = preview;
    }

    private Integer getSize() {
        return size;
    }

    private void setSize(Integer size) {
        this.size = size;
    }

}
