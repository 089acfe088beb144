package org.garnetor.transport.client;

import com.garnetor.transport.util.URLDecoder;
import com.garnetor.transport.util.URLEncoder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.wasp.Context;

/**
 * Transport endpoint's URI.
 * 
 */
public class Endpoint implements URI
{

    // parent context
    private URI context;

    // endpoint components
    private String scheme, userinfo, host, context_path, location, path, query,
        endpoint, fragment;

    /**
     * Parameter name to ArrayList of String values, one entry per occurrence in the query; a name
     * with no '=' holds a single null value.
     */
    private Map paramMap;

    /**
     * dirty means the full endpoint string must be rebuilt by create; dirtyLocation means location
     * must be rebuilt from path, fragment and query; dirtyQuery means query must be rebuilt from
     * paramMap.
     */
    private boolean dirty = false, dirtyQuery = false, dirtyLocation = false;

    /**
     * -1 means no port of its own, so getPort falls back to the context.
     */
    private int port = -1;

    /**
     * Set by the last newConnection call and read back by getProperties.
     */
    private Properties properties;

    /**
     * The given string is kept verbatim as the external form, and dirty stays false, so
     * toExternalForm returns it unchanged until a setter is called.
     */
    public Endpoint(String endpoint) throws MalformedURLException
    {
        parse(endpoint);
        this.endpoint = endpoint;
    }

    /**
     * The location is split into path, query and fragment at once; the full string is built on the
     * first toExternalForm.
     */
    public Endpoint(String scheme, String userinfo, String host, int port,
        String context_path, String location)
    {
        this.scheme = scheme;
        this.userinfo = userinfo;
        this.host = host;
        this.port = port;
        this.context_path = context_path;
        this.location = location;
        parseLocation(this.location);
        dirty = true;
    }

    /**
     * The query is parsed into paramMap here; location is assembled later from path, fragment and
     * query.
     */
    public Endpoint(String scheme, String userinfo, String host, int port,
        String context_path, String path, String fragment, String query)
    {
        this.scheme = scheme;
        this.userinfo = userinfo;
        this.host = host;
        this.port = port;
        this.context_path = context_path;
        this.path = path;
        this.query = query;
        this.fragment = fragment;
        parseQuery(this.query);
        dirty = true;
        dirtyLocation = true;
    }

    /**
     * The map reference is stored as given and its values must be ArrayLists of Strings, because
     * createQuery and getParameter cast them; both query and location are built on demand.
     */
    public Endpoint(String scheme, String userinfo, String host, int port,
        String context_path, String path, String fragment, Map paramMap)
    {
        this.scheme = scheme;
        this.userinfo = userinfo;
        this.host = host;
        this.port = port;
        this.context_path = context_path;
        this.path = path;
        this.paramMap = paramMap;
        this.fragment = fragment;
        dirty = true;
        dirtyQuery = true;
        dirtyLocation = true;
    }

    /**
     * With no own components set, every getter and toExternalForm delegate to the wrapped URI
     * until a setter gives this endpoint a value.
     */
    public Endpoint(URI uri)
    {
        context = uri;
    }

