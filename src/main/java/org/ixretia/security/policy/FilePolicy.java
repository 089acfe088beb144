/*
 * Holds the policy in two in-memory maps that refresh loads and that save rewrites whole after
 * each add or remove that changes them. Grants are keyed by code source and principal, roles by
 * name. Lookups merge a principal's grants for its exact code source with those for any code
 * source and, when asked, add the permissions of each role the principal holds. The public methods
 * that read or change the maps are synchronized on the instance, so a save never runs during a
 * lookup.
 */
package org.ixretia.security.policy;

import com.ixretia.wasp.admin.security.WrappedPermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.PStore;
import org.ixretia.security.perm.WASPRole;

/**
 * The policy kept in the text file conf/policy.txt of the wasp home (a new wasp home gets the
 * resource policy.txt beside this class), one grant a line, fields parted by tabs:
 * "grant", code source URL, principal name, permission class, name, actions; or "role", role
 * name, permission class, name, actions. An empty code source, principal or actions field stands
 * for any code source, everyone and no actions. Principals are WASPPrincipals. Every change is
 * written at once.
 */
public class FilePolicy extends UpdateablePolicy {

    /**
     * Resolved once in the constructor; refresh reads this file and save rewrites it, creating its
     * parent directories.
     */
    private final File file;

    /**
     * Permission lists by code source and principal name ("location\tname").
     */
    private final Map grants = new LinkedHashMap();

    /**
     * Permission lists by role name.
     */
    private final Map roles = new TreeMap();

    public FilePolicy(Map properties) {
        super(properties);
        file = PStore.getWaspHomeFile("conf/policy.txt");
        // Loading here means a wasp home without conf/policy.txt gets that file written from the
        // bundled resource when the policy is built.
        refresh();
    }

    public synchronized void refresh() {
        // Both maps are emptied first, so entries gone from the file disappear; if reading fails,
        // the maps keep only the lines read before the error.
        grants.clear();
        roles.clear();
        try {
            InputStream in = file.exists() ? new FileInputStream(file) : FilePolicy.class.getResourceAsStream("policy.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // The limit -1 keeps trailing empty fields, so "role\tadmin\tC\tsvc\t" still
                    // splits into five fields with empty actions; lines of any other shape are
                    // skipped.
                    String[] f = line.split("\t", -1);
                    if (f[0].equals("grant") && f.length == 6) {
                        list(grants, f[1] + "\t" + f[2]).add(permission(f[3], f[4], f[5]));
                    } else if (f[0].equals("role") && f.length == 5) {
                        list(roles, f[1]).add(permission(f[2], f[3], f[4]));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new SecurityException("Can't read the policy " + file + ": " + e);
        }
        // Checked after reading, so the defaults just read from the resource are written out as
        // the new file.
        if (!file.exists()) {
            save();
        }
    }

    private static Permission permission(String type, String name, String actions) {
        // An empty actions field becomes null, the inverse of write printing a null getActions()
        // as nothing.
        return new WrappedPermission(type, name, actions.length() == 0 ? null : actions).toPermission();
    }

    /**
     * Returns the stored list for the key, first creating and storing an empty one if needed, so
     * callers can add to it directly.
     */
    private static List list(Map map, String key) {
        List list = (List) map.get(key);
        if (list == null) {
            map.put(key, list = new ArrayList());
        }
        return list;
    }

    private void save() {
        try {
            file.getParentFile().mkdirs();
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            try {
                write(out, "grant", grants);
                write(out, "role", roles);
                // PrintWriter throws no IOException itself, so checkError is the only sign a write
                // failed; the failure then becomes the SecurityException below.
                if (out.checkError()) {
                    throw new IOException("write error");
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new SecurityException("Can't write the policy " + file + ": " + e);
        }
    }

    private static void write(PrintWriter out, String kind, Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            for (Iterator perms = ((List) entry.getValue()).iterator(); perms.hasNext();) {
                Permission perm = (Permission) perms.next();
                String actions = perm.getActions();
                // A grant key already holds "location\tname", so grant lines get six fields and
                // role lines five, the shapes refresh accepts; a null getActions() is written as
                // an empty field.
                out.print(kind + "\t" + entry.getKey() + "\t" + perm.getClass().getName() + "\t" + perm.getName() + "\t"
                        + (actions == null ? "" : actions) + "\n");
            }
        }
    }

    private static String key(CodeSource cs, Principal principal) {
        // A null code source, one without a location, and a null principal all give empty fields,
        // the same ones an empty field in the file stands for; cs null with principal admin gives
        // "\tadmin".
        return (cs == null || cs.getLocation() == null ? "" : cs.getLocation().toExternalForm()) + "\t"
                + (principal == null ? "" : principal.getName());
    }

    private static Principal principal(String key) {
        // Takes everything after the first tab; an empty name, the key of grants to everyone,
        // gives null.
        String name = key.substring(key.indexOf('\t') + 1);
        return name.length() == 0 ? null : new WASPPrincipal(name);
    }

    private static PermissionCollection collection(List perms, PermissionCollection collection) {
        // A null list adds nothing, so an unknown key yields an empty collection; the collection
        // passed in is filled and returned.
        for (int i = 0; perms != null && i < perms.size(); i++) {
            collection.add((Permission) perms.get(i));
        }
        return collection;
    }

    public boolean isUpdatable() {
        return true;
    }

    public synchronized void addPermisions(CodeSource cs, Principal principal, PermissionCollection permissions) {
        for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
            // Each permission goes through addPermision, so duplicates are skipped and the file is
            // rewritten once per new permission.
            addPermision(cs, principal, (Permission) e.nextElement());
        }
    }

    public synchronized boolean addPermision(CodeSource cs, Principal principal, Permission permission) {
        List perms = list(grants, key(cs, principal));
        // Duplicates are found by equals; a duplicate leaves the file untouched and returns false.
        if (perms.contains(permission)) {
            return false;
        }
        perms.add(permission);
        save();
        return true;
    }

    public synchronized boolean removePermission(CodeSource cs, Principal principal, Permission permission) {
        List perms = (List) grants.get(key(cs, principal));
        if (perms == null || !perms.remove(permission)) {
            return false;
        }
        // An emptied list is dropped so getPrincipalEntries stops listing that key.
        if (perms.isEmpty()) {
            grants.remove(key(cs, principal));
        }
        save();
        return true;
    }

    public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) {
        return getPrincipalPermissions(cs, principal, false);
    }

    public synchronized PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInherited) {
        List own = new ArrayList();
        // Only with a concrete location do the grants stored for any code source also apply;
        // otherwise the exact key already is the empty-location key, so nothing is added twice.
        if (cs != null && cs.getLocation() != null) {
            List any = (List) grants.get(key(null, principal));
            if (any != null) {
                own.addAll(any);
            }
        }
        List exact = (List) grants.get(key(cs, principal));
        if (exact != null) {
            own.addAll(exact);
        }
        PermissionCollection result = collection(own, new Permissions());
        if (roleInherited) {
            // Role membership is tested in a separate collection of the principal's own grants, so
            // role permissions added to result cannot bring in further roles.
            PermissionCollection granted = collection(own, new Permissions());
            for (Iterator it = roles.entrySet().iterator(); it.hasNext();) {
                Map.Entry role = (Map.Entry) it.next();
                // A granted WASPRole with the role's name implies this, since both masks are 0;
                // roles are visited in name order.
                if (granted.implies(new WASPRole((String) role.getKey()))) {
                    collection((List) role.getValue(), result);
                }
            }
        }
        return result;
    }

