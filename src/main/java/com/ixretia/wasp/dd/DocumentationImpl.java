/*
 * A plain holder for a part's human-facing documentation: a URL as an Endpoint, a display name, a
 * description and two icon references. Every field starts null, and each setter replaces one field
 * without checks. DeploymentPartDImpl creates one of these when it is given only a display name.
 */
package com.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.Documentation;

public class DocumentationImpl implements Documentation {
    private Endpoint url;
    private String displayName;
    private String description;
    /**
     * Both icons are kept as text; nothing here loads or checks them.
     */
    private String smallIcon;
    private String largeIcon;

    public DocumentationImpl() {
    }

    public Endpoint getURL() {
        return url;
    }

    public void setURL(Endpoint url) {
        this.url = url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }
}
