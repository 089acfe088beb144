/*
 * Describes an interceptor as an implementation class with two flags that say whether it sees
 * incoming and outgoing messages. Everything else comes from DeploymentPartDNCIOImpl, and
 * DescriptorHelper.getProcessedInterceptors() collects these parts in order.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Interceptor;

/**
 * An interceptor processes both incoming and outgoing messages unless told otherwise.
 */
public class InterceptorImpl extends DeploymentPartDNCIOImpl implements Interceptor {
    /**
     * Both default to true; setting both to false leaves an interceptor that handles neither
     * direction.
     */
    private boolean processingInMessages = true;
    private boolean processingOutMessages = true;

    public InterceptorImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public InterceptorImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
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
}
