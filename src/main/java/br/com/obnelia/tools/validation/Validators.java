package br.com.obnelia.tools.validation;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates value holders and validates annotated model fields.
 */
public class Validators {

  /**
   * Creates an empty {@link RequiredField} or {@link Box} for a supported value type, or null when
   * the type or mode is not supported.
   * 
   * @param parameterType
   * @param wrapMode
   * @param blackboxMode
   * @return A datum value wrapper
   */
  @SuppressWarnings("unchecked")
  public static ValueHolder<?> createWrapper(final Type parameterType, final boolean wrapMode,
      final boolean blackboxMode) {
    // Remains null when neither mode is set, or when parameterType is not one of the supported
    // types.
    ValueHolder<?> field = null;

    if (parameterType.equals(String.class)) {
      if (wrapMode) {
        field = new RequiredField<String>();
      } else if (blackboxMode) {
        field = new Box<String>();
      }
    } else if (parameterType.equals(Boolean.class)) {
      if (wrapMode) {
        field = new RequiredField<Boolean>();
      } else if (blackboxMode) {
        field = new Box<Boolean>();
      }
    } else if (parameterType.equals(Integer.class)) {
      if (wrapMode) {
        field = new RequiredField<Integer>();
      } else if (blackboxMode) {
        field = new Box<Integer>();
      }
    } else if (parameterType.equals(Long.class)) {
      if (wrapMode) {
        field = new RequiredField<Long>();
      } else if (blackboxMode) {
        field = new Box<Long>();
      }
    } else if (parameterType.equals(Double.class)) {
      if (wrapMode) {
        field = new RequiredField<Double>();
      } else if (blackboxMode) {
        field = new Box<Double>();
      }
    } else if (parameterType.equals(Float.class)) {
      if (wrapMode) {
        field = new RequiredField<Float>();
      } else if (blackboxMode) {
        field = new Box<Float>();
      }
    } else if (parameterType.equals(BigDecimal.class)) {
      if (wrapMode) {
        field = new RequiredField<BigDecimal>();
      } else if (blackboxMode) {
        field = new Box<BigDecimal>();
      }
    } else if (parameterType.equals(Date.class)) {
      if (wrapMode) {
        field = new RequiredField<Date>();
      } else if (blackboxMode) {
        field = new Box<Date>();
      }
    } else if (parameterType.equals(DateTime.class)) {
      if (wrapMode) {
        field = new RequiredField<DateTime>();
      } else if (blackboxMode) {
        field = new Box<DateTime>();
      }
    } else if (parameterType.equals(DateOnly.class)) {
      if (wrapMode) {
        field = new RequiredField<DateOnly>();
      } else if (blackboxMode) {
        field = new Box<DateOnly>();
      }
    }

    return field;
  }

  /**
   * Validates a list field against its constraints; a missing list is replaced by an empty one
   * unless nulls are ignored.
   * 
   * @param field
   * @param rawModel
   * @return valid?
   */
  @SuppressWarnings({"unchecked"})
  public static boolean validateList(final Field field, final Object rawModel) throws IllegalAccessException {
    // Without a Constraints annotation the defaults apply: nulls are not ignored, empty lists are
    // allowed, and the range is unbounded.
    final ValidatableModel.Constraints constraint = getConstraint(field);
    boolean notNull = false;
    boolean ignoreNulls = false;
    boolean allowEmpty = true;
    long minimum = Long.MIN_VALUE;
    long maximum = Long.MAX_VALUE;
    boolean canRequire = false;
    boolean canBeBlank = false;

    if (constraint != null) {
      notNull = constraint.notNull();
      ignoreNulls = constraint.ignoreNulls();
      allowEmpty = constraint.allowEmpty();
      minimum = constraint.min();
      maximum = constraint.max();
      canRequire = constraint.required();
      canBeBlank = constraint.notBlank();
    }

    // Assumes the field is declared as a List with a concrete first type argument; a raw or
    // wildcard type throws here.
    final Class elementType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];

    final Object storage = field.get(rawModel);

    // Replaces a null list with an empty list before validation, which mutates the model.
    if (storage == null && !ignoreNulls) {
      try {
        field.set(rawModel, (new ArrayList<String>()));
      } catch (final IllegalArgumentException e) {
        // the field keeps its null value
      }
    }

    // the message is built but not logged
    if (Validatable.class.isAssignableFrom(elementType)) {
      if (!Validator.isListValidOptions((List<Validatable>) field.get(rawModel), notNull, ignoreNulls, allowEmpty)) {
        new StringBuilder("Invalid ").append(field.getName());
        return false;
      }
    } else if (String.class.isAssignableFrom(elementType)) {
      if (!Validator.isStringListValidAll((List<String>) field.get(rawModel), notNull, ignoreNulls, allowEmpty, canRequire, canBeBlank)) {
        new StringBuilder("Invalid ").append(field.getName());
        return false;
      }
    } else if (Integer.class.isAssignableFrom(elementType)) {
      if (!Validator.isIntegerListValidAll((List<Integer>) field.get(rawModel), notNull, ignoreNulls, allowEmpty, minimum, maximum)) {
        new StringBuilder("Invalid ").append(field.getName());
        return false;
      }
    } // end if a supported validation class was found

