/*
 * Three properties, a string, an int and a string array, each with a getter and a setter;
 * java2schema's test expects name, price and tags in its Item complex type.
 */
package com.garnetor.wasp.tools.java2wsdl.shop;

/**
 * A bean of java2wsdl's and java2schema's tests.
 */
public class Item {

    private String name;
    private int price;
    private String[] tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
