package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 * The KeyField annotation links a method parameter to the managed
 * object field that is used to access the Key.
 */  
@Retention(RetentionPolicy.RUNTIME)  
@Target({ElementType.PARAMETER})
public @interface KeyField {
    /** Name of the managed object field the value will come from */
    String fieldName();
}
