/*
 * Date subtype with no added members; its class serves as a distinct type marker.
 */
package br.com.obnelia.tools.validation;

import java.util.Date;

public class DateTime extends Date {

  private static final long serialVersionUID = 1L;
}