    // Element types other than Validatable, String and Integer are not checked and always pass.
    return true;
  }
  
  /**
   * Same as validateList but for maps; only the value type, the second type argument, selects the
   * check, and a null map becomes an empty HashMap.
   */
  @SuppressWarnings({"unchecked"})
  public static boolean validateMap(final Field field, final Object rawModel) throws IllegalAccessException {
    final ValidatableModel.Constraints constraint = getConstraint(field);
    boolean notNull = false;
    boolean ignoreNulls = false;
    boolean allowEmpty = true;
    long minimum = Long.MIN_VALUE;
    long maximum = Long.MAX_VALUE;
    boolean canRequire = false;
    boolean canBeBlank = false;

    if (constraint != null) {
      notNull = constraint.notNull();
      ignoreNulls = constraint.ignoreNulls();
      allowEmpty = constraint.allowEmpty();
      minimum = constraint.min();
      maximum = constraint.max();
      canRequire = constraint.required();
      canBeBlank = constraint.notBlank();
    }

    final Class elementType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];

    final Object storage = field.get(rawModel);

    if (storage == null && !ignoreNulls) {
      try {
        field.set(rawModel, (new HashMap<String, String>()));
      } catch (final IllegalArgumentException e) {
        // the field keeps its null value
      }
    }

    // Validate map values; the message is built but not logged
    if (Validatable.class.isAssignableFrom(elementType)) {
      if (!Validator.isMapValid((Map<String, Validatable>) field.get(rawModel),
          notNull, ignoreNulls, allowEmpty)) {
        new StringBuilder("Invalid ").append(field.getName());
        return false;
      }
    } else if (String.class.isAssignableFrom(elementType)) {
      if (!Validator.isStringMapValidAll((Map<String, String>) field.get(rawModel),
          notNull, ignoreNulls, allowEmpty, canRequire, canBeBlank)) {
        new StringBuilder("Invalid ").append(field.getName());
        return false;
      }
    } else if (Integer.class.isAssignableFrom(elementType)) {
      if (!Validator.isIntegerMapValidAll((Map<String, Integer>) field.get(rawModel),
          notNull, ignoreNulls, allowEmpty, minimum, maximum)) {
        new StringBuilder("Invalid ").append(field.getName());
        return false;
      }
    } // end if a supported validation class was found

    return true;
  }

  // Without an Optional annotation a null model is passed to the validator as is
  public static boolean validateValidatable(final Field field, final Object rawModel) throws IllegalAccessException {
    boolean valid = true;
    // With an Optional annotation a null model is valid; a nested model that is present must still
    // be valid itself.
    final ValidatableModel.Optional constraint = getNullable(field);
    boolean nullable = false;
    boolean optional = constraint != null;

    if (optional) {
      nullable = constraint.enabled();
    }

    if (optional) {
      final Validatable newModel;

      newModel = (Validatable) field.get(rawModel);

      // If newModel isn't missing/null, test if valid
      if (newModel != null && !Validator.isValid(newModel)) {
        // A null model is valid when the Optional annotation is present.
        valid = false;
      }
      if (nullable && newModel == null) {
        valid = true;
      }
    } else {
      valid = Validator.isValid((Validatable) field.get(rawModel));
    }

    if (!valid) {
      // the message is built but not logged
      new StringBuilder("Invalid ").append(field.getName());
    }

    return valid;
  }

  public static boolean validateNullableValueHolder(final Field field, final Object rawModel) throws IllegalAccessException {
    boolean valid = false;
    final ValidatableModel.Constraints constraint = getConstraint(field);

    // Without Constraints, the Box is checked with every flag off and an unbounded range.
    if (constraint != null) {
      valid = Validator.isOptionalValid((Box<?>) field.get(rawModel), constraint.required(),
          constraint.notBlank(), constraint.notNull(), constraint.ignoreItemErrors(), constraint.min(), constraint.max());
    } else {
      valid = Validator.isOptionalValid((Box<?>) field.get(rawModel), false, false,
          false, false, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    if (!valid) {
      // the message is built but not logged
      if (field.get(rawModel) != null) {
        new StringBuilder("Invalid ").append(field.getName()).append(": ").append(((Box<?>) field.get(rawModel)).value);
      } else {
        new StringBuilder("Invalid ").append(field.getName()).append(": ").append(field.get(rawModel));
      }
    }

    // Set field to an empty holder when it is missing
    if (field.get(rawModel) == null) {
      try {
        // Class.newInstance can also throw IllegalAccessException, which propagates to the caller.
        field.set(rawModel, (Box<?>) Box.class.newInstance());
      } catch (final InstantiationException e) {
        // the field keeps its null value
      }
    }

    return valid;
  }

  /**
   * Validates a required value holder against the field's constraints, or against no limits when
   * the field has none.
   *
   * @param field
   * @param rawModel
   * @return valid?
   * @throws IllegalAccessException
   */
  public static boolean validateValueHolder(final Field field, final Object rawModel) throws IllegalAccessException {
    boolean valid = false;
    final ValidatableModel.Constraints constraint = getConstraint(field);

    // Unlike the Box case, a missing RequiredField is left null in the model.
    if (constraint != null) {
      valid = Validator.isRequiredInRangeFlags((RequiredField<?>) field.get(rawModel),
          constraint.required(), constraint.notBlank(), constraint.notNull(), constraint.min(),
          constraint.max());
    } else {
      valid = Validator.isRequiredInRangeFlags((RequiredField<?>) field.get(rawModel), false, false,
          false, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    if (!valid) {
      // the message is built but not logged
      if (field.get(rawModel) != null) {
        new StringBuilder("Invalid ").append(field.getName()).append(": ").append(((RequiredField<?>) field.get(rawModel)).value);
      } else {
        new StringBuilder("Invalid ").append(field.getName()).append(": ").append(field.get(rawModel));
      }
    }

    return valid;
  }

  private static ValidatableModel.Constraints getConstraint(final Field field) {
    return field.getAnnotation(ValidatableModel.Constraints.class);
  }

  private static ValidatableModel.Optional getNullable(final Field field) {
    return field.getAnnotation(ValidatableModel.Optional.class);
  }

  private static final String tag = Validators.class.getSimpleName();
}
