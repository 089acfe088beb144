/*
 * Builds fixed identification strings once, when the class loads, from build constants and the
 * running Java and OS system properties, and exposes them through three static getters. No state
 * changes after class initialisation.
 */
package org.ixretia.wasp;

public class Version {
    public final static String productName = "WASP";
    public final static String codeName = "Examplesoft " + productName
        + " Server for Java";

    public final static String build = "200208281552";

    public final static String implVersion = "4.0SP2";
    public final static String ifaceVersion = "4.0SP2";

    // environment info
    public static final String javaVersion = System.getProperty("java.version");
    /**
     * Read once at class load; a missing property is null and shows as the text "null" in the
     * version string.
     */
    public static final String osName = System.getProperty("os.name");
    public static final String osVersion = System.getProperty("os.version");

    /**
     * Gives codeName/implVersion (Java/javaVersion; osName/osVersion); for example, Java 1.4.0 on
     * Linux 2.4 ends "(Java/1.4.0; Linux/2.4)".
     */
    private static final String version = codeName
        + "/" + implVersion
        + " (Java" + "/" + javaVersion
        + "; " + osName + "/" + osVersion
        + ")";

    /**
     * Three lines: codeName with the build stamp, then the interface and implementation versions,
     * each indented by five spaces.
     */
    private static final String description = codeName + " (build " + build + ")\n"
        + "     interface version " + ifaceVersion + "\n"
        + "     implementation version " + implVersion;

    private static final String copyright = "Copyright (c) 2001,2002 Examplesoft Corp., http://www.examplesoft.example/";

    public static String getVersion() {
        return version;
    }

    public static String getVersionDescription() {
        return description;
    }

    public static String getCopyright() {
        return copyright;
    }
}