    public synchronized PrincipalEntries getPrincipalEntries(Permission permission) {
        List found = new ArrayList();
        for (Iterator it = grants.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // A key qualifies when its grants together imply the permission; the same principal
            // under two code sources appears twice, and grants to everyone appear as null.
            if (collection((List) entry.getValue(), new Permissions()).implies(permission)) {
                found.add(principal((String) entry.getKey()));
            }
        }
        return new PrincipalEntries(found);
    }

    public synchronized PrincipalEntries getPrincipalEntries() {
        List found = new ArrayList();
        for (Iterator it = grants.keySet().iterator(); it.hasNext();) {
            found.add(principal((String) it.next()));
        }
        return new PrincipalEntries(found);
    }

    public boolean isRoleManager() {
        return true;
    }

    public synchronized Iterator getRoleNames() {
        // A copy, so callers may iterate while roles change; the TreeMap gives the names sorted.
        return new ArrayList(roles.keySet()).iterator();
    }

    public synchronized boolean addPermissionToRole(String roleName, Permission permission) {
        List perms = list(roles, roleName);
        if (perms.contains(permission)) {
            return false;
        }
        perms.add(permission);
        save();
        return true;
    }

    public synchronized boolean removePermissionFromRole(String roleName, Permission permission) {
        List perms = (List) roles.get(roleName);
        if (perms == null || !perms.remove(permission)) {
            return false;
        }
        // Unlike removePermission, an emptied role list is kept, so the name stays in getRoleNames
        // until refresh, since save writes no line for it.
        save();
        return true;
    }

    public synchronized PermissionCollection getRolePermissions(String roleName) {
        // An unknown role gives an empty collection.
        return collection((List) roles.get(roleName), new Permissions());
    }

    public synchronized PermissionCollection getPermissions(Subject subject, CodeSource cs) {
        // Grants to everyone, with their roles, come first; each principal of the subject then
        // adds its own, and Collections.list turns the enumeration into the list collection()
        // takes.
        PermissionCollection result = getPrincipalPermissions(cs, null, true);
        if (subject != null) {
            for (Iterator it = subject.getPrincipals().iterator(); it.hasNext();) {
                collection(Collections.list(getPrincipalPermissions(cs, (Principal) it.next(), true).elements()), result);
            }
        }
        return result;
    }
}
