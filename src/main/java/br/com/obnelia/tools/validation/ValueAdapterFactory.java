package br.com.obnelia.tools.validation;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Gson deserializer that turns a JSON primitive into a RequiredField or Box holder, leaving the
 * holder empty when the value cannot be converted to the declared type.
 */
public class ValueAdapterFactory implements JsonDeserializer {
  @Override
  public final Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
    return parseValue(json, type);
  }

  /**
   * Wraps a JSON primitive in a {@link RequiredField} or {@link Box} holder matching the first type argument of
   * the requested type. Values that cannot be converted leave the holder empty.
   *
   * @param json
   * @param typeOfT
   * @return field
   */
  private ValueHolder<?> parseValue(final JsonElement json, final Type typeOfT) {
    // Stays null for a raw, non-parameterized type, so createWrapper and the equals checks below
    // throw a NullPointerException in that case.
    Type parameterType = null;
    boolean wrapMode = false;
    boolean blackboxMode = false;

    if (typeOfT instanceof ParameterizedType) {
      final ParameterizedType ptype = (ParameterizedType) typeOfT;
      if (ptype.getRawType().equals(RequiredField.class)) {
        wrapMode = true;
      } else if (ptype.getRawType().equals(Box.class)) {
        blackboxMode = true;
      }

      final Type[] actualArgs = ptype.getActualTypeArguments();

      if (actualArgs != null && actualArgs.length > 0) {
        parameterType = actualArgs[0]; // only the first type argument is used
      }
    }

    // The holder is created before any parsing, so an unsupported type or mode yields null and a
    // bad value yields an empty holder rather than an exception.
    final Validators validators = new Validators();
    final ValueHolder<?> field = validators.createWrapper(parameterType, wrapMode, blackboxMode);

    if (json != null) {
      try {
        // Only JSON primitives are read; objects, arrays and JSON null leave the holder empty.
        if (json instanceof JsonPrimitive) {
          final JsonPrimitive value = json.getAsJsonPrimitive();

          // The JSON kind must match the declared type: a number sent for a String field, or a
          // string sent for a Boolean field, is ignored.
          if (parameterType.equals(String.class) && value.isString()) {
            final String stringValue;
            {
              String v = value.getAsString();

              // Trimming is skipped when the factory was built with trimStrings false.
              if (v != null && trimStrings) {
                v = StringUtils.trim(v);
              }

              stringValue = v;
            }

            if (wrapMode) {
              ((RequiredField<String>) field).value = stringValue;
            } else if (blackboxMode) {
              ((Box<String>) field).value = stringValue;
            }
          } // end if (class is string and json element is string)
          else if (parameterType.equals(Boolean.class) && value.isBoolean()) {
            final Boolean booleanValue = value.getAsBoolean();

            if (wrapMode) {
              ((RequiredField<Boolean>) field).value = booleanValue;
            } else if (blackboxMode) {
              ((Box<Boolean>) field).value = booleanValue;
            }
          } // end if (class is boolean and json element is boolean)
          else if (parameterType.equals(BigDecimal.class) && value.isString()) {
            final BigDecimal bigDecimalValue = new BigDecimal(value.getAsString());

            if (wrapMode) {
              ((RequiredField<BigDecimal>) field).value = bigDecimalValue;
            } else if (blackboxMode) {
              ((Box<BigDecimal>) field).value = bigDecimalValue;
            }
          } // end if (class is bigint/decimal and json element is string)
          else if (value.isNumber()) {
            // The number is parsed from its text into a BigDecimal first, so range checks are
            // exact and cannot overflow before narrowing.
            final BigDecimal rawNumber = new BigDecimal(value.getAsString());
            final BigDecimal intermediate;

            if (parameterType.equals(Integer.class)) {
              // Out-of-range values leave the holder empty rather than wrapping; 2147483648 is
              // rejected. Fractions pass the check and are truncated by intValue, so 3.9 becomes
              // 3.
              if (rawNumber.compareTo(new BigDecimal(Integer.MAX_VALUE)) <= 0 && rawNumber.compareTo(new BigDecimal(Integer.MIN_VALUE)) >= 0) {
                intermediate = rawNumber;

                final Integer numericValue = intermediate.intValue();

                if (wrapMode) {
                  ((RequiredField<Integer>) field).value = numericValue;
                } else if (blackboxMode) {
                  ((Box<Integer>) field).value = numericValue;
                }
              } // end if value is neither greater than maximum integer nor less than minimum integer
            } // end if class is integer and json element is number
            else if (parameterType.equals(Short.class)) {
              // Short is only parsed here; createWrapper builds no holder for Short, so field is
              // null and the cast below never stores a value.
              if (rawNumber.compareTo(new BigDecimal(Short.MAX_VALUE)) <= 0 && rawNumber.compareTo(new BigDecimal(Short.MIN_VALUE)) >= 0) {
                intermediate = rawNumber;

                final Short numericValue = intermediate.shortValue();

                if (wrapMode) {
                  ((RequiredField<Short>) field).value = numericValue;
                } else if (blackboxMode) {
                  ((Box<Short>) field).value = numericValue;
                }
              } // end if value is neither greater than maximum short nor less than minimum short
            } // end if class is short and json element is number
            else if (parameterType.equals(Long.class)) {
              if (rawNumber.compareTo(new BigDecimal(Long.MAX_VALUE)) <= 0 && rawNumber.compareTo(new BigDecimal(Long.MIN_VALUE)) >= 0) {
                intermediate = rawNumber;

                final Long numericValue = intermediate.longValue();

                if (wrapMode) {
                  ((RequiredField<Long>) field).value = numericValue;
                } else if (blackboxMode) {
                  ((Box<Long>) field).value = numericValue;
                }
              } // end if value is neither greater than maximum long nor less than minimum long
            } // end if class is long and json element is number
            else if (parameterType.equals(Double.class)) {
              // Only the magnitude is bounded; doubleValue may still round to the nearest
              // representable value.
              if (rawNumber.compareTo(new BigDecimal(Double.MAX_VALUE)) <= 0 && rawNumber.compareTo(new BigDecimal(-Double.MAX_VALUE)) >= 0) {
                intermediate = rawNumber;

                final Double numericValue = intermediate.doubleValue();

                if (wrapMode) {
                  ((RequiredField<Double>) field).value = numericValue;
                } else if (blackboxMode) {
                  ((Box<Double>) field).value = numericValue;
                }
              } // end if value is neither greater than maximum double nor less than minimum double
            } // end if class is double and json element is number
            else if (parameterType.equals(Float.class)) {
              if (rawNumber.compareTo(new BigDecimal(Float.MAX_VALUE)) <= 0 && rawNumber.compareTo(new BigDecimal(-Float.MAX_VALUE)) >= 0) {
                intermediate = rawNumber;

                final Float numericValue = intermediate.floatValue();

                if (wrapMode) {
                  ((RequiredField<Float>) field).value = numericValue;
                } else if (blackboxMode) {
                  ((Box<Float>) field).value = numericValue;
                }
              } // end if value is neither greater than maximum float nor less than minimum float
            } // end if class is float and json element is number
            else if (parameterType.equals(BigDecimal.class)) {
              if (wrapMode) {
                ((RequiredField<BigDecimal>) field).value = rawNumber;
              } else if (blackboxMode) {
                ((Box<BigDecimal>) field).value = rawNumber;
              }
            } // end if class is bigint/decimal and json element is number
            else if (parameterType.equals(Date.class) || parameterType.equals(DateTime.class)) {
              // getAsLong() reads the number as a long, so a fractional value is truncated here; the
              // digits are then treated as text, e.g. 20240131235959.
              final String original = Long.toString(value.getAsLong());
              Date timestamp = null;

              if (inputMode == InputMode.INPUT_AS_DATE_TIME) {
                // only values as long as the pattern are parsed
                if (!StringUtils.isBlank(original) && StringUtils.length(original) == StringUtils.length("yyyyMMddHHmmss")) {
                  // SimpleDateFormat is lenient by default, so a month of 13 rolls over into the
                  // next year instead of failing. The shared formatter makes this instance unsafe
                  // to use from several threads.
                  timestamp = dateTimeFormat.parse(original);

                  // reject dates the lenient parser rolled over into other fields
                  final Matcher matcher = timestampRegex.matcher(original);

                  boolean match = false;

                  if (matcher.matches()) {
                    final int year = Integer.parseInt(matcher.group(1));
                    final int month = Integer.parseInt(matcher.group(2));
                    final int dayOfMonth = Integer.parseInt(matcher.group(3));
                    final int hourOfDay = Integer.parseInt(matcher.group(4));
                    final int minute = Integer.parseInt(matcher.group(5));
                    final int second = Integer.parseInt(matcher.group(6));
                    // Uses the default time zone, the same one the formatter parses in, so the
                    // fields can be compared directly.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timestamp);
                    match = calendar.get(Calendar.YEAR) == year;
                    // Calendar months are zero-based, hence month - 1.
                    match = match & calendar.get(Calendar.MONTH) == month - 1;
                    match = match & calendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
                    match = match & calendar.get(Calendar.HOUR_OF_DAY) == hourOfDay;
                    match = match & calendar.get(Calendar.MINUTE) == minute;
                    match = match & calendar.get(Calendar.SECOND) == second;
                  }

                  // Any field that changed during parsing means the input named an impossible
                  // date, such as day 31 in a 30-day month, and it is discarded.
                  if (!match) {
                    timestamp = null;
                  }
                } // end if original is not empty and is the appropriate length
              } // end if parsing for yyyyMMddHHmmss
              else if (inputMode == InputMode.INPUT_AS_TIMESTAMP) {
                // In this mode the number is taken as epoch milliseconds.
                final long candidate = Long.parseLong(original);
                timestamp = new Date(candidate);
              } // end if parsing for timestamp

              if (wrapMode) {
                ((RequiredField<Date>) field).value = timestamp;
              } else if (blackboxMode) {
                ((Box<Date>) field).value = timestamp;
              }
            } // end if class is date and json element is number
            else if (parameterType.equals(DateOnly.class)) {
              final String original = Long.toString(value.getAsLong());
              Date timestamp = null;

              if (inputMode == InputMode.INPUT_AS_DATE_TIME) {
                // only values as long as the pattern are parsed
                if (!StringUtils.isBlank(original) && StringUtils.length(original) == StringUtils.length("yyyyMMdd")) {
                  timestamp = dateFormat.parse(original);
                } // end if original is not empty and is the appropriate length
              } // end if parsing for yyyyMMdd
              else if (inputMode == InputMode.INPUT_AS_TIMESTAMP) {
                final long candidate = Long.parseLong(original);
                timestamp = new Date(candidate);
              } // end if parsing for timestamp

              if (wrapMode) {
                ((RequiredField<Date>) field).value = timestamp;
              } else if (blackboxMode) {
                ((Box<Date>) field).value = timestamp;
              }
            } // end if class is date only and json element is number
          } // end if json element is number
        }
      } catch (final NumberFormatException e) {
        // malformed values leave the holder empty
      } catch (final ClassCastException e) {
        // malformed values leave the holder empty
      } catch (final IllegalStateException e) {
        // malformed values leave the holder empty
      } catch (final ParseException e) {
        // malformed values leave the holder empty
      }
    } // end if json is present

    return field;
  }

  /**
   * Selects how numeric date fields are read: as yyyyMMddHHmmss or yyyyMMdd digits, or as epoch
   * milliseconds.
   */
  public enum InputMode {
    INPUT_AS_DATE_TIME,
    INPUT_AS_TIMESTAMP
  }

  private final boolean trimStrings;
  private final InputMode inputMode;
  private final SimpleDateFormat dateTimeFormat;
  private final SimpleDateFormat dateFormat;
  private static final String dateTimePattern = "yyyyMMddHHmmss";
  private static final String datePattern = "yyyyMMdd";
  private static final Pattern timestampRegex = Pattern.compile("([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})");

  /**
   * Returns true only when every calendar field of the parsed date equals the digits in original,
   * which rejects lenient rollovers.
   */
  private static final boolean matchesDateTime(final String original, final Date timestamp) {
    final Matcher matcher = timestampRegex.matcher(original);

    boolean match = false;

    if (matcher.matches()) {
      final int year = Integer.parseInt(matcher.group(1));
      final int month = Integer.parseInt(matcher.group(2));
      final int dayOfMonth = Integer.parseInt(matcher.group(3));
      final int hourOfDay = Integer.parseInt(matcher.group(4));
      final int minute = Integer.parseInt(matcher.group(5));
      final int second = Integer.parseInt(matcher.group(6));

      final Calendar calendar = Calendar.getInstance();
      calendar.setTime(timestamp);

      match = calendar.get(Calendar.YEAR) == year;
      match = match & calendar.get(Calendar.MONTH) == month - 1;
      match = match & calendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
      match = match & calendar.get(Calendar.HOUR_OF_DAY) == hourOfDay;
      match = match & calendar.get(Calendar.MINUTE) == minute;
      match = match & calendar.get(Calendar.SECOND) == second;
    }

    return match;
  }

  /**
   * Construct a value adapter; strings are trimmed unless trimStrings is false.
   * 
   * @param inputMode
   * @param trimStrings
   */
  public ValueAdapterFactory(final InputMode inputMode, final Boolean trimStrings) {
    this.inputMode = inputMode;

    if (trimStrings == null) {
      this.trimStrings = true;
    } else {
      this.trimStrings = trimStrings;
    }

    dateTimeFormat = new SimpleDateFormat(dateTimePattern, Locale.getDefault());
    dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
    dateFormat.setLenient(false);
  }

  private static final String tag = ValueAdapterFactory.class.getSimpleName();
}