    /**
     * Resolves a location against a context: a full URL replaces the context, an absolute one is
     * taken as is, and a relative one is joined to the directory part of the context path. An
     * empty or null location leaves a pure wrapper of the context.
     */
    public Endpoint(URI context, String location)
        throws MalformedURLException
    {
        this.context = context;
        if (location != null && location.length() > 0)
        {
            // A colon at index 1 is read as a drive letter ("C:"), while one further along ends a
            // scheme of two or more characters.
            int colon = location.indexOf(':');
            int contextColon = -1;
            if (context.getPath() != null)
                contextColon = context.getPath().indexOf(':');

            // The new Endpoint becomes the context and no own field is set, so every getter
            // returns the parsed URL's parts.
            if (colon != -1 && colon > 1)
            {
                // we have a full URL, parse it and select the context
                this.context = new Endpoint(location);
                return;
            }
            else if (location.charAt(0) == '/'
                || (colon == 1 && ((location.length() > 2 && (location.charAt(2) == '\\' || location.charAt(2) == '/'))
                    || (contextColon == 1 && context.getPath().charAt(0) != location
                        .charAt(0)))))
            {
                // we have an absolute location, parse it
                this.location = location;
            }
            else
            {
                // we have a relative location
                String basePath = context.getPath();
                // The directory ends at whichever separator, '/' or '\\', occurs last in the
                // context path.
                int contextDelim = basePath == null ? -1 : basePath.lastIndexOf('/');
                int temp = basePath == null ? -1 : basePath.lastIndexOf('\\');
                if (contextDelim == -1 || (temp != -1 && temp > contextDelim))
                    contextDelim = temp;

                if (contextDelim == -1)
                    // A host without a path is its root: "http://h" with "x.xsd" gives "/x.xsd".
                    this.location = basePath == null && context.getHost() != null
                        ? "/" + location : location;
                else
                {
                    // A drive-relative location on the same drive as the context loses its "C:"
                    // prefix, e.g. context "C:\dir\a.wsdl" with "C:b.xsd" gives "C:\dir\b.xsd".
                    if (colon == 1)
                        location = location.substring(2);
                    // Both branches keep the context path up to and including its last separator,
                    // e.g. "/svc/a.wsdl" with "b.xsd" gives "/svc/b.xsd".
                    if ((contextDelim + 1) == context.getPath().length())
                        this.location = context.getPath() + location;
                    else
                        this.location = context.getPath().substring(0,
                            contextDelim + 1)
                            + location;
                }
            }
            // Only location is set here; scheme, host and port still come from the context through
            // the getters.
            parseLocation(this.location);
            dirty = true;
            dirtyLocation = true;
        }
    }

    private void parse(String endpoint) throws MalformedURLException
    {
        // Supports URLs of the following patterns:
        // scheme:location
        // scheme://host:port/location
        // scheme://user@host:port/location
        scheme = null;
        userinfo = null;
        host = null;
        port = -1;
        location = null;
        int temp, index = 0;

        try
        {
            // The scheme runs to the first colon, so "mailto:x" has scheme "mailto" and location
            // "x".
            if ((temp = endpoint.indexOf(':', index)) == -1)
                throw new MalformedURLException("No scheme is specified.");
            if (temp == index)
                throw new MalformedURLException("Scheme can't be empty string.");
            scheme = endpoint.substring(index, temp);
            index = temp + 1;

            // check if is "net_path" scheme (starts with "//")
            boolean net_path = false;
            if (endpoint.charAt(index) == '/' && endpoint.charAt(index + 1) == '/')
            {
                net_path = true;
                index += 2;
            }

            if (net_path)
            {
                // The first '/' after the authority starts the location; with none, the rest is
                // authority only.
                int pathIndex = endpoint.indexOf('/', index);

                // special test for WINDOWS style path (e.g. "file://C:\path")
                if (pathIndex == -1 && index + 1 < endpoint.length()
                    && endpoint.charAt(index + 1) == ':')
                    pathIndex = index;

                // An '@' counts as the userinfo end only if it comes before the path, so an '@'
                // inside the path is left in the location.
                if ((temp = endpoint.indexOf('@', index)) != -1
                    && (pathIndex == -1 || temp < pathIndex))
                {
                    // we have 'userinfo'
                    userinfo = URLDecoder.decode(endpoint.substring(index, temp));
                    index = temp + 1;
                }
                if (pathIndex != -1)
                {
                    // ommit trailing slash (if it is not part of path)
                    host = endpoint.substring(index, pathIndex);
                    index = pathIndex;
                }
                else
                    host = endpoint.substring(index);

                // The text after the host's colon is the port; "h:abc", "h:" and "h:0" all end as
                // -1, so the context's port or none is used.
                if ((temp = host.indexOf(':')) != -1)
                {
                    // we have 'port'
                    try
                    {
                        port = Integer.parseInt(host.substring(temp + 1));
                    }
                    catch (NumberFormatException ex)
                    {
                        port = 0;
                    }

                    host = host.substring(0, temp);

                    if (port <= 0)
                        port = -1;
                }
                // not enough data for URL - return
                if (pathIndex == -1)
                    return;
            }

            // Location keeps its leading '/', which create appends straight after host and context
            // path.
            location = endpoint.substring(index);
            parseLocation(location);
        }
        catch (IndexOutOfBoundsException ex)
        {
        }
    }

