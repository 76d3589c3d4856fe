package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Key declaration specifies the fields which make up the key along with 
 * configuration of the search key
 *
 * Keys are cataloged by their name.
 * <p>
 * If an ordered key was requested, keys are sorted in the order defined
 * by the {@link #fields}
 * <p>
 * By default {@link #ordered} is not set in which case the ordering of
 * the key is undefined.
 */
@Documented
@Inherited 
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Key {
    /** The name of the key, keys are cataloged by their name */
    String name();
    
    /** The fields making up the key **/
    String [] fields();
    
    /** True for keys that have unique values; false otherwise */ 
    boolean unique() default true;
    
    /** True for ordered keys; false otherwise */         
    boolean ordered() default false;    
    
    /** True for mutable keys; false otherwise */               
    boolean mutable() default false;
}
