/*
 * Holds a single value in a public field that Validator reads directly, choosing its rule from the
 * value's runtime type.
 */
package br.com.obnelia.tools.validation;

import java.io.Serializable;

public abstract class ValueHolder<T> implements Serializable {
	private static final long SERIAL_VERSION = 1L;
	
	public T value;
	
	public ValueHolder(){
	}
	public ValueHolder(T value){
		this.value = value;
	}
	private T getValue(){
		return this.value;
	}
	private void setValue(T value){
		this.value = value;
	}
	private void setRawValue(Object value){
        this.value = (T) value;
    }
}
