package br.com.obnelia.email.send;

/**
 * Holds the parameters of a login request.
 */
public final class SendRequest {
    /**
     * The account password.
     */
    public String password;
    /**
     * The account e-mail.
     */
    public String email;
    /**
     * The application type, which names the server configuration.
     */
    public String applicationType;
    /**
     * Getters and setters.
     */

    private String getPassword() {
        return password;
    }

    private void setPassword(final String password) {
        this.password = password;
    }

    private String getEmail() {
        return email;
    }

    private void setEmail(final String email) {
        this.email = email;
    }

    private String getApplicationType() {
        return applicationType;
    }

    private void setApplicationType(final String applicationType) {
        this.applicationType = applicationType;
    }
}