    /**
     * Both '?' and '#' orders are accepted: "/p?q#f" and "/p#f?q" each give path "/p", query "q"
     * and fragment "f". A parsed query also refills paramMap.
     */
    private void parseLocation(String location)
    {
        path = null;
        query = null;
        fragment = null;

        try
        {
            if (location == null)
                return;

            int queryIndex = location.indexOf('?');
            int fragIndex = location.indexOf('#');
            if (queryIndex == -1 && fragIndex == -1)
            {
                path = location;
                return;
            }
            else if (queryIndex != -1 && fragIndex != -1)
            {
                // fragment separates path and query (if such exists)
                if (queryIndex < fragIndex)
                {
                    path = location.substring(0, queryIndex);
                    query = location.substring(queryIndex + 1, fragIndex);
                    fragment = location.substring(fragIndex + 1);
                }
                else
                {
                    path = location.substring(0, fragIndex);
                    fragment = location.substring(fragIndex + 1, queryIndex);
                    query = location.substring(queryIndex + 1);
                }
                parseQuery(query);
            }
            else if (queryIndex != -1)
            {
                // we have just a query
                path = location.substring(0, queryIndex);
                query = location.substring(queryIndex + 1);
                parseQuery(query);
            }
            else if (fragIndex != -1)
            {
                // we have just a fragment (but no query)
                path = location.substring(0, fragIndex);
                fragment = location.substring(fragIndex + 1);
            }
        }
        catch (IndexOutOfBoundsException ex)
        {
        }
    }

    /**
     * Splits on '&' and URL-decodes names and values; "a=1&a=2&b" gives a:[1,2] and b:[null].
     * Empty tokens from "&&" are skipped by StringTokenizer. The map is cleared, not replaced, so
     * a map passed to the constructor is emptied in place.
     */
    private void parseQuery(String query)
    {
        if (paramMap == null)
            paramMap = new HashMap(13);
        else
            paramMap.clear();
        if (query == null)
            return;

        StringTokenizer tokenizer = new StringTokenizer(query, "&");
        while (tokenizer.hasMoreTokens())
        {
            String name = null, value = null;
            String token = tokenizer.nextToken();
            int equal = token.indexOf('=');
            if (equal != -1)
            {
                name = URLDecoder.decode(token.substring(0, equal));
                value = URLDecoder.decode(token.substring(equal + 1));
            }
            else
                name = URLDecoder.decode(token);

            ArrayList values = (ArrayList) paramMap.get(name);
            if (values == null)
                values = new ArrayList(1);
            values.add(value);
            paramMap.put(name, values);
        }
    }

    private void create()
    {
        StringBuffer buffer = new StringBuffer(255);

        buffer.append(getScheme());
        if (getHost() != null)
        {
            buffer.append("://");
            if (getUserinfo() != null)
            {
                buffer.append(URLEncoder.encode(getUserinfo()));
                buffer.append('@');
            }
            buffer.append(getHost());
            // Ports of 0 or below are left out of the string.
            if (getPort() > 0)
            {
                buffer.append(':');
                buffer.append(getPort());
            }
        }
        else
            buffer.append(':');
        if (getContextPath() != null)
            buffer.append(getContextPath());
        if (getLocation() != null)
            buffer.append(getLocation());

        endpoint = new String(buffer);
        dirty = false;
    }

