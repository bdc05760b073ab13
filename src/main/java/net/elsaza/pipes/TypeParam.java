package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the type of a parameter to type variables, and on a method the return type to the first
 * of them. Enforced variables must match across parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface TypeParam {
    String[] value() default {"a"};

    boolean enforce() default true;
}
