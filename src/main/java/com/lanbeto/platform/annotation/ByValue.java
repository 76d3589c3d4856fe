package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ByValue annotation denotes that a field must be taken
 * by value rather than by reference.
 */   
@Documented
@Inherited 
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ByValue {
}
