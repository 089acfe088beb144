/*
 * Describes a header processor as an implementation class plus the set of header QNames it
 * understands, a flag for needing the message body, and four switches for incoming, outgoing,
 * incoming fault and outgoing fault messages. Its name, class and order come from the classes it
 * extends. DescriptorHelper.getProcessedHeaderProcessors() collects these parts from a processing.
 */
package com.ixretia.wasp.dd;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.HeaderProcessor;

/**
 * A header processor handles messages of all four kinds unless told otherwise.
 */
public class HeaderProcessorImpl extends DeploymentPartDNCIOImpl implements HeaderProcessor {
    /**
     * This is a HashSet, so adding the same QName twice keeps one entry, and iteration order is
     * not insertion order. QName equality compares namespace and local part only, not the prefix.
     */
    private Set understoodHeaders = new HashSet();
    /**
     * Defaults to false, so a processor gets the body only when this is set.
     */
    private boolean needsBody = false;
    private boolean processingInMessages = true;
    private boolean processingOutMessages = true;
    private boolean processingInFaultMessages = true;
    private boolean processingOutFaultMessages = true;

    public HeaderProcessorImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public HeaderProcessorImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    /**
     * getUnderstoodHeaders() returns this same live set, so callers can also add to it or remove
     * from it directly.
     */
    public void addUnderstoodHeader(QName header) {
        understoodHeaders.add(header);
    }

    public Set getUnderstoodHeaders() {
        return understoodHeaders;
    }

    public boolean isNeedsBody() {
        return needsBody;
    }

    public void setNeedsBody(boolean needsBody) {
        this.needsBody = needsBody;
    }

    public boolean isProcessingInMessages() {
        return processingInMessages;
    }

    public void setProcessingInMessages(boolean processingInMessages) {
        this.processingInMessages = processingInMessages;
    }

    public boolean isProcessingOutMessages() {
        return processingOutMessages;
    }

    public void setProcessingOutMessages(boolean processingOutMessages) {
        this.processingOutMessages = processingOutMessages;
    }

    public boolean isProcessingInFaultMessages() {
        return processingInFaultMessages;
    }

    public void setProcessingInFaultMessages(boolean processingInFaultMessages) {
        this.processingInFaultMessages = processingInFaultMessages;
    }

    public boolean isProcessingOutFaultMessages() {
        return processingOutFaultMessages;
    }

    public void setProcessingOutFaultMessages(boolean processingOutFaultMessages) {
        this.processingOutFaultMessages = processingOutFaultMessages;
    }
}
