/*
 * A named, documentable definition that stores an async protocol given as a URL schema string and
 * an async timeout held as a boxed Integer, each written and read through a setter and getter
 * pair.
 */
package org.ixretia.wasp.dd;

public interface ClientProcessing extends NamedPart, DocumentablePart {

    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------

    public void setAsyncProtocol(String urlSchema);

    public String getAsyncProtocol();

    public void setAsyncTimeout(Integer seconds);

    public Integer getAsyncTimeout();
}
