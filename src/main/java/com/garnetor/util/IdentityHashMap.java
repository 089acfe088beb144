package com.garnetor.util;

/**
 * A map whose keys are equal only when they are the same object.
 */
public class IdentityHashMap extends java.util.IdentityHashMap
{
}
