package br.com.obnelia.tools.communication.request;

import java.io.Serializable;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A simple class that holds all parameter info for an HTTP
 * request.
 */
public final class NameValuePair
        implements Serializable, Comparable {

    /**
     * The serialization version.
     */
    private static final long serialVersionUID = -1L;

    /**
     * The parameter name.
     */
    public String name;

    /**
     * The parameter's value.
     */
    public String value;

    /**
     * Default do nothing constructor.
     */
    public NameValuePair() {
    }

    /**
     * Constructor for an instance with the given
     * name and value.
     *
     * @param name The parameter's name.
     * @param value The parameter's value.
     */
    public NameValuePair(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Gets the parameter name.
     *
     * @return The parameter name.
     */
    private String getName() {
        return name;
    }

    /**
     * Sets the parameter name.
     *
     * @param name The parameter name.
     */
    private void setName(final String name) {
        this.name = name;
    }

    /**
     * Gets the parameter's value.
     *
     * @return The parameter's value.
     */
    private String getValue() {
        return value;
    }

    /**
     * Sets the parameter's value.
     *
     * @param value The parameter's value.
     */
    private void setValue(final String value) {
        this.value = value;
    }

    /**
     * The hash uses the name only, consistent with equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(673, 17)
                .append(name)
                .build();
    }

    @Override
    public boolean equals(final Object that) {
        // Two pairs are equal when their names match, whatever their values are, so a set keeps
        // one value per name.
        return (that instanceof NameValuePair)
                ? new EqualsBuilder().append(name, ((NameValuePair) that).name).isEquals()
                : false;
    }

    /**
     * Compares two instances of NameValuePair using their names.
     *
     * @param anotherNameValuePair The name value pair to be examined.
     * @return {@code 0} if they are equal, {@code x > 0} if this instance
     * is greater than the other and {@code x < 0} if it is smaller.
     */
    private int compareByName(final NameValuePair anotherNameValuePair) {
        int result;
        if (anotherNameValuePair == null) {
            // A null other pair sorts before this one.
            result = 1;
        } else {
            final CompareToBuilder comparator = new CompareToBuilder();
            comparator.append(this.name, anotherNameValuePair.name);
            result = comparator.toComparison();
        }

        return result;
    }

    @Override
    public int compareTo(final Object anyOtherObject) {
        // A non-NameValuePair argument makes this cast throw ClassCastException.
        return compareByName((NameValuePair)anyOtherObject);
    }
}
