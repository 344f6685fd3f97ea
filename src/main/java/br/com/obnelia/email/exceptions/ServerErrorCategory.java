/*
 * Sorts a server error string into a category by searching it with one regular expression per
 * category. It tests LOGIN, BLOCKED, NOT_AUTHORIZED and TIMEOUT in that order and defaults to
 * OTHER.
 */
package br.com.obnelia.email.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum ServerErrorCategory {
   /**
    * The search is unanchored, so any occurrence counts: "code 2011" contains 201 and is classed
    * as LOGIN.
    */
   LOGIN("Login", "201|202|211|212|213"),
   BLOCKED("Blocked", "502|503|504|505|506|507|508|509"),
   NOT_AUTHORIZED("150", "A2\\(150\\)"),
   /**
    * The match is case-sensitive: "Timed out" does not match, but "connection timed out" does.
    */
   TIMEOUT("Timeout", "timeout|timed"),
   OTHER("Other", "");

   public String label;

   private String pattern;

   ServerErrorCategory(String label, String pattern) {

      this.label = label;

      this.pattern = pattern;
   }

   private String getLabel() {

      return label;
   }

   public static ServerErrorCategory classify(String error) {

      ServerErrorCategory category = OTHER;

      // The first match wins; e.g. "503 timeout" is BLOCKED, not TIMEOUT.
      if (matches(error, LOGIN)) {
         category = LOGIN;
      } else if (matches(error, BLOCKED)) {
         category = BLOCKED;
      } else if (matches(error, NOT_AUTHORIZED)) {
         category = NOT_AUTHORIZED;
      } else if (matches(error, TIMEOUT)) {
         category = TIMEOUT;
      }

      return category;
   }

   private static boolean matches(String error, ServerErrorCategory serverErrorCategory) {

      boolean matches = false;

      // Null, empty or whitespace-only input matches nothing, so classify returns OTHER.
      if (StringUtils.isNotBlank(error)) {

         Pattern p = Pattern.compile(serverErrorCategory.pattern);
         Matcher m = p.matcher(error);

         matches = m.find();
      }

      return matches;
   }
}
