/*
 * Single-method contract that lets a model report whether it is valid.
 */
package br.com.obnelia.tools.validation;

public interface Validatable {
  /**
   * @return Valid?
   */
  boolean isValid();
}
