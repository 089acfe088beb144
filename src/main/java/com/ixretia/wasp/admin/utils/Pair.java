/*
 * Holds two untyped values in the public fields a and b.
 */
package com.ixretia.wasp.admin.utils;

/**
 * Two values kept together.
 */
public class Pair {

    public Object a;

    public Object b;

    public Pair(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
