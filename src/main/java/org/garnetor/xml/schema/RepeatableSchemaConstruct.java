/*
 * Adds occurrence bounds to a schema construct; both default to 1, so a construct that never sets
 * them occurs exactly once.
 */
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

/**
 * A construct with minOccurs and maxOccurs; -1 stands for unbounded.
 */
public abstract class RepeatableSchemaConstruct extends SchemaConstruct {
    private int minOccurs = 1;
    private int maxOccurs = 1;

    protected RepeatableSchemaConstruct() {
    }

    protected RepeatableSchemaConstruct(QName name) {
        super(name);
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Stored unchecked: nothing compares it with maxOccurs or rejects negatives.
     */
    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }
}
