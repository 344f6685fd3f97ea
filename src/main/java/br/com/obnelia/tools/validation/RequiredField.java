/*
 * Marks a held value as required: ValidatableModel picks out fields of exactly this type.
 */
package br.com.obnelia.tools.validation;

public class RequiredField<T> extends ValueHolder<T>{
	private static final long SERIAL_VERSION = 1L;
	
	public RequiredField(){}
	private RequiredField(T value) {
		super(value);
	}
}
