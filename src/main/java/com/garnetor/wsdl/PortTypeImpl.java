/*
 * Holds a WSDL port type: its qualified name, its operations in insertion order, a documentation
 * element and an undefined flag. Both lookup methods scan the operations and return the first one
 * that matches a name plus optional input and output names. When an input or output has no name,
 * getOperation derives one from the operation name and style. getOperationAdvanced also requires
 * the presence of input and output to match the caller's flags.
 */
package com.garnetor.wsdl;

import com.garnetor.wsdl.factory.WSDLFactoryImpl;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class PortTypeImpl implements PortType {
    protected QName name;
    /**
     * Operations in the order they were added; getOperations returns this same list, so changes
     * made through it affect lookups.
     */
    protected List operations = WSDLFactoryImpl.getList();


    protected Element docEl;
    /**
     * Starts true, and stays so until setUndefined(false) is called.
     */
    protected boolean isUndefined = true;

    protected PortTypeImpl() {

    }

    public void setQName(QName name) {
        this.name = name;
    }

    public QName getQName() {
        return name;
    }

    public void addOperation(Operation operation) {
        operations.add(operation);
    }


    /**
     * A null name matches nothing, while a null inputName or outputName acts as a wildcard for
     * that side. For example, an unnamed request-response operation "getQuote" has the derived
     * names "getQuoteRequest" and "getQuoteResponse", so getOperation("getQuote",
     * "getQuoteRequest", null) finds it.
     */
    public Operation getOperation(String name, String inputName, String outputName) {
        if (name == null) return null;

        for (Iterator iterator = operations.iterator(); iterator.hasNext();) {

            Operation op = (Operation)iterator.next();

            Input opInput = op.getInput();
            Output opOutput = op.getOutput();

            String opName = op.getName();
            String inName = null;
            String outName = null;
            // Operations without a name are skipped, since every match requires the names to be
            // equal.
            if (null == opName) continue;

            if (null != opInput) {

                inName = opInput.getName();

                if (null == inName) {

                    if (null == op.getStyle()) {

                        // WS-I should be used and this should not occur

                        inName = opName;

                    }
                    else if (OperationType.REQUEST_RESPONSE.equals(op.getStyle())) {

                        // For request-response, the input defaults to the operation name plus
                        // "Request" and the output to the name plus "Response".
                        inName = opName + "Request";

                    }
                    else if (OperationType.SOLICIT_RESPONSE.equals(op.getStyle())) {

                        // For solicit-response, the input is the reply and so takes "Response",
                        // while the output takes "Solicit".
                        inName = opName + "Response";

                    }
                    else {

                        // WS-I should be used and this should not occur

                        inName = opName;
                    }
                }
            }

            if (null != opOutput) {

                outName = opOutput.getName();

                if (null == outName) {

                    if (null == op.getStyle()) {

                        // WS-I should be used and this should not occur

                        outName = opName;

                    }
                    else if (OperationType.REQUEST_RESPONSE.equals(op.getStyle())) {

                        outName = opName + "Response";

                    }
                    else if (OperationType.SOLICIT_RESPONSE.equals(op.getStyle())) {

                        outName = opName + "Solicit";

                    }
                    else {

                        // WS-I should be used and this should not occur

                        outName = opName;
                    }
                }
            }

            // A non-null requested name needs that side to exist and match, so it never matches an
            // operation lacking that input or output.
            if (name.equals(opName) &&
                (inputName == null || (null != opInput && inputName.equals(inName))) &&
                (outputName == null || (null != opOutput && outputName.equals(outName)))) {

                return op;
            }
        }

        return null;
    }


    /**
     * Works like getOperation, but inputDefined and outputDefined must agree with whether the
     * operation has an input and an output. Once presence agrees, a null requested name matches
     * anything, and so does an operation input or output with no declared name.
     */
    public Operation getOperationAdvanced(String name, String inputName, String outputName,
        boolean inputDefined, boolean outputDefined) {
        if (name == null) return null;

        for (Iterator iterator = operations.iterator(); iterator.hasNext();) {

            Operation op = (Operation)iterator.next();

            Input opInput = op.getInput();
            Output opOutput = op.getOutput();

            String opName = op.getName();
            String inName = null;
            String outName = null;

            String eqInName = null;
            String eqOutName = null;

            // Compute the input and output names for the operation

            if (null == opName) continue;

            if (null != opInput) {

                inName = opInput.getName();
                eqInName = inName;

                if (null == inName) {

                    if (null == op.getStyle()) {

                        // WS-I should be used and this should not occur

                        eqInName = "";

                    }
                    else if (OperationType.REQUEST_RESPONSE.equals(op.getStyle())) {

                        eqInName = opName + "Request";

                    }
                    else if (OperationType.SOLICIT_RESPONSE.equals(op.getStyle())) {

                        eqInName = opName + "Response";

                    }
                    else {

                        // WS-I should be used and this should not occur

                        eqInName = opName;
                    }
                }
            }

            if (null != opOutput) {

                outName = opOutput.getName();
                eqOutName = outName;

                if (null == outName) {

                    if (null == op.getStyle()) {

                        // WS-I should be used and this should not occur

                        eqOutName = "";

                    }
                    else if (OperationType.REQUEST_RESPONSE.equals(op.getStyle())) {

                        eqOutName = opName + "Response";

                    }
                    else if (OperationType.SOLICIT_RESPONSE.equals(op.getStyle())) {

                        eqOutName = opName + "Solicit";

                    }
                    else {

                        // WS-I should be used and this should not occur

                        eqOutName = opName;
                    }
                }
            }

            // Each side passes either when both the caller and the operation lack it, or when both
            // have it and the names do not conflict.
            if (name.equals(opName) &&


                    // Flags for defined state match

                ((!inputDefined && null == opInput)

                    || (inputDefined && null != opInput &&

                // input name match

                (inputName == null || inName == null || eqInName.equals(inputName)))) &&

                // Flags for defined state match

                ((!outputDefined && null == opOutput)

                    || (outputDefined && null != opOutput &&

                // output name match

                (outputName == null || outName == null || eqOutName.equals(outputName))))
                ) {

                return op;
            }
        }

        return null;
    }


    /**
     * Returns the live list, not a copy.
     */
    public List getOperations() {
        return operations;
    }

    public void setDocumentationElement(Element docEl) {
        this.docEl = docEl;
    }

    public Element getDocumentationElement() {
        return docEl;
    }

    public void setUndefined(boolean isUndefined) {
        this.isUndefined = isUndefined;
    }

    public boolean isUndefined() {
        return isUndefined;
    }

    /**
     * Prints only the QName, which is null until setQName is called.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PortType: name=");
        buffer.append(this.name);
        return buffer.toString();
    }
}
