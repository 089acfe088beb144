package org.ixretia.wasp.dd;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Four independent flags choose which messages it handles: inbound, outbound, inbound faults and
 * outbound faults. Understood headers are held in a Set, so adding the same QName twice leaves it
 * there once.
 */
public interface HeaderProcessor extends
		NamedPart,
		ImplementablePart,
		ConfigurablePart,
		OrderedPart,
		DocumentablePart {

	/**
	 * Adds QName understood by header processor.
	 */
	public void addUnderstoodHeader(QName header);

	/**
	 * Returns a set with all QNames of headers understood
	 * by the header processor.
	 */
	public Set getUnderstoodHeaders();

	/**
	 * Gets 'needsBody' attribute of HeaderProcessor.
	 */
	public boolean isNeedsBody();

	/**
	 * Sets 'needsBody' attribute of HeaderProcessor.
	 */
	public void setNeedsBody(boolean needsBody);

	/**
	 * Returns 'processingInMessages' attribute of HeaderProcessor.
	 */
	public boolean isProcessingInMessages();

	/**
	 * Sets 'processingInMessages' attribute of HeaderProcessor.
	 */
	public void setProcessingInMessages(
			boolean processingInMessages);

	/**
	 * Returns 'processingOutMessages' attribute of HeaderProcessor.
	 */
	public boolean isProcessingOutMessages();

	/**
	 * Sets 'processingOutMessages' attribute of HeaderProcessor.
	 */
	public void setProcessingOutMessages(
			boolean processingOutMessages);

	/**
	 * Returns 'processingInFaultMessages' attribute of HeaderProcessor.
	 */
	public boolean isProcessingInFaultMessages();

	/**
	 * Sets 'processingInFaultMessages' attribute of HeaderProcessor.
	 */
	public void setProcessingInFaultMessages(
			boolean processingInFaultMessages);

	/**
	 * Returns 'processingOutFaultMessages' attribute of HeaderProcessor.
	 */
	public boolean isProcessingOutFaultMessages();

	/**
	 * Sets 'processingOutFaultMessages' attribute of HeaderProcessor.
	 */
	public void setProcessingOutFaultMessages(
			boolean processingOutFaultMessages);
}
