/*
 * Documentation as plain get/set pairs: a URL held as an Endpoint, a display name, a description
 * and two icon strings.
 */
package org.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;

/**
 * Documentation of a part.
 */
public interface Documentation {

	public Endpoint getURL();

	public void setURL(Endpoint url);

	public String getDisplayName();

	public void setDisplayName(String displayName);

	public String getDescription();

	public void setDescription(String description);

	public String getSmallIcon();

	public void setSmallIcon(String smallIcon);

	public String getLargeIcon();

	public void setLargeIcon(String largeIcon);
}
