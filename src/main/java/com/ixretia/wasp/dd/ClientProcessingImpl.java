/*
 * A named, documentable part that holds two optional asynchronous settings, a protocol and a
 * timeout. Both stay null until set, and the name and documentation come from the classes it
 * extends.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.ClientProcessing;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;

public class ClientProcessingImpl extends DeploymentPartDNImpl implements ClientProcessing {
    private String asyncProtocol;
    /**
     * This is a boxed Integer, so null can mean that no timeout was given, separately from any
     * number.
     */
    private Integer asyncTimeout;

    public ClientProcessingImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ClientProcessingImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getAsyncProtocol() {
        return asyncProtocol;
    }

    public void setAsyncProtocol(String asyncProtocol) {
        this.asyncProtocol = asyncProtocol;
    }

    public Integer getAsyncTimeout() {
        return asyncTimeout;
    }

    public void setAsyncTimeout(Integer asyncTimeout) {
        this.asyncTimeout = asyncTimeout;
    }
}