    /**
     * Writes the fragment before the query; parseLocation reads this order back into the same
     * parts.
     */
    private void createLocation()
    {
        StringBuffer buffer = new StringBuffer(255);
        if (getPath() != null)
            buffer.append(getPath());
        if (getFragment() != null)
        {
            buffer.append('#');
            buffer.append(getFragment());
        }
        if (getQuery() != null)
        {
            buffer.append('?');
            buffer.append(getQuery());
        }
        location = new String(buffer);
        dirtyLocation = false;
    }

    /**
     * Each value of a name becomes its own pair, so a:[1,2] gives "a=1&a=2". Names follow the
     * map's iteration order, which for a HashMap need not match the order in the source query.
     */
    private void createQuery()
    {
        StringBuffer buffer = new StringBuffer(255);
        if (paramMap != null)
        {
            boolean first = true;
            Iterator i = paramMap.entrySet().iterator();
            while (i.hasNext())
            {
                if (!first)
                    buffer.append('&');
                else
                    first = false;
                Map.Entry entry = (Map.Entry) i.next();
                String name = (String) entry.getKey();
                ArrayList values = (ArrayList) entry.getValue();
                for (int j = 0; j < values.size(); j++)
                {
                    if (j > 0)
                        buffer.append('&');
                    buffer.append(URLEncoder.encode(name));
                    buffer.append('=');
                    buffer.append(URLEncoder.encode((String) values.get(j)));
                }
            }
        }
        // With no map or no entries the query becomes "", not null, so getQuery returns it instead
        // of the context's query.
        query = new String(buffer);
        dirtyQuery = false;
    }

    /**
     * Each component getter returns this endpoint's own value if it is set, otherwise the
     * context's value; the query and fragment only while this endpoint has no location of its own.
     */
    public String getScheme()
    {
        if (scheme != null)
            return scheme;
        if (context != null)
            return context.getScheme();
        return null;
    }

    public void setScheme(String scheme)
    {
        this.scheme = scheme;
        dirty = true;
    }

    public String getUserinfo()
    {
        if (userinfo != null)
            return userinfo;
        if (context != null)
            return context.getUserinfo();
        return null;
    }

    public void setUserinfo(String userinfo)
    {
        this.userinfo = userinfo;
        dirty = true;
    }

    public String getHost()
    {
        if (host != null)
            return host;
        if (context != null)
            return context.getHost();
        return null;
    }

    public void setHost(String host)
    {
        this.host = host;
        dirty = true;
    }

    public int getPort()
    {
        if (port != -1)
            return port;
        if (context != null)
            return context.getPort();
        return -1;
    }

    public void setPort(int port)
    {
        this.port = port;
        dirty = true;
    }

    public String getContextPath()
    {
        if (context_path != null)
            return context_path;
        if (context != null)
            return context.getContextPath();
        return null;
    }

    public void setContextPath(String context_path)
    {
        this.context_path = context_path;
        dirty = true;
    }

    public String getLocation()
    {
        if (dirtyLocation)
            createLocation();
        if (location != null)
            return location;
        if (context != null)
            return context.getLocation();
        return null;
    }

    /**
     * The given location is authoritative, so dirtyLocation is not raised; path, query, fragment
     * and parameters are rederived from it.
     */
    public void setLocation(String location)
    {
        this.location = location;
        parseLocation(this.location);
        dirty = true;
    }

    public String getPath()
    {
        if (path != null)
            return path;
        if (context != null)
            return context.getPath();
        return null;
    }

    /**
     * Raises dirtyLocation so the next getLocation reassembles location from the new path.
     */
    public void setPath(String path)
    {
        this.path = path;
        dirty = true;
        dirtyLocation = true;
    }

    public String getQuery()
    {
        // Pending parameter changes are turned into query text first.
        if (dirtyQuery)
            createQuery();
        if (query != null)
            return query;
        // The field location is tested directly: once this endpoint has its own location, a
        // missing query means no query, not the context's.
        if (context != null && location == null)
            return context.getQuery();
        return null;
    }

