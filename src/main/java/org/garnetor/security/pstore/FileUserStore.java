/*
 * Holds all users in memory, loaded once in the constructor from a java.util.Properties file whose
 * property names are user ids. Each value lists that user's properties. Every change rewrites the
 * whole file through save. Per-property serializers turn values into bytes before Base64 and back
 * after it, and a property without one is kept as a raw byte array. Property maps handed out are
 * copies.
 */
package org.garnetor.security.pstore;

import com.garnetor.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The user store kept in a properties file: one line a user, its properties as
 * name:Base64(serialized value) joined by commas. Every change is written at once.
 */
public class FileUserStore extends AbstractUserStore {

    /**
     * The values of "password" are strings.
     */
    static final PropertySerializer STRING_SERIALIZER = new PropertySerializer() {
        public byte[] encode(Object value) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }

        public Object decode(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    };

    private final File file;

    private final Map serializers = new HashMap();

    /**
     * Users by id, each a map of property name to value.
     */
    private final Map users = new TreeMap();

    /**
     * The serializers by property name; "password" has a string one unless they give another.
     */
    public FileUserStore(File file, Map serializers) throws IOException {
        this.file = file;
        // The default string serializer goes in first, so a caller's map, put in after it, can
        // replace it for "password".
        this.serializers.put("password", STRING_SERIALIZER);
        this.serializers.putAll(serializers);
        Properties stored = new Properties();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                stored.load(in);
            } finally {
                in.close();
            }
        }
        for (Iterator it = stored.stringPropertyNames().iterator(); it.hasNext();) {
            String userId = (String) it.next();
            Map props = new HashMap();
            // Base64 holds no comma or colon, so commas split properties and the first colon
            // splits a key from its value; a piece with no colon or with an empty key is skipped.
            // Example: alice=password:cHc= loads user alice with password "pw".
            String[] pairs = stored.getProperty(userId).split(",");
            for (int i = 0; i < pairs.length; i++) {
                int colon = pairs[i].indexOf(':');
                if (colon > 0) {
                    String key = pairs[i].substring(0, colon);
                    byte[] data = Base64.decode(pairs[i].substring(colon + 1).getBytes(StandardCharsets.US_ASCII));
                    // With no serializer for the key, the decoded bytes are kept as they are, and
                    // save then expects a byte array back for that key.
                    props.put(key, getPropertySerializer(key) == null ? data : getPropertySerializer(key).decode(data));
                }
            }
            users.put(userId, props);
        }
    }

    private synchronized void save() {
        Properties stored = new Properties();
        for (Iterator it = users.entrySet().iterator(); it.hasNext();) {
            Map.Entry user = (Map.Entry) it.next();
            StringBuffer line = new StringBuffer();
            for (Iterator props = ((Map) user.getValue()).entrySet().iterator(); props.hasNext();) {
                Map.Entry prop = (Map.Entry) props.next();
                String key = (String) prop.getKey();
                // Null values are left out, so a property set to null reads as absent after the
                // next load.
                if (prop.getValue() != null) {
                    byte[] data = getPropertySerializer(key) == null ? (byte[]) prop.getValue()
                            : getPropertySerializer(key).encode(prop.getValue());
                    // A comma goes before every property but the first; a user with no non-null
                    // properties gets an empty line and still loads as a user with none.
                    line.append(line.length() > 0 ? "," : "").append(key).append(':')
                            .append(new String(Base64.encode(data, false), StandardCharsets.US_ASCII));
                }
            }
            stored.setProperty((String) user.getKey(), line.toString());
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                stored.store(out, "WASP users");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Unchecked, since the changing methods declare nothing; the change stays in memory
            // when the write fails.
            throw new UserStoreException("Can't write the user store " + file, e);
        }
    }

    public Iterator getSupportedAttributes() {
        // A copy, so later setPropertySerializer calls do not disturb an open iterator.
        return new ArrayList(serializers.keySet()).iterator();
    }

    public PropertySerializer getPropertySerializer(String propertyKey) {
        return (PropertySerializer) serializers.get(propertyKey);
    }

    public void setPropertySerializer(String propertyKey, PropertySerializer serializer) {
        // Affects only later loads and saves; values already in memory keep the form they were
        // decoded into.
        serializers.put(propertyKey, serializer);
    }

    public UserIterator getUsers() {
        return getUsers(null);
    }

    public synchronized UserIterator getUsers(Map filter) {
        final List found = new ArrayList();
        for (Iterator it = users.keySet().iterator(); it.hasNext();) {
            final String userId = (String) it.next();
            if (hasUser(userId, filter)) {
                // Each match is copied when getUsers runs, so the iterator shows a snapshot that
                // later changes do not reach; users come in sorted id order from the TreeMap.
                final Map props = new HashMap((Map) users.get(userId));
                found.add(new UserEntry() {
                    public String getUserId() {
                        return userId;
                    }

                    public Map getProperties() {
                        return props;
                    }

                    public Object getProperty(String key) {
                        return props.get(key);
                    }
                });
            }
        }
        final Iterator entries = found.iterator();
        return new UserIterator() {
            public boolean hasNext() {
                return entries.hasNext();
            }

            public UserEntry next() {
                return (UserEntry) entries.next();
            }
        };
    }

    public synchronized String[] getUserIds() {
        return (String[]) users.keySet().toArray(new String[users.size()]);
    }

    public synchronized Map getUserProperties(String userId) {
        Map props = (Map) users.get(userId);
        return props == null ? null : new HashMap(props);
    }

    public synchronized Object getUserProperty(String userId, String key) {
        Map props = (Map) users.get(userId);
        return props == null ? null : props.get(key);
    }

    public synchronized void setUserProperties(String userId, Map properties) {
        Map props = (Map) users.get(userId);
        if (props == null) {
            // An unknown id creates the user even with null properties: setUserProperties("bob",
            // null) adds bob with no properties and writes him out.
            users.put(userId, props = new HashMap());
        }
        if (properties != null) {
            props.putAll(properties);
        }
        save();
    }

    public void setUserProperty(String userId, String key, Object value) {
        // singletonMap accepts a null value, which is kept in memory but not written.
        setUserProperties(userId, java.util.Collections.singletonMap(key, value));
    }

    public synchronized void removeUserProperty(String userId, String key) {
        Map props = (Map) users.get(userId);
        if (props == null) {
            throw new UserStoreException("No user " + userId);
        }
        // Removing a key the user lacks still rewrites the file.
        props.remove(key);
        save();
    }

    public synchronized void deleteUser(String userId) {
        if (users.remove(userId) == null) {
            throw new UserStoreException("No user " + userId);
        }
        // The file is written before the delete hook runs, so a failed write skips the hook while
        // the user is already gone from memory.
        save();
        fireDeleteUserAction(userId);
    }

    public synchronized boolean hasUser(String userId, Map filter) {
        Map props = (Map) users.get(userId);
        // Every filter entry must be present with an equal value; a null or empty filter matches
        // any existing user.
        return props != null && (filter == null || props.entrySet().containsAll(filter.entrySet()));
    }

    /**
     * This store keeps its own file.
     */
    public void setUserStoreSource(UserStoreSource source) {
        throw new UnsupportedOperationException("The file user store keeps its users in " + file);
    }
}
