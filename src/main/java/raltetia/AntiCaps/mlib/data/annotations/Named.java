/*
 * Runtime-retained field annotation carrying a single string, readable through reflection.
 */
package raltetia.AntiCaps.mlib.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Explicit name for a field. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Named {

  /**
   * Required, since no default is declared.
   */
  String value();
}
