/*
 * Records who packaged the descriptor: a name, an e-mail address, an organisation and a URL as an
 * Endpoint. Unlike the named parts, the name here is a plain string with no namespace, and no
 * value is checked or defaulted.
 */
package com.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Packager;

public class PackagerImpl extends DeploymentPartImpl implements Packager {
    /**
     * Returned exactly as set, null included.
     */
    private String name;
    private String email;
    private String company;
    private Endpoint url;

    public PackagerImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Endpoint getUrl() {
        return url;
    }

    public void setUrl(Endpoint url) {
        this.url = url;
    }
}
