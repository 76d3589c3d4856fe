package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Managed annotation marks a class as being managed.
 */   
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Managed {

    /**
     * The allocation space in bytes.
     */
    long allocationSpaceBytes() default 0;
    
    /** 
     * Whether lock memory is allocated dynamically.
     */ 
    boolean dynamicLockMemory() default false;
}
