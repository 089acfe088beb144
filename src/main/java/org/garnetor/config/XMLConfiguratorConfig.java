/*
 * Exposes an application directory path and the names of sections marked as ignored.
 */
package org.garnetor.config;

public interface XMLConfiguratorConfig {

	public String getApplicationDirectory();

	public void setApplicationDirectory(String appDir);

	public String[] getIgnoredSections();

	public void setIgnoredSections(String[] sections);

}
