package com.garnetor.wasp.client;

/** A bean that the stub test passes to the service and gets back. */
public class Item {
    private String name;
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
