package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Order is stated relative to other parts, named by QName, not by position.
 */
public interface OrderedPart {

	/**
	 * Gets list of preceding parts.
	 */
	public QName[] getPrecedingParts();

	/**
	 * Sets list of preceding parts.
	 */
	public void setPrecedingParts(QName[] precedingParts);

	/**
	 * Gets list of following parts.
	 */
	public QName[] getFollowingParts();

	/**
	 * Sets list of following parts.
	 */
	public void setFollowingParts(QName[] followingParts);
}