    public void setQuery(String query)
    {
        // The text is kept as the query and also reparsed into paramMap, so getParameter sees the
        // new values.
        this.query = query;
        parseQuery(this.query);
        dirty = true;
        dirtyLocation = true;
    }

    public Set getParameterNames()
    {
        // keySet is a live view of the map, so later setParameter calls show up in a set already
        // returned.
        if (paramMap != null)
            return paramMap.keySet();
        if (context != null)
            return context.getParameterNames();
        return null;
    }

    public String getParameter(String name)
    {
        if (paramMap != null)
        {
            ArrayList values = (ArrayList) paramMap.get(name);
            // A name present without '=' holds a null value, so it returns null just like an
            // absent name.
            if (values == null || values.size() == 0)
                return null;
            return (String) values.get(0);
        }
        if (context != null)
            return context.getParameter(name);
        return null;
    }

    /**
     * Before the first write, the context's parameters are copied into an own map so that setting
     * one parameter does not hide the inherited ones; with no context or no names an empty map is
     * made.
     */
    private void initParameters()
    {
        if (paramMap == null)
        {
            if (context != null)
            {
                Set keys = context.getParameterNames();
                if (keys != null)
                {
                    paramMap = new HashMap(keys.size() + 10);
                    Iterator i = keys.iterator();
                    while (i.hasNext())
                    {
                        String tmpName = (String) i.next();
                        String[] tmpValues = context.getParameters(tmpName);
                        if (tmpValues == null)
                            tmpValues = new String[0];
                        ArrayList tmpList = new ArrayList(tmpValues.length);
                        for (int j = 0; j < tmpValues.length; j++)
                            tmpList.add(tmpValues[j]);
                        paramMap.put(tmpName, tmpList);
                    }
                    return;
                }
            }
            paramMap = new HashMap(13);
        }
    }

    /**
     * Replaces every earlier value of the name with the single given value and marks query,
     * location and full string for rebuild.
     */
    public void setParameter(String name, String value)
    {
        initParameters();
        ArrayList list = new ArrayList(1);
        list.add(value);
        paramMap.put(name, list);
        dirty = true;
        dirtyLocation = true;
        dirtyQuery = true;
    }

    public String[] getParameters(String name)
    {
        if (paramMap != null)
        {
            ArrayList values = (ArrayList) paramMap.get(name);
            if (values == null)
                return null;
            // Returns a new array copied from the list, so changes to it do not reach the map.
            return (String[]) values.toArray(new String[0]);
        }
        if (context != null)
            return context.getParameters(name);
        return null;
    }

    /**
     * A null array is stored as an empty list, so getParameters then returns an empty array rather
     * than null.
     */
    public void setParameters(String name, String[] values)
    {
        initParameters();
        if (values == null)
            values = new String[0];
        ArrayList list = new ArrayList(values.length);
        for (int j = 0; j < values.length; j++)
            list.add(values[j]);
        paramMap.put(name, list);
        dirty = true;
        dirtyLocation = true;
        dirtyQuery = true;
    }

    public String getFragment()
    {
        if (fragment != null)
            return fragment;
        // As with the query, the context's fragment is used only while this endpoint has no own
        // location.
        if (context != null && location == null)
            return context.getFragment();
        return null;
    }

    public void setFragment(String fragment)
    {
        this.fragment = fragment;
        dirty = true;
        dirtyLocation = true;
    }

    public String toExternalForm()
    {
        // Rebuilding runs only here, so setters stay cheap and several changes cost one rebuild.
        if (dirty)
            create();
        // endpoint is null only for a pure context wrapper that has never been changed.
        if (endpoint != null)
            return endpoint;
        if (context != null)
            return context.toExternalForm();
        return null;
    }

    public String toString()
    {
        return toExternalForm();
    }

