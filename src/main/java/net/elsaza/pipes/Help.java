package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Help of an exported class or method. key names its documentation entry; an empty value is
 * taken from there. omit leaves it out of the help.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Help {
    String key() default "";

    String type() default "";

    String usage() default "";

    String description() default "";

    String since() default "";

    String url() default "";

    String text() default "";

    boolean omit() default false;
}
