package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * As we can not repeat the same annotation on a Class,
 * KeyList is used to contain @Key annotations.
 *
 * The following declares two keys:
 * {@literal @}KeyList(keys={
 *   {@literal @}Key(name="key1", unique=true, fields={"a"}),
 *   {@literal @}Key(name="key2", unique=true, fields={"b"})
 * })
 * class A
 * {
 *   int a;
 *   int b;
 * }
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface KeyList {
    /** The keys info */
    Key[] keys();
}
