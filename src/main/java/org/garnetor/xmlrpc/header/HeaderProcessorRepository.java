/*
 * Looks up header processor chains by name, with a separate lookup for each of the four message
 * flows. Declarations and processors are registered from configuration and removed by name.
 */
package org.garnetor.xmlrpc.header;

import org.garnetor.config.Configurable;

public interface HeaderProcessorRepository {
    public HeaderProcessorChain getIncomingHeaderProcessors( String name );
    public HeaderProcessorChain getOutgoingHeaderProcessors( String name );
    public HeaderProcessorChain getInputFaultHeaderProcessors( String name );
    public HeaderProcessorChain getOutputFaultHeaderProcessors( String name );

    /**
     * Declarations and processors are managed separately; each is added from a configuration and
     * removed by name.
     */
    public void addHeaderProcessorDeclaration(Configurable conf);
    public void removeHeaderProcessorDeclaration(String name);

    public void addHeaderProcessor(Configurable conf);
    public void removeHeaderProcessor(String name);
}
