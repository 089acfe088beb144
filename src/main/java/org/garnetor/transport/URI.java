/*
 * A read-only view of a transport address split into scheme, user info, host, port, context path,
 * location, path, query parameters and fragment, which toExternalForm gives back as one text.
 */
package org.garnetor.transport;

import java.util.Set;

/**
 * The parts of a transport URI, as org.garnetor.transport.client.Endpoint splits it.
 */
public interface URI {

    public String getScheme();

    public String getUserinfo();

    public String getHost();

    public int getPort();

    public String getContextPath();

    public String getLocation();

    public String getPath();

    public String getQuery();

    public Set getParameterNames();

    public String getParameter(String name);

    public String[] getParameters(String name);

    public String getFragment();

    public String toExternalForm();
}
