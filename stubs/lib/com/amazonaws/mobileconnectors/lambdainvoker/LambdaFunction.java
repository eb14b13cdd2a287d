// Replacement for the unserved aws-android-sdk-lambda library: the @LambdaFunction annotation.
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface method as a Lambda function; the proxy from
 * {@link LambdaInvokerFactory#build(Class)} invokes it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    /**
     * The function name; empty means the method's name.
     */
    String functionName() default "";
}
