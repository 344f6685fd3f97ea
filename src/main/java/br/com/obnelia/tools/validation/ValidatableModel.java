/*
 * Gives model objects a reflective isValid: each field is sorted by its declared type into
 * required holders, optional boxes, nested validatables, lists and maps, and each group goes to a
 * matching call in Validators. isValid walks from the runtime class up through each superclass,
 * because getClassFields only sees the fields a class declares itself. The sorting is done once
 * per class and kept in a shared static cache guarded by a lock, so later calls on any instance of
 * that class reuse the same field lists. The result is the AND of every check, and a field that
 * cannot be read counts as a failure.
 */
package br.com.obnelia.tools.validation;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ValidatableModel implements Validatable, Serializable{
	private static final long serialVersionUID = 1L;
	private static final String LOG_TAG = ValidatableModel.class.getSimpleName();
	
	/**
	 * Per-class cache of fields grouped by kind. It is a plain HashMap, so every access to it is
	 * synchronized on the map itself.
	 */
	private static final Map<Class<?>, Map<FieldKind, List<Field>>> sFields = new HashMap<Class<?>, Map<FieldKind, List<Field>>>();
	
	/**
	 * One group per loop in isValid; a field gets at most one kind, chosen by the first matching
	 * test in getClassFields.
	 */
	private enum FieldKind {
		REQUIRED, OPTIONAL, VALIDATABLE, LIST, MAP;
	}
	
	/**
	 * Field marker kept at runtime so reflection can read it; enabled defaults to false.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.FIELD})
	public @interface Optional {
		boolean enabled() default false;
	}
	
	/**
	 * Field settings kept at runtime for reflection; min and max default to the full long range,
	 * the same values the Validator shortcuts pass when a side has no bound.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value={ElementType.FIELD})
	public @interface Constraints {
		boolean required() default false;
		boolean notBlank() default false;
		boolean notNull() default false;
		boolean ignoreNulls() default false;
		boolean allowEmpty() default true;
		long min() default Long.MIN_VALUE;
		long max() default Long.MAX_VALUE;
		boolean ignoreItemErrors() default false;
	}
	
	@Override
	public boolean isValid(){
		// Starts true and is only ANDed or set to false, so one failing field makes the whole
		// result false.
		boolean valid = true;
		Class<?> clazz = getClass();
		new Validators();
		
		// getSuperclass returns null past Object, which ends the walk, so the fields of every
		// ancestor are checked too.
		while(clazz != null){
			List<Field> fields;
			
			fields = getClassFields(clazz, FieldKind.REQUIRED);
			for(Iterator<Field> it = fields.iterator(); it.hasNext();){
				Field field = it.next();
				try {
					// The &= still evaluates the call after an earlier failure, so every field in
					// every group is checked rather than stopping at the first bad one.
					valid &= Validators.validateValueHolder(field, this);
				} catch (IllegalAccessException e) {
					new StringBuilder("Erro validando o objeto ").append(field.getName());
					// A field reflection cannot read counts as invalid, and the loop goes on with
					// the next field.
					valid = false;
				}
			}
			
			fields = getClassFields(clazz, FieldKind.OPTIONAL);
			for(Iterator<Field> it = fields.iterator(); it.hasNext();){
				Field field = it.next();
				try {
					valid &= Validators.validateNullableValueHolder(field, this);
				} catch (IllegalAccessException e) {
					new StringBuilder("Erro validando o objeto ").append(field.getName());
					valid = false;
				}
			}
			
			fields = getClassFields(clazz, FieldKind.VALIDATABLE);
			for(Iterator<Field> it = fields.iterator(); it.hasNext();){
				Field field = it.next();
				try {
					valid &= Validators.validateValidatable(field, this);
				} catch (IllegalAccessException e) {
					new StringBuilder("Erro validando o objeto ").append(field.getName());
					valid = false;
				}
			}
			
			fields = getClassFields(clazz, FieldKind.LIST);
			for(Iterator<Field> it = fields.iterator(); it.hasNext();){
				Field field = it.next();
				try {
					valid &= Validators.validateList(field, this);
				} catch (IllegalAccessException e) {
					new StringBuilder("Erro validando o objeto ").append(field.getName());
					valid = false;
				}
			}
			
			fields = getClassFields(clazz, FieldKind.MAP);
			for(Iterator<Field> it = fields.iterator(); it.hasNext();){
				Field field = it.next();
				try {
					valid &= Validators.validateMap(field, this);
				} catch (IllegalAccessException e) {
					new StringBuilder("Erro validando o objeto ").append(field.getName());
					valid = false;
				}
			}
			
			clazz = clazz.getSuperclass();
		}
		
		return valid;
	}
	
	/**
	 * Returns the cached list of clazz's own fields of the given kind, building the whole kind map
	 * for clazz on first use. The list is the cached one, shared by every instance, so callers
	 * must not change it; a kind with no fields yields an empty list that is also cached.
	 */
	private List<Field> getClassFields(Class<?> clazz, FieldKind kind){
		// The lock covers both the lookup and the scan, so two threads cannot scan the same class
		// at once or read a half-filled map.
		synchronized(sFields){
		Map<FieldKind, List<Field>> fieldsMap = sFields.get(clazz);
		if(fieldsMap == null){
			fieldsMap = new HashMap<FieldKind, List<Field>>();
			sFields.put(clazz, fieldsMap);
			
			List<Field> clazzFields = null;
			// getDeclaredFields includes static and private fields but none inherited; static
			// fields of a matching type are grouped too.
			for(Field field : clazz.getDeclaredFields()){
				// Skips the cache field by name; a field called sFields in a subclass is skipped
				// as well.
				if(!field.getName().equals("sFields")){
					FieldKind fieldKind = null;
					// Lets the validators read private fields; the setting stays on the cached
					// Field objects.
					field.setAccessible(true);
					
					try{
						// Holders, List and Map match on the exact declared type, so a field
						// declared as ArrayList or as a RequiredField subclass is left out, while
						// any Validatable subtype counts; test order decides the kind when more
						// than one could match.
						if(field.getType().equals(RequiredField.class)){
							fieldKind = FieldKind.REQUIRED;
						}else if(field.getType().equals(Box.class)){
							fieldKind = FieldKind.OPTIONAL;
						}else if(Validatable.class.isAssignableFrom(field.getType())){
							fieldKind = FieldKind.VALIDATABLE;
						}else if(field.getType().equals(List.class)){
							fieldKind = FieldKind.LIST;
						}else if(field.getType().equals(Map.class)){
							fieldKind = FieldKind.MAP;
						}
					}catch(IllegalArgumentException e){
						new StringBuilder("Erro validando o objeto ").append(field.getName());
						fieldKind = null;
					}
					
					// Fields of any other type get no kind and are never checked.
					if(fieldKind != null){
						clazzFields = fieldsMap.get(fieldKind);
						if(clazzFields == null){
							clazzFields = new ArrayList<Field>();
							fieldsMap.put(fieldKind, clazzFields);
						}
						clazzFields.add(field);
					}
				}
			}
		}
		
		List<Field> fields = fieldsMap.get(kind);
		
		if(fields == null){
			fields = new ArrayList<Field>();
			fieldsMap.put(kind, fields);
		}
		
		return fields;
		}
	}
}
