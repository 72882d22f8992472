/*
 * Declares a marker annotation with no members that applies to fields only, is kept at runtime for
 * reflection and appears in Javadoc.
 */
package com.vallenix.insight.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface Log {
}
