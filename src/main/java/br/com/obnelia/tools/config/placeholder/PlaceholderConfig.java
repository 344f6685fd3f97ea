/*
 * Base for Validatable configs that keep a subclass-supplied map of placeholder names to values
 * and expand #{name} tokens in text with commons-lang StrSubstitutor. Cloning is a shallow copy
 * through Object.clone.
 */
package br.com.obnelia.tools.config.placeholder;

import br.com.obnelia.tools.validation.Validatable;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public abstract class PlaceholderConfig implements Validatable, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	private static final char[] placeholderChars = {'#', '{', '}'};

	protected abstract Map<String, String> getPlaceholders();

	/**
	 * Returns false and stores nothing for a blank key, a null value, or a key containing '#', '{'
	 * or '}', since such a key could not be written inside a #{...} token. For example, "user" is
	 * stored and "a}b" is rejected. An existing key is overwritten.
	 */
	private boolean putPlaceholder(String key, String value) {

		boolean inserted = false;

		if (StringUtils.isNotBlank(key) && value != null) {

			boolean avaliable = true;
			int i = 0;

			while (i < placeholderChars.length && avaliable) {
				avaliable = key.indexOf(placeholderChars[i++]) == -1;
			}

			if (avaliable) {
				getPlaceholders().put(key, value);
				inserted = true;
			}

		}

		return inserted;
	}

	private void putAllFrom(PlaceholderConfig otherHolder) {

		if (otherHolder != null) {
			getPlaceholders().putAll(otherHolder.getPlaceholders());
		}

	}

	/**
	 * Tokens with no matching entry stay in the text unchanged. If substitution throws, the input
	 * is returned as it was.
	 */
	private String substitute(String content) {
		try {
			content = StrSubstitutor.replace(content, getPlaceholders(), "#{", "}");
		} catch (Exception e) {

		}
		return content;
	}

	private String getPlaceholder(String key) {
		return StringUtils.isNotBlank(key) ? getPlaceholders().get(key) : null;
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Copies field by field, so any map the subclass keeps in a field is shared with the copy.
	 * Returns null if cloning is refused.
	 */
	private PlaceholderConfig copy() {
		PlaceholderConfig copy = null;

		try {
			copy = (PlaceholderConfig) super.clone();
		} catch (CloneNotSupportedException e) {

		}

		return copy;
	}

}
