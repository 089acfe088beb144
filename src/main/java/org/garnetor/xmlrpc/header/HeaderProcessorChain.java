/*
 * One ordered chain of header processors for a message direction. Each processor is read by index
 * together with the header QNames it understands, and process runs the chain over a message.
 */
package org.garnetor.xmlrpc.header;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.Message;

public interface HeaderProcessorChain {

    /**
     * Direction codes passed to process, one per message flow: incoming, outgoing, and the fault
     * variants of each.
     */
    public final static int DIRECTION_IN = 1;
    public final static int DIRECTION_OUT = 2;
    public final static int DIRECTION_IN_FAULT = 3;
    public final static int DIRECTION_OUT_FAULT = 4;

    public int getCount();

    public QName[] getUnderstandHeaders(int i);

    public HeaderProcessor getHeaderProcessor(int i);

    public boolean needsBody();

    /**
     * The allOrNone flag is forwarded as given; its effect lies in the implementing class.
     */
    public void process(Message event, int direction, boolean allOrNone) throws HeaderProcessingException;
}
