/*
 * Fills objects from nested String-keyed maps by reflection, driven by MapKey annotations on
 * classes and fields. bind creates the instance, picks the map level to read from, and hands each
 * annotated field's value to bindField. bindField chooses a strategy by field type: value holders
 * go through toHolder, nested Validatable or PlaceholderConfig objects through a recursive bind,
 * and lists or maps element by element. Entries that no field claims go to a field keyed "*". With
 * validation on, the Validators results decide whether a field's key is removed from the caller's
 * map, and parsed lists and maps are written back into it, so the map passed in is changed in
 * place.
 */
package br.com.obnelia.tools.config.remote;

import br.com.obnelia.tools.config.placeholder.PlaceholderConfig;
import br.com.obnelia.tools.validation.Box;
import br.com.obnelia.tools.validation.RequiredField;
import br.com.obnelia.tools.validation.ValueHolder;
import br.com.obnelia.tools.validation.Validatable;
import br.com.obnelia.tools.validation.Validators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapBinder {

    private static final String  TAG = MapBinder.class.getSimpleName();

    /**
     * Declared fields per class, filled on the first bind of that class and reused afterwards;
     * getDeclaredFields excludes inherited fields, so superclass fields are never bound. Because
     * it is static, it is shared by every MapBinder instance.
     */
    static private final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    /** Chave de mapeamento do campo ou da classe no Map. A chave "*" recebe as entradas nao
     * mapeadas por outros campos. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value={ElementType.FIELD, ElementType.TYPE})
    public @interface MapKey {
        String key();
    }

    /**
     * Instantiates ofType with its no-argument constructor and fills its MapKey fields from
     * values, recursing for nested types. Returns null when instantiation fails, and a partly
     * filled instance when a later reflective set fails, since both exceptions are swallowed
     * below. values must not be null, and when validate is true it may lose or gain keys.
     */
    public final <T> T bind(final Class<T> ofType, final Map<String, Object> values, boolean validate) {

        List<Field> fields = fieldCache.get(ofType);
        if (fields == null) {
            fields = new ArrayList<>(Arrays.asList(ofType.getDeclaredFields()));
            fieldCache.put(ofType, fields);
        }
        T instance = null;
        try {
            instance = ofType.newInstance();

            MapKey mapKey = ofType.getAnnotation(MapKey.class);
            // The class-level key picks the map to read from: with key "cfg" and values {"cfg":
            // {"a": 1}}, fields read from {"a": 1}; when "cfg" is missing or null, fields read
            // from values itself. The chosen value must be a Map, or the cast below throws a
            // ClassCastException that is not caught here.
            Object mainValues = (mapKey != null) ? values.get(mapKey.key()) : null;
            mainValues = (mainValues != null ? mainValues : values);

            // Copy of the source map, so the "*" field gets only the entries whose keys no
            // annotated field claimed.
            Map<String, Object> unparsedValues = new HashMap<>((Map<String, Object>) mainValues);

            Field wMapField = null;

            for (Field field : fields) {
                field.setAccessible(true);

                // Fields without MapKey get null here, so they are never set, and removeKey leaves
                // the map alone for them.
                Object fieldValues = lookupFieldValue(field, (Map<String, Object>) mainValues);
                MapKey fieldMapKey = getFieldKey(field);

                if (fieldMapKey != null) {
                    // The key is removed whether or not it had a value, and the "*" field removes
                    // its own key, so the wildcard map never contains a "*" entry.
                    unparsedValues.remove(fieldMapKey.key()); // Remove o valor parseado do Map para verificar mapeamento de chaves posteriormente

                    if (fieldMapKey.key().equals("*")) {
                        wMapField = field;
                    }
                }

                if (fieldValues != null) {
                    final boolean success = bindField(validate, instance, field, fieldValues, values, mainValues);
                    if (validate && !success) { // Verifica se precisa limpar o campo no mapa
                        // removeKey acts on the outer values map, not on mainValues, so with a
                        // class-level key the removal targets the top level of the caller's map.
                        removeKey(values, field);
                    }
                }
                else {
                    removeKey(values, field); // Sem valor: remove a chave do campo do mapa
                }

            }

            // Wildcard binding needs a field declared exactly as Map. For example, with keyed
            // fields "a" and "b" and a source of {"a":1,"b":2,"x":3}, the "*" field receives
            // {"x":3}; with no leftovers the field is left unset.
            if (wMapField != null && wMapField.getType().equals(Map.class) && !unparsedValues.isEmpty()) {
                final Map<String, Object> map = new HashMap<>();
                wMapField.set(instance, map);
                // The value type is the second type argument, so the field must be declared with
                // generics such as Map<String, Foo>; with a raw Map this cast throws a
                // ClassCastException.
                Class paramType = (Class) ((ParameterizedType) wMapField.getGenericType()).getActualTypeArguments()[1];

                for (Map.Entry<String, Object> e : unparsedValues.entrySet()) {
                    boolean success = true;
                    //noinspection unchecked
                    if (Validatable.class.isAssignableFrom(paramType)) {
                        // For Validatable values, each leftover entry is one object's field map,
                        // bound and stored under its own key.
                        Object parsedValue = bind(paramType, (Map<String, Object>) e.getValue(), validate);
                        //noinspection unchecked
                        map.put(e.getKey(), parsedValue);
                    }
                    else {
                        map.put(e.getKey(), e.getValue());
                    }

                    // Validation runs after each entry is added, so the map built so far is
                    // checked once per leftover entry; a failure removes the "*" key from values.
                    if (validate) {
                        new Validators();
                        success = Validators.validateMap(wMapField, instance);
                        if (!success) { // Verifica se precisa limpar o campo no mapa
                            removeKey(values, wMapField);
                        }
                    }
                }

            }

        }
        catch (InstantiationException | IllegalAccessException ignored) {
        }
        return instance;
    }

    /**
     * Binds one field by its declared type, checked in this order: RequiredField or Box,
     * PlaceholderConfig or a direct subclass, any Validatable, List, then Map. Any other type,
     * such as a plain String, is left unset and counts as success. Returns the validation result,
     * which is always true when validate is false.
     */
    private <T> boolean bindField(boolean validate, T instance, Field field, Object fieldValues, Map<String, Object> values, Object mainValues) throws IllegalAccessException {
        boolean success = true;

        Validators _validators = new Validators();

        if (field.getType().equals(RequiredField.class) || field.getType().equals(Box.class)) {
            try {
                // For example, a Box<Integer> field given the value 2.0 ends up holding 2.
                ValueHolder<?> value = toHolder(field, fieldValues);
                field.set(instance, value);
                if (validate) {
                    success = false;
                    if (field.getType().equals(RequiredField.class)) {
                        success = Validators.validateValueHolder(field, instance);
                    }
                    else if (field.getType().equals(Box.class)) {
                        success = Validators.validateNullableValueHolder(field, instance);
                    }
                    if (!success) { // Verifica se precisa limpar o campo no mapa
                        removeKey(values, field);
                    }
                }
            }
            catch (IllegalAccessException e) {
                new StringBuilder("Erro no parser do objeto ").append(field.getName());
            }
        }
        else if (field.getType().equals(PlaceholderConfig.class) || (field.getType().getSuperclass() != null && field.getType().getSuperclass().equals(PlaceholderConfig.class))) {
            // Only PlaceholderConfig itself or a direct subclass qualifies; a deeper subclass
            // falls through to the later branches. This branch is tested before the Validatable
            // one, so such types take it even if they are Validatable.
            try {
                // The nested object reads from the same map level as its parent (mainValues), not
                // from its own entry.
                Object value = bind(field.getType(), (Map<String, Object>) mainValues, validate);
                field.set(instance, value);
                if (validate) {
                    success = Validators.validateValidatable(field, instance);
                    if (!success) { // Verifica se precisa limpar o campo no mapa
                        removeKey(values, field);
                    }
                }
            }
            catch (IllegalAccessException e) {
                new StringBuilder("Erro no parser do objeto ").append(field.getName());
            }
        }
        else if (Validatable.class.isAssignableFrom(field.getType())) {
            try {
                // Nested object: the field's own entry must be a Map holding that object's keys.
                Object value = bind(field.getType(), (Map<String, Object>) fieldValues, validate);
                field.set(instance, value);
                if (validate) {
                    success = Validators.validateValidatable(field, instance);
                    if (!success) { // Verifica se precisa limpar o campo no mapa
                        removeKey(values, field);
                    }
                }
            }
            catch (IllegalAccessException e) {
                new StringBuilder("Erro no parser do objeto ").append(field.getName());
            }
        }
        else if (field.getType().equals(List.class)) {
            List<Object> list = new ArrayList<>();
            field.set(instance, list);
            // The element type is the first type argument, so a raw List would fail this cast. For
            // Validatable elements, each item must be a Map and is bound into a new object;
            // otherwise the items are copied unconverted.
            Class paramType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];

            List<?> values2 = (List<?>) fieldValues;
            //noinspection unchecked
            if (Validatable.class.isAssignableFrom(paramType)) {
                for (Map<String, Object> value : (List<Map<String, Object>>) values2) {
                    Object parsedValue = bind(paramType, value, validate);
                    //noinspection unchecked
                    list.add(parsedValue);
                }
            }
            else {
                //noinspection unchecked
                list.addAll((List<Object>) fieldValues);
            }
            if (validate) {
                success = Validators.validateList(field, instance);

                MapKey mapKey = getFieldKey(field);
                if (mapKey != null) {
                    // Writes the built list back under the field key, replacing the raw entry in
                    // values with parsed objects; if validation failed, bind then removes that key
                    // again.
                    values.put(mapKey.key(), field.get(instance));
                }
            }
        }
        else if (field.getType().equals(Map.class)) {
            final Map<String, Object> map = new HashMap<>();
            field.set(instance, map);
            // The value type is the second type argument; keys are copied unchanged, and only
            // values are bound when their type is Validatable.
            Class paramType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];

            Map<String, Object> values2 = (Map<String, Object>) fieldValues;
            //noinspection unchecked
            if (Validatable.class.isAssignableFrom(paramType)) {
                for (Map.Entry<String, Object> value : values2.entrySet()) {
                    Object parsedValue = bind(paramType, (Map<String, Object>) value.getValue(), validate);
                    //noinspection unchecked
                    map.put(value.getKey(), parsedValue);
                }
            }
            else {
                //noinspection unchecked
                map.putAll((Map<String, Object>) fieldValues);
            }
            if (validate) {
                success = Validators.validateMap(field, instance);

                MapKey mapKey = getFieldKey(field);
                if (mapKey != null) {
                    // Same write-back as for lists: the parsed map replaces the raw entry, and
                    // bind removes it if validation failed.
                    values.put(mapKey.key(), field.get(instance));
                }
            }
        }
        return success;
    }

    /**
     * Removes the field's MapKey key from the given map; fields without the annotation leave the
     * map untouched.
     */
    private static void removeKey(Map<String, Object> values, Field field) {
        MapKey mapKey = getFieldKey(field);
        if (mapKey != null) {
            values.remove(mapKey.key());
        }
    }

    /**
     * Builds a RequiredField or Box holder for a raw value: the raw type of the field's generic
     * type sets required or nullable, and its first type argument becomes the target type passed
     * to createWrapper. If the value cannot be converted, the holder is returned just as
     * createWrapper made it.
     */
    private static ValueHolder<?> toHolder(Field field, Object value) {
        Type type = field.getGenericType();

        boolean nullable = false;
        boolean required = false;
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            if (pType.getRawType().equals(RequiredField.class)) {
                required = true;
            }
            else if (pType.getRawType().equals(Box.class)) {
                nullable = true;
            }
            Type[] pTypes = pType.getActualTypeArguments();
            if (pTypes != null && pTypes.length > 0) type = pTypes[0];
        }

        ValueHolder<Object> holder;
        Validators _validators = new Validators();

        holder = (ValueHolder<Object>) _validators.createWrapper(type, required, nullable);
        try {
            // When the target type is itself parameterized, such as Box<List<String>>, it is not a
            // Class and no value is assigned.
            if (type instanceof Class) {
                Class<?> realClass = (Class<?>) type;
                // True only for classes whose direct superclass is Number, such as Integer or
                // BigDecimal; the incoming Number is converted to the target type.
                if (realClass.getGenericSuperclass() == Number.class) {
                    realClass = (Class<?>) type;
                    Number n = (Number) value;
                    // The chain converts between numeric kinds: a Double 3.7 for an Integer target
                    // becomes 3, because intValue truncates. A non-Number value makes the cast on
                    // the previous line throw a ClassCastException, which is caught below.
                    if (realClass.isAssignableFrom(Integer.class)) {
                        holder.value = n.intValue();
                    }
                    else if (realClass.isAssignableFrom(Short.class)) {
                        holder.value = n.shortValue();
                    }
                    else if (realClass.isAssignableFrom(Double.class)) {
                        holder.value = n.doubleValue();
                    }
                    else if (realClass.isAssignableFrom(Long.class)) {
                        holder.value = n.longValue();
                    }
                    else if (realClass.isAssignableFrom(Float.class)) {
                        holder.value = n.floatValue();
                    }
                    else if (realClass.isAssignableFrom(BigDecimal.class)) {
                        // Going through toString turns a Double 0.1 into BigDecimal 0.1 rather
                        // than the long binary expansion that the double constructor would give.
                        holder.value = (n instanceof BigDecimal) ? n : new BigDecimal(n.toString());
                    }
                }
                else {
                    // Non-numeric targets get the value only if it is already an instance of that
                    // class, for example a String for Box<String>.
                    holder.value = (realClass).cast(value);
                }
            }
        }
        catch (ClassCastException e) {
            // Valor de tipo incompativel: o holder fica sem valor
        }

        return holder;
    }

    /**
     * Returns the value stored under the field's MapKey, or null when the field has no annotation
     * or the key is absent.
     */
    private static Object lookupFieldValue(Field field, Map<String, Object> _values) {
        MapKey mapKey = getFieldKey(field);
        return (mapKey != null) ? _values.get(mapKey.key()) : null;
    }

    /**
     * Same lookup, using the class-level MapKey instead.
     */
    private static Object lookupClassValue(Class<?> clazz, Map<String, Object> _values) {
        MapKey mapKey = getClassKey(clazz);
        return (mapKey != null) ? _values.get(mapKey.key()) : null;
    }

    private static MapKey getClassKey(Class<?> clazz) {
        return clazz.getAnnotation(MapKey.class);
    }

    private static MapKey getFieldKey(Field field) {
        return field.getAnnotation(MapKey.class);
    }

    /**
     * Same lazy cache lookup as at the start of bind.
     */
    private static List<Field> getFields(Class<?> ofType) {
        List<Field> fields = fieldCache.get(ofType);
        if (fields == null) {
            fields = new ArrayList<>(Arrays.asList(ofType.getDeclaredFields()));
            fieldCache.put(ofType, fields);
        }
        return fields;
    }

}
