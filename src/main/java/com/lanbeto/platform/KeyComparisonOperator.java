/*
 * Operators a key range entry applies to one key field.
 */
package com.lanbeto.platform;

/**
 * Comparison operators of key query fields: ==, !=, >, >=, < and <=.
 */
public enum KeyComparisonOperator
{
    EQ, NEQ, GT, GTE, LT, LTE
}
