package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * XML serializer for java.util.Iterator and java.util.Enumeration: the items that are left, as
 * the Items of a list.
 */
public class XMLIteratorSerializer extends XMLEnumIterSerializer {

    protected boolean hasNext(Object data) {
        return data instanceof Iterator ? ((Iterator)data).hasNext() : ((Enumeration)data).hasMoreElements();
    }

    protected Object next(Object data) {
        return data instanceof Iterator ? ((Iterator)data).next() : ((Enumeration)data).nextElement();
    }
}
