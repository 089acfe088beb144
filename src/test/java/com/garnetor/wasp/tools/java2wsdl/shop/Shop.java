package com.garnetor.wasp.tools.java2wsdl.shop;

/**
 * A service interface that java2wsdl's tests generate WSDL for.
 */
public interface Shop {

    Item find(String id);

    int[] stock(Item[] items);

    void order(Item item, int count) throws OrderException;
}
