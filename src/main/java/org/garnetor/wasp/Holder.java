package org.garnetor.wasp;

/**
 * A holder of an in-out or out parameter, whatever the type of its value.
 */
public interface Holder extends javax.xml.rpc.holders.Holder {

    Object getObjectValue();

    void setObjectValue(Object value);

    Class getValueClass();
}
