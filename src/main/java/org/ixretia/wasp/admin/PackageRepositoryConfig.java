/*
 * One boolean setting, with a getter and setter, for whether the package repository uses the
 * classpath.
 */
package org.ixretia.wasp.admin;

public interface PackageRepositoryConfig {

    public boolean isUseClasspath();

    public void setUseClasspath(boolean param);
}
