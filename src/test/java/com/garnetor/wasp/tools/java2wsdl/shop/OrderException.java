package com.garnetor.wasp.tools.java2wsdl.shop;

/**
 * A declared fault of Shop.order.
 */
public class OrderException extends Exception {

    public OrderException(String message) {
        super(message);
    }
}
