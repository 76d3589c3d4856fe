package com.lanbeto.platform.annotation;

import com.lanbeto.platform.Transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Asynchronous annotation is used to identify methods which are
 * executed asynchronously.
 *
 * Asynchronous methods are executed at a later point in time
 * and in a different transaction.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Asynchronous {
    /**
     * The isolation level the transaction is to use.
     * If no value is specified this attribute will default to SERIALIZABLE.
     *
     * @see Transaction.IsolationLevel
     */
    Transaction.IsolationLevel isolationLevel()
        default Transaction.IsolationLevel.SERIALIZABLE;
}
