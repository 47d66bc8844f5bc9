/*
 * Runtime-retained annotation placed on fields, holding a converter class that reflection can read
 * when the field is processed.
 */
package raltetia.AntiCaps.mlib.data.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import raltetia.AntiCaps.mlib.data.convert.TypeConverter;

/** Names the converter to use for a field. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Convert {

  /**
   * Required, with no default; only TypeConverter subtypes compile here.
   */
  Class<? extends TypeConverter<?>> value();
}
