package com.garnetor.wasp.tools.java2wsdl.shop;

import javax.xml.rpc.holders.IntHolder;

/**
 * Overloaded, one-way and holder methods for java2wsdl's tests.
 */
public interface Calc {

    int add(int a, int b);

    double add(double a, double b);

    void log(String text);

    void next(IntHolder counter);
}
