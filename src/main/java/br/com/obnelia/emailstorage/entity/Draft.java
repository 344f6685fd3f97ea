/*
 * Holds one mail server setup as plain public fields. These cover incoming and outgoing host, port
 * and SSL flag, an authentication flag, a custom configuration flag, the domain, a password
 * recovery URL and an optional connection timeout. Instances are built either empty or through the
 * full constructor, which copies every argument in declaration order. No method reads or checks
 * the values, so any combination, including nulls, is stored as given.
 */
package br.com.obnelia.emailstorage.entity;

import java.io.Serializable;

/**
 * Serializable server configuration record with public fields; the private accessors are never called within this
 * class.
 */
public class Draft implements Serializable {

    /**
     * Boxed, so it stays null until assigned and can represent a record not yet saved.
     */
    public Long id;
    public String serverName;
    public String incomingHost;
    /**
     * Ports are kept as text and are never parsed here, so a non-numeric or empty value is
     * accepted.
     */
    public String incomingPort;
    /**
     * Primitive flags default to false after the no-argument constructor, unlike the boxed and
     * reference fields, which default to null.
     */
    public boolean incomingSsl;
    public String outgoingHost;
    public String outgoingPort;
    public boolean outgoingSsl;
    public boolean authEnabled;
    public boolean customConfig;
    public String domain;
    public String passwordRecoveryUrl;
    /**
     * Nullable; no connectionTimeout is filled in unless a constructor or caller sets it.
     */
    public Integer connectionTimeout;

    /**
     * Leaves every reference field null and every boolean false.
     */
    public Draft() {
    }

    /**
     * Sets only the id. It is private, so other classes cannot call it.
     */
    private Draft(Long id) {
        this.id = id;
    }

    /**
     * Each argument is stored unchanged, without validation or defaulting. Null hosts, ports,
     * domain, URL or timeout pass straight through.
     */
    public Draft(Long id, String serverName, String incomingHost, String incomingPort, boolean incomingSsl, String outgoingHost, String outgoingPort, boolean outgoingSsl, boolean authEnabled, boolean customConfig, String domain, String passwordRecoveryUrl, Integer connectionTimeout) {
        this.id = id;
        this.serverName = serverName;
        this.incomingHost = incomingHost;
        this.incomingPort = incomingPort;
        this.incomingSsl = incomingSsl;
        this.outgoingHost = outgoingHost;
        this.outgoingPort = outgoingPort;
        this.outgoingSsl = outgoingSsl;
        this.authEnabled = authEnabled;
        this.customConfig = customConfig;
        this.domain = domain;
        this.passwordRecoveryUrl = passwordRecoveryUrl;
        this.connectionTimeout = connectionTimeout;
    }

    private Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    private String getServerName() {
        return serverName;
    }

    private void setServerName(String serverName) {
        this.serverName = serverName;
    }

    private String getIncomingHost() {
        return incomingHost;
    }

    private void setIncomingHost(String incomingHost) {
        this.incomingHost = incomingHost;
    }

    private String getIncomingPort() {
        return incomingPort;
    }

    private void setIncomingPort(String incomingPort) {
        this.incomingPort = incomingPort;
    }

    private boolean isRead() {
        return incomingSsl;
    }

    private void setIncomingSsl(boolean incomingSsl) {
        this.incomingSsl = incomingSsl;
    }

    private String getOutgoingHost() {
        return outgoingHost;
    }

    private void setOutgoingHost(String outgoingHost) {
        this.outgoingHost = outgoingHost;
    }

    private String getOutgoingPort() {
        return outgoingPort;
    }

    private void setOutgoingPort(String outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    private boolean isStarred() {
        return outgoingSsl;
    }

    private void setOutgoingSsl(boolean outgoingSsl) {
        this.outgoingSsl = outgoingSsl;
    }

    private boolean isArchived() {
        return authEnabled;
    }

    private void setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    private boolean isDeleted() {
        return customConfig;
    }

    private void setCustomConfig(boolean customConfig) {
        this.customConfig = customConfig;
    }

    private String getDomain() {
        return domain;
    }

    private void setDomain(String domain) {
        this.domain = domain;
    }

    private String getPasswordRecoveryUrl() {
        return passwordRecoveryUrl;
    }

    private void setPasswordRecoveryUrl(String passwordRecoveryUrl) {
        this.passwordRecoveryUrl = passwordRecoveryUrl;
    }

    private Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    private void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

}
