package br.com.obnelia.tools.validation;

import java.util.Date;

/**
 * Marks a date read without a time of day (yyyyMMdd).
 */
public class DateOnly extends Date {

  private static final long serialVersionUID = 1L;
}
