/*
 * Read-only view of a named header configuration: imports by reference, plus separate header lists
 * for incoming, outgoing, incoming-fault and outgoing-fault messages. Each header gives its
 * understood message header QNames, a body-need flag and an instance name.
 */
package org.garnetor.xmlrpc.config;

import javax.xml.namespace.QName;

public interface HeadersConfig {
    public interface Import {
        public String getRef();
    }

    public interface MessageHeader {
        public QName getName();
    }

    public interface UnderstandHeaders {
        public MessageHeader[] getMessageHeaders();
    }

    public interface Header {
        public UnderstandHeaders getUnderstandHeaders();
        /**
         * The flag is a Boolean object, so it can be null as well as true or false.
         */
        public Boolean getNeedsBody();
        public String getInstance();
    }

    public interface Headers {
        public Header[] getHeaders();
    }

    public String getName();
    public Import[] getImports();
    public Headers getInHeaders();
    public Headers getOutHeaders();
    public Headers getInFaultHeaders();
    public Headers getOutFaultHeaders();
}
