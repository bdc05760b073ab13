package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter that receives an injected expression, named by {@link #value()}.
 */
@Target(ElementType.PARAMETER)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectExpression {
	/**
	 * Name of the expression injected into the marked parameter; it has no default.
	 */
	String value();
}
