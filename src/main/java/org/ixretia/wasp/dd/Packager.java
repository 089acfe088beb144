/*
 * Who made a package, as get/set pairs for name, e-mail, company and a URL held as an Endpoint.
 */
package org.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;

/**
 * Who made the package.
 */
public interface Packager extends DeploymentPart {

	public String getName();

	public void setName(String name);

	public String getEmail();

	public void setEmail(String email);

	public String getCompany();

	public void setCompany(String company);

	public Endpoint getUrl();

	public void setUrl(Endpoint url);
}
