/*
 * Marks a field for JSON output; an empty key makes the converter use the field's own name.
 */
package com.ralmedex.java.lib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface JsonElement {
    /**
     * Nombre de la clave
     */
    String key() default "";

    boolean mustBeEncoded = false;
}
