package org.ixretia.wasp.dd;

/**
 * A dotted version such as "1.0".
 */
public interface Version {

	public String getVersionString();

	public void setVersionString(String ver);

	/**
	 * True if this version is greater than or equal to the given one.
	 */
	public boolean greaterOrEqualThan(Version ver);
}
