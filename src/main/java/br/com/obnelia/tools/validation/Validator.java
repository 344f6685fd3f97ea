/*
 * Static checks that decide whether a held value, a nested Validatable, or a list or map of items
 * is acceptable. Every required and optional check ends in isHolderValid, which picks a rule from
 * the runtime type of the held value: strings go through isStringValid with its URL and blank
 * tests, numbers are compared against long bounds, and Booleans and Dates only need to be present.
 * The collection checks scan the items and, when told to ignore invalid ones, remove them from the
 * caller's list or map in place, so validation can change the data it checks. Values of any type
 * not listed fail.
 */
package br.com.obnelia.tools.validation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import br.com.obnelia.tools.url.UrlValidator;
import org.apache.commons.lang3.StringUtils;

public final class Validator {
	private Validator(){}
	
	//REQUIRED
	private static boolean isRequiredSet(RequiredField<?> req){
		return isRequiredInRangeFlags(req, false, false, false, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isRequiredStringSet(RequiredField<String> req, boolean checkHttp){
		return isRequiredInRangeFlags(req, checkHttp, false, false, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isRequiredStringChecked(RequiredField<String> req, boolean checkHttp, boolean checkWS){
		return isRequiredInRangeFlags(req, checkHttp, checkWS, false, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isRequiredStringAll(RequiredField<String> req, boolean checkHttp, boolean checkWS, boolean allowEmpty){
		return isRequiredInRangeFlags(req, checkHttp, checkWS, allowEmpty, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isRequiredAtLeast(RequiredField<?> req, long min){
		return isRequiredInRangeFlags(req, false, false, false, min, Long.MAX_VALUE);
	}
	/**
	 * The int bounds are widened to long, so the result equals the long form.
	 */
	private static boolean isRequiredIntAtLeast(RequiredField<?> req, int min){
		return isRequiredInRangeFlags(req, false, false, false, (long)min, Long.MAX_VALUE);
	}
	private static boolean isRequiredInRange(RequiredField<?> req, long min, long max){
		return isRequiredInRangeFlags(req, false, false, false, min, max);
	}
	private static boolean isRequiredIntInRange(RequiredField<?> req, int min, int max){
		// Goes straight to isHolderValid with the same flags isRequiredInRangeFlags would pass, so
		// it gives the same result as isRequiredInRange.
		return isHolderValid(req, false, false, false, false, (long)min, (long)max);
	}
	/**
	 * Public entry for required values: the holder and its value must both be non-null, since
	 * ignoreNull is always false here.
	 */
	public static boolean isRequiredInRangeFlags(RequiredField<?> req, boolean checkHttp, boolean checkWS, boolean allowEmpty, long min, long max){
		return isHolderValid(req, checkHttp, checkWS, allowEmpty, false, min, max);
	}
	private static boolean isRequiredIntBounds(RequiredField<?> req, int min, int max){
		return isHolderValid(req, false, false, false, false, (long)min, (long)max);
	}
	
	//OPTIONAL
	private static boolean isOptionalSet(Box<?> opt){
		// The optional shortcuts pass ignoreNull false, so a present Box with a null value fails;
		// only a missing Box passes without a check.
		return isOptionalValid(opt, false, false, false, false, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isOptionalChecked(Box<?> opt, boolean checkHttp){
		return isOptionalValid(opt, checkHttp, false, false, false, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isOptionalCheckedPair(Box<?> opt, boolean checkHttp, boolean checkWS){
		return isOptionalValid(opt, checkHttp, checkWS, false, false, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean isOptionalChecksAll(Box<?> opt, boolean checkHttp, boolean checkWS, boolean allowEmpty, boolean ignoreNull){
		return isOptionalValid(opt, checkHttp, checkWS, allowEmpty, ignoreNull, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	
	private static boolean isOptionalAtLeast(Box<?> opt, long min){
		return isOptionalValid(opt, false, false, false, false, min, Long.MAX_VALUE);
	}
	private static boolean isOptionalIntAtLeast(Box<?> opt, int min){
		return isOptionalValid(opt, false, false, false, false, (long)min, Long.MAX_VALUE);
	}
	private static boolean isOptionalInRange(Box<?> opt, long min, long max){
		return isOptionalValid(opt, false, false, false, false, min, max);
	}
	private static boolean isOptionalIntInRange(Box<?> opt, int min, int max){
		return isOptionalValid(opt, false, false, false, false, (long)min, (long)max);
	}
	
	/**
	 * An absent Box passes; a Box with a null value passes only with ignoreNull; otherwise the
	 * value must pass isHolderValid. For example, a Box holding null with ignoreNull false yields
	 * false, while a null Box yields true.
	 */
	public static boolean isOptionalValid(Box<?> opt, boolean checkHttp, boolean checkWS, boolean allowEmpty, boolean ignoreNull, long min, long max){
		return opt == null || ((opt.value == null && ignoreNull) || (opt.value != null && isHolderValid(opt, checkHttp, checkWS, allowEmpty, ignoreNull, min, max)));
	}
	private static boolean isOptionalIntValid(Box<?> opt, boolean checkHttp, boolean checkWS, boolean allowEmpty, boolean ignoreNull, int min, int max){
		// Same rule with the int bounds widened to long.
		return opt == null || ((opt.value == null && ignoreNull) || (opt.value != null && isHolderValid(opt, checkHttp, checkWS, allowEmpty, ignoreNull, (long)min, (long)max)));
	}
	
	private static boolean isBooleanPresent(Boolean b){
		return b != null;
	}
	private static boolean isIntegerInRange(Integer i, long min, long max){
		// Clamps the bounds to the int range so the long defaults compare against an int value; a
		// null Integer fails.
		if(min < Integer.MIN_VALUE){
			min = Integer.MIN_VALUE;
		}
		if(max > Integer.MAX_VALUE){
			max = Integer.MAX_VALUE;
		}
		
		return i != null && i.intValue() >= min && i.intValue() <= max;
	}
	private static boolean isLongInRange(Long l, long min, long max){
		return l != null && l.longValue() >= min && l.longValue() <= max;
	}
	private static boolean isDoubleInRange(Double d, long min, long max){
		// The long bounds become doubles for the comparison; NaN fails both comparisons and so
		// counts as out of range.
		return d != null && d.doubleValue() >= min && d.doubleValue() <= max;
	}
	private static boolean isFloatInRange(Float f, long min, long max){
		// The long bounds are converted to float, where large values lose precision; NaN fails.
		return f != null && f.floatValue() >= min && f.floatValue() <= max;
	}
	private static boolean isDecimalInRange(BigDecimal d, long min, long max){
		// The lower bound is checked on longValue, which drops any fraction, and the upper on
		// doubleValue: with min 1, 1.9 passes as 1 >= 1 while 0.9 fails as 0 >= 1.
		return d != null && d.longValue() >= min && d.doubleValue() <= max;
	}
	private static boolean isDatePresent(Date d){
		return d != null;
	}
	private static boolean isStringValid(String s, boolean checkHttp, boolean checkWS, boolean allowEmpty, boolean ignoreNull){
		// A null string always fails whatever ignoreNull says; otherwise each enabled test must
		// hold, so setting both checkHttp and checkWS requires the string to pass both URL tests.
		boolean result = false;
		if(s != null){
			result = true;
			// s is already non-null here, so the HTTP check runs whenever checkHttp is set.
			if(checkHttp){
				result &= UrlValidator.isHttpUrl(s);
			}
			if(checkWS){
				result &= UrlValidator.isWebSocketUrl(s);
			}
			// With allowEmpty false, StringUtils.isBlank rejects empty and whitespace-only text
			// such as "  "; with it true, an empty string passes when no URL test is set.
			if(!allowEmpty){
				result &= !StringUtils.isBlank(s);
			}
		}
		return result;
	}
	
	public static boolean isValid(Validatable v){
		// null counts as invalid; otherwise the object's own isValid decides.
		return v != null && v.isValid();
	}
	private static boolean isNullOrValid(Validatable v){
		// Opposite null rule to isValid: a missing object passes.
		return v == null || isValid(v);
	}
	private static boolean isListValid(List<? extends Validatable> list, boolean useMinimalCheck, boolean ignoreInvalidItens){
		// Passes ignoreNull false, so a null list passes when useMinimalCheck is set.
		return isListValidOptions(list, useMinimalCheck, false, ignoreInvalidItens);
	}
	public static boolean isListValidOptions(List<? extends Validatable> list, boolean useMinimalCheck, boolean ignoreNull, boolean ignoreInvalidItens){
		// A null list passes only when useMinimalCheck is set and ignoreNull is not. A non-null
		// list is scanned: without ignoreInvalidItens the first null or invalid item ends the scan
		// with false; with it, such items are removed through the iterator, so the list must
		// support removal.
		boolean result = false;
		
		if(list != null){
			if(list != null){
				boolean valid = false;
				Iterator<? extends Validatable> iterator = list.iterator();
				while(iterator.hasNext()){
					Validatable validatable = iterator.next();
					if(validatable == null || !(validatable instanceof Validatable) || !validatable.isValid()){
						if(!ignoreInvalidItens){
							valid = false;
							break;
						}
						iterator.remove();
					}else{
						// Becomes true once any item passes, unless a later bad item breaks out
						// first; an empty list leaves it false.
						valid = true;
					}
				}
				
				// Example: [ok, null] with ignoreInvalidItens gives true and leaves [ok]; without
				// it, false and the list untouched. With both ignoreInvalidItens and
				// useMinimalCheck the list passes even when empty or when every item was removed.
				if((ignoreInvalidItens && (useMinimalCheck || valid)) || (!ignoreInvalidItens && valid)){
					result = true;
				}
			}
		}else if(useMinimalCheck){
			if(!ignoreNull){
				result = true;
			}
		}
		
		return result;
	}
	public static boolean isMapValid(Map<?, ? extends Validatable> map, boolean useMinimalCheck, boolean ignoreNull, boolean ignoreInvalidItens){
		// Same rules as isListValidOptions applied to map values; keys are not checked, and
		// ignored bad entries are removed from the map itself.
		boolean result = false;
		
		if(map != null){
			if(map != null){
				boolean valid = false;
				Iterator<? extends Map.Entry<?, ? extends Validatable>> iterator = map.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<?, ? extends Validatable> entry = iterator.next();
					Validatable validatable = entry == null ? null : entry.getValue();
					if(entry == null || validatable == null || !(validatable instanceof Validatable) || !validatable.isValid()){
						if(!ignoreInvalidItens){
							valid = false;
							break;
						}
						iterator.remove();
					}else{
						valid = true;
					}
				}
				
				if((ignoreInvalidItens && (useMinimalCheck || valid)) || (!ignoreInvalidItens && valid)){
					result = true;
				}
			}
		}else if(useMinimalCheck){
			if(!ignoreNull){
				result = true;
			}
		}
		
		return result;
	}
	private static boolean isStringListValid(List<String> list, boolean useMinimalCheck, boolean ignoreInvalidItens, boolean checkHttp, boolean checkWS){
		// Passes ignoreNull false.
		return isStringListValidAll(list, useMinimalCheck, false, ignoreInvalidItens, checkHttp, checkWS);
	}
	public static boolean isStringListValidAll(List<String> list, boolean useMinimalCheck, boolean ignoreNull, boolean ignoreInvalidItens, boolean checkHttp, boolean checkWS){
		// Same scan as isListValidOptions, but each item must be a non-blank string passing the
		// requested URL tests; allowEmpty is fixed to false, so "" counts as invalid.
		boolean result = false;
		
		if(list != null){
			if(list != null){
				boolean valid = false;
				Iterator<String> iterator = list.iterator();
				while(iterator.hasNext()){
					String s = iterator.next();
					if(s == null || !(s instanceof String) || !isStringValid(s, checkHttp, checkWS, false, false)){
						if(!ignoreInvalidItens){
							valid = false;
							break;
						}
						iterator.remove();
					}else{
						valid = true;
					}
				}
				
				if((ignoreInvalidItens && (useMinimalCheck || valid)) || (!ignoreInvalidItens && valid)){
					result = true;
				}
			}
		}else if(useMinimalCheck){
			if(!ignoreNull){
				result = true;
			}
		}
		
		return result;
	}
	private static boolean isStringMapValid(Map<?, String> map, boolean useMinimalCheck, boolean ignoreInvalidItens, boolean checkHttp, boolean checkWS){
		return isStringMapValidAll(map, useMinimalCheck, false, ignoreInvalidItens, checkHttp, checkWS);
	}
	public static boolean isStringMapValidAll(Map<?, String> map, boolean useMinimalCheck, boolean ignoreNull, boolean ignoreInvalidItens, boolean checkHttp, boolean checkWS){
		// Map form of isStringListValidAll; only values are tested.
		boolean result = false;
		
		if(map != null){
			if(map != null){
				boolean valid = false;
				Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<?, ?> entry = iterator.next();
					Object value = entry == null ? null : entry.getValue();
					if(entry == null || value == null|| !(value instanceof String) || !isStringValid((String)value, checkHttp, checkWS, false, false)){
						if(!ignoreInvalidItens){
							valid = false;
							break;
						}
						iterator.remove();
					}else{
						valid = true;
					}
				}
				
				if((ignoreInvalidItens && (useMinimalCheck || valid)) || (!ignoreInvalidItens && valid)){
					result = true;
				}
			}
		}else if(useMinimalCheck){
			if(!ignoreNull){
				result = true;
			}
		}
		
		return result;
	}
	private static boolean isIntegerListValid(List<Integer> list, boolean useMinimalCheck, boolean ignoreInvalidItens, long min, long max){
		return isIntegerListValidAll(list, useMinimalCheck, false, ignoreInvalidItens, min, max);
	}
	public static boolean isIntegerListValidAll(List<Integer> list, boolean useMinimalCheck, boolean ignoreNull, boolean ignoreInvalidItens, long min, long max){
		// Same scan with each item checked by isIntegerInRange; a null element is invalid.
		boolean result = false;
		
		if(list != null){
			if(list != null){
				boolean valid = false;
				Iterator<Integer> iterator = list.iterator();
				while(iterator.hasNext()){
					Integer i = iterator.next();
					if(i == null || !(i instanceof Integer) || !isIntegerInRange(i, min, max)){
						if(!ignoreInvalidItens){
							valid = false;
							break;
						}
						iterator.remove();
					}else{
						valid = true;
					}
				}
				
				if((ignoreInvalidItens && (useMinimalCheck || valid)) || (!ignoreInvalidItens && valid)){
					result = true;
				}
			}
		}else if(useMinimalCheck){
			if(!ignoreNull){
				result = true;
			}
		}
		
		return result;
	}
	private static boolean isIntegerMapValid(Map<?, Integer> map, boolean useMinimalCheck, boolean ignoreInvalidItens, long min, long max){
		return isIntegerMapValidAll(map, useMinimalCheck, false, ignoreInvalidItens, min, max);
	}
	public static boolean isIntegerMapValidAll(Map<?, Integer> map, boolean useMinimalCheck, boolean ignoreNull, boolean ignoreInvalidItens, long min, long max){
		// Map form; values are tested against min and max, keys are not.
		boolean result = false;
		
		if(map != null){
			if(map != null){
				boolean valid = false;
				Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<?, ?> entry = iterator.next();
					Object value = entry == null ? null : entry.getValue();
					if(entry == null || value == null || !(value instanceof Integer) || !isIntegerInRange((Integer)value, min, max)){
						if(!ignoreInvalidItens){
							valid = false;
							break;
						}
						iterator.remove();
					}else{
						valid = true;
					}
				}
				
				if((ignoreInvalidItens && (useMinimalCheck || valid)) || (!ignoreInvalidItens && valid)){
					result = true;
				}
			}
		}else if(useMinimalCheck){
			if(!ignoreNull){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false for a null holder or value and for value types not listed below. The flags are
	 * boxed, so a null argument would fail on unboxing; every caller shown passes primitives.
	 */
	private static boolean isHolderValid(ValueHolder<?> v, Boolean checkHttp, Boolean checkWS, Boolean allowEmpty, Boolean ignoreNull, Long min, Long max){
		boolean result = false;
    	if(v != null && v.value != null){
    		if(v.value instanceof String){
    			result = isStringValid((String)v.value, checkHttp, checkWS, allowEmpty, ignoreNull);
    		}else if(v.value instanceof Boolean){
    			// Booleans and Dates only need to be present; min, max and the string flags do not
    			// apply to them.
    			result = isBooleanPresent((Boolean)v.value);
    		}else if(v.value instanceof Integer){
    			result = isIntegerInRange((Integer)v.value, min, max);
    		}else if(v.value instanceof Long){
    			result = isLongInRange((Long)v.value, min, max);
    		}else if(v.value instanceof Double){
    			result = isDoubleInRange((Double)v.value, min, max);
    		}else if(v.value instanceof Float){
    			result = isFloatInRange((Float)v.value, min, max);
    		}else if(v.value instanceof Date){
    			result = isDatePresent((Date)v.value);
    		}else if(v.value instanceof BigDecimal){
    			result = isDecimalInRange((BigDecimal)v.value, min, max);
    		}
    	}
		return result;
	}
	
	/**
	 * Unlike the isXxxValid forms, a null list always fails and there is no minimal check: the
	 * result is true only if at least one valid item remains. Without ignoreInvalidItens the first
	 * bad item returns false at once; with it, bad items are removed from the list.
	 */
	private static boolean hasValidItems(List<? extends Validatable> list, boolean ignoreInvalidItens){
		boolean result = false;
		
		if(list != null){
			boolean valid = false;
			Iterator<? extends Validatable> iterator = list.iterator();
			while(iterator.hasNext()){
				Validatable validatable = iterator.next();
				if(validatable == null || !(validatable instanceof Validatable) || !validatable.isValid()){
					if(!ignoreInvalidItens){
						return result;
					}
					iterator.remove();
				}else{
					valid = true;
				}
			}
			result = valid;
		}
		
		return result;
	}
	/**
	 * Map form of hasValidItems; bad entries are removed from the map when ignoreInvalidItens is
	 * set.
	 */
	private static boolean hasValidEntries(Map<?, ? extends Validatable> map, boolean ignoreInvalidItens){
		boolean result = false;
		
		if(map != null){
			boolean valid = false;
			Iterator<? extends Map.Entry<?, ? extends Validatable>> iterator = map.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<?, ? extends Validatable> entry = iterator.next();
				Validatable validatable = entry == null ? null : entry.getValue();
				if(entry == null || validatable == null || !(validatable instanceof Validatable) || !validatable.isValid()){
					if(!ignoreInvalidItens){
						return result;
					}
					iterator.remove();
				}else{
					valid = true;
				}
			}
			result = valid;
		}
		
		return result;
	}
	/**
	 * Same as hasValidItems for strings, with blank strings invalid since allowEmpty is fixed to
	 * false.
	 */
	private static boolean hasValidStrings(List<String> list, boolean ignoreInvalidItens, boolean checkHttp, boolean checkWS){
		boolean result = false;
		
		if(list != null){
			boolean valid = false;
			Iterator<String> iterator = list.iterator();
			while(iterator.hasNext()){
				String string = iterator.next();
				if(string == null || !(string instanceof String) || !isStringValid(string, checkHttp, checkWS, false, false)){
					if(!ignoreInvalidItens){
						return result;
					}
					iterator.remove();
				}else{
					valid = true;
				}
			}
			result = valid;
		}
		
		return result;
	}
	private static boolean hasValidStringEntries(Map<?, String> map, boolean ignoreInvalidItens, boolean checkHttp, boolean checkWS){
		boolean result = false;
		
		if(map != null){
			boolean valid = false;
			Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<?, ?> entry = iterator.next();
				Object value = entry == null ? null : entry.getValue();
				if(entry == null || value == null || !(value instanceof String) || !isStringValid((String)value, checkHttp, checkWS, false, false)){
					if(!ignoreInvalidItens){
						return result;
					}
					iterator.remove();
				}else{
					valid = true;
				}
			}
			result = valid;
		}
		
		return result;
	}
	/**
	 * Same for integers checked against min and max; an empty list returns false.
	 */
	private static boolean hasValidIntegers(List<Integer> list, boolean ignoreInvalidItens, long min, long max){
		boolean result = false;
		
		if(list != null){
			boolean valid = false;
			Iterator<Integer> iterator = list.iterator();
			while(iterator.hasNext()){
				Integer integer = iterator.next();
				if(integer == null || !(integer instanceof Integer) || !isIntegerInRange(integer, min, max)){
					if(!ignoreInvalidItens){
						return result;
					}
					iterator.remove();
				}else{
					valid = true;
				}
			}
			result = valid;
		}
		
		return result;
	}
	/**
	 * Map form of hasValidIntegers; only values are tested.
	 */
	private static boolean hasValidIntegerEntries(Map<?, Integer> map, boolean ignoreInvalidItens, long min, long max){
		boolean result = false;
		
		if(map != null){
			boolean valid = false;
			Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<?, ?> entry = iterator.next();
				Object value = entry == null ? null : entry.getValue();
				if(entry == null || value == null || !(value instanceof Integer) || !isIntegerInRange((Integer)value, min, max)){
					if(!ignoreInvalidItens){
						return result;
					}
					iterator.remove();
				}else{
					valid = true;
				}
			}
			result = valid;
		}
		
		return result;
	}
}
