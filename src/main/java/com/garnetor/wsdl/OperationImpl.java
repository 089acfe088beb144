package com.garnetor.wsdl;

import javax.wsdl.Operation;

/**
 * A port type operation. One made for a binding before its port type was read stays undefined
 * until redefine fills it with the operation read later.
 */
public class OperationImpl extends com.ibm.wsdl.OperationImpl {

    /**
     * Copies name, style, input, output, faults, parameter order and documentation of op into
     * this operation.
     */
    public void redefine(Operation op) {
        name = op.getName();
        style = op.getStyle();
        input = op.getInput();
        output = op.getOutput();
        faults = op.getFaults();
        parameterOrder = op.getParameterOrdering();
        docEl = op.getDocumentationElement();
    }
}
