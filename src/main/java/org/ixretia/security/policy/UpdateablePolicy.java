package org.ixretia.security.policy;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;

/**
 * The security policy of the server, which can be changed while it runs: permissions granted to
 * principals (a null principal stands for everyone) for code sources (null for any), and roles,
 * each a set of permissions that a principal granted WASPRole(role) has.
 */
public abstract class UpdateablePolicy {

    private static UpdateablePolicy policy;

    /**
     * The settings of the policy.
     */
    protected final Map properties;

    public UpdateablePolicy(Map properties) {
        this.properties = properties;
    }

    /**
     * The server's policy, made on first use: of the class that the SecurityModule's
     * updateablePolicy names (FilePolicy by default), with its properties.
     */
    public static synchronized UpdateablePolicy getUpdateablePolicy() {
        if (policy == null) {
            Map properties = new HashMap();
            String className = FilePolicy.class.getName();
            Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
            Configurable module = configurator.getConfigurable("module", "SecurityModule");
            SecurityModuleConfig.UpdateablePolicy config = module == null ? null
                    : ((SecurityModuleConfig) module.narrow(SecurityModuleConfig.class)).getUpdateablePolicy();
            if (config != null) {
                className = config.getProviderClass() == null ? className : config.getProviderClass();
                Property[] props = config.getProperties();
                for (int i = 0; i < props.length; i++) {
                    properties.put(props[i].getName(), props[i].getValue());
                }
            }
            try {
                policy = (UpdateablePolicy) Class.forName(className).getConstructor(new Class[] {Map.class})
                        .newInstance(new Object[] {properties});
            } catch (Exception e) {
                throw new RuntimeWrappedException("Can't make the policy " + className, e);
            }
        }
        return policy;
    }

    public abstract boolean isUpdatable();

    public abstract void addPermisions(CodeSource cs, Principal principal, PermissionCollection permissions);

    /**
     * Grants the permission; false if it was granted already.
     */
    public abstract boolean addPermision(CodeSource cs, Principal principal, Permission permission);

    /**
     * Takes the permission back; false if it was not granted.
     */
    public abstract boolean removePermission(CodeSource cs, Principal principal, Permission permission);

    /**
     * The permissions granted to the principal itself.
     */
    public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal);

    /**
     * The permissions granted to the principal, with those of its roles if roleInherited.
     */
    public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInherited);

    /**
     * The principals whose own permissions imply the permission.
     */
    public abstract PrincipalEntries getPrincipalEntries(Permission permission);

    /**
     * The principals granted anything.
     */
    public abstract PrincipalEntries getPrincipalEntries();

    public abstract boolean isRoleManager();

    public abstract Iterator getRoleNames();

    public abstract boolean addPermissionToRole(String roleName, Permission permission);

    public abstract boolean removePermissionFromRole(String roleName, Permission permission);

    public abstract PermissionCollection getRolePermissions(String roleName);

    /**
     * Reads the policy again from where it is kept.
     */
    public abstract void refresh();

    /**
     * The permissions of the subject's principals (null: none) with their roles, and those of
     * everyone, for the code source.
     */
    public abstract PermissionCollection getPermissions(Subject subject, CodeSource cs);
}
