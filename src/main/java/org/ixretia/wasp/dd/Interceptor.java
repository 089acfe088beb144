package org.ixretia.wasp.dd;

/**
 * Unlike HeaderProcessor, only plain inbound and outbound flags exist here; there are no
 * fault-message flags.
 */
public interface Interceptor extends
		NamedPart,
		ImplementablePart,
		ConfigurablePart,
		OrderedPart,
		DocumentablePart {

	/**
	 * Gets 'processingInMessages' attribute of Interceptor.
	 */
	public boolean isProcessingInMessages();

	/**
	 * Sets 'processingInMessages' attribute of Interceptor.
	 */
	public void setProcessingInMessages(
			boolean processingInMessages);

	/**
	 * Gets 'processingOutMessages' attribute of Interceptor.
	 */
	public boolean isProcessingOutMessages();

	/**
	 * Sets 'processingOutMessages' attribute of Interceptor.
	 */
	public void setProcessingOutMessages(
			boolean processingOutMessages);

}