    public boolean hasHandler()
    {
        // The repository is looked up in the shared Context under its class name, the same lookup
        // newConnection uses.
        TransportRepository repository = (TransportRepository) Context
            .getInstance(TransportRepository.class.getName());
        return repository.getTransport(getScheme()) != null;
    }

    public ClientConnection newConnection(TransportMethod method)
        throws MalformedURLException, IOException
    {
        return newConnection(method, null);
    }

    public ClientConnection newConnection(TransportMethod method,
        Properties properties) throws MalformedURLException, IOException
    {
        // Stored before the checks so the transport can read them back through getProperties while
        // creating the connection.
        this.properties = properties;

        TransportRepository repository = (TransportRepository) Context
            .getInstance(TransportRepository.class.getName());
        if (repository == null)
            return null;

        // Checks run in order: a transport for the scheme, then the client bit of its type, then
        // support for the method; a missing repository returns null instead of throwing.
        Transport transport = repository.getTransport(getScheme());
        if (transport == null)
        {
            throw new MalformedURLException("Transport for '"
                + getScheme()
                + "' scheme was not found in the transport repository");
        }

        // bit 2 marks a client transport
        if ((transport.getType() & 2) == 0)
            throw new MalformedURLException("Transport for '"
                + getScheme()
                + "' scheme isn't CLIENT transport");

        if (!transport.getMethods().contains(method))
        {
            throw new IOException("The transport '"
                + getScheme()
                + "' doesn't support method '"
                + method
                + "'");
        }

        return transport.newConnection(this, method, properties);
    }

    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Based on the parts that equals compares, folded for case in the same way.
     */
    public int hashCode()
    {
        // The port seeds the hash and every part multiplies it by 31, null parts included, so a
        // null part still shifts later parts' contribution.
        int h = getPort();
        String[] parts = { getScheme(), getUserinfo(), getHost(), getContextPath(),
            getPath(), getFragment() };
        for (int i = 0; i < parts.length; i++)
        {
            h *= 31;
            if (parts[i] != null)
                for (int j = 0; j < parts[i].length(); j++)
                    h = 31 * h
                        + Character.toLowerCase(Character.toUpperCase(parts[i].charAt(j)));
        }
        return h;
    }

    public boolean equals(Object other)
    {
        if (other == null)
            return false;
        if (!(other instanceof Endpoint))
            return false;

        // compare main URI parts:
        Endpoint e2 = (Endpoint) other;
        // The reference test lets two nulls or the same instance pass; otherwise parts must match
        // ignoring case. Query and location are not compared, so endpoints differing only in query
        // are equal.
        if (this.getScheme() != e2.getScheme())
        {
            if (this.getScheme() == null
                || !this.getScheme().equalsIgnoreCase(e2.getScheme()))
                return false;
        }
        if (this.getUserinfo() != e2.getUserinfo())
        {
            if (this.getUserinfo() == null
                || !this.getUserinfo().equalsIgnoreCase(e2.getUserinfo()))
                return false;
        }
        if (this.getHost() != e2.getHost())
        {
            if (this.getHost() == null
                || !this.getHost().equalsIgnoreCase(e2.getHost()))
                return false;
        }
        // The port is the only part compared exactly, through getPort, so an inherited port counts
        // the same as an own one.
        if (this.getPort() != e2.getPort())
        {
            return false;
        }
        if (this.getContextPath() != e2.getContextPath())
        {
            if (this.getContextPath() == null
                || !this.getContextPath().equalsIgnoreCase(e2.getContextPath()))
                return false;
        }
        if (this.getPath() != e2.getPath())
        {
            if (this.getPath() == null
                || !this.getPath().equalsIgnoreCase(e2.getPath()))
                return false;
        }
        if (this.getFragment() != e2.getFragment())
        {
            if (this.getFragment() == null
                || !this.getFragment().equalsIgnoreCase(e2.getFragment()))
                return false;
        }
        return true;
    }
}
