/*
 * Carries the server's naming and version strings and the platform it runs on as public fields
 * that can be sent over the wire.
 */
package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * The server's product, build and interface versions and the platform it runs on.
 */
public class Version implements Serializable {
    public String productName;
    public String codeName;
    public String build;
    public String implVersion;
    public String ifaceVersion;
    public String javaVersion;
    public String osName;
    public String osVersion;

    public Version() {}

    /**
     * Each argument goes to the field of the same name, in the same order; none is checked, so a
     * null argument stays null.
     */
    public Version(String productName, String codeName, String build, String implVersion, String ifaceVersion, String javaVersion, String osName, String osVersion) {
        this.productName = productName;
        this.codeName = codeName;
        this.build = build;
        this.implVersion = implVersion;
        this.ifaceVersion = ifaceVersion;
        this.javaVersion = javaVersion;
        this.osName = osName;
        this.osVersion = osVersion;
    }
}
