/*
 * Read-only description of a provider: major and minor version numbers, a name and the supported
 * profile names.
 */
package javax.xml.messaging;

public interface ProviderMetaData
{

    public abstract int getMajorVersion();

    public abstract int getMinorVersion();

    public abstract String getName();

    public abstract String[] getSupportedProfiles();
}
