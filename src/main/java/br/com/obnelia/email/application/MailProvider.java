package br.com.obnelia.email.application;

/*
 * Enumeração contendo os possíveis domínios de usuários de email
 */
public enum MailProvider {
    /**
     * toString returns the display label rather than the constant name. For example, UOLHOST
     * prints as "Host".
     */
    BOL("BOL"),
    UOL("UOL"),
    UOLHOST("Host"),
    OTHERS("OTHERS");

    private String label;

    MailProvider(String value) {
        label = value;
    }

    @Override
    public final String toString() {
        return label;
    }

}
