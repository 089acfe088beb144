package com.garnetor.wasp.interceptor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;

/**
 * Lets a request through or refuses it by the address of its caller. The rules are tried in
 * order and the first that matches decides; a caller that no rule matches is allowed when the
 * filter allows by default. A refused request ends with a SecurityException.
 */
public class IPFilterInterceptor implements TransportInterceptor
{
    /**
     * Matches the callers whose address equals address in the bits set in netmask; a null
     * netmask means all bits.
     */
    public static class Rule
    {
        public String address;
        public String netmask;
        public boolean allow;

        public Rule(String address, String netmask, boolean allow)
        {
            this.address = address;
            this.netmask = netmask;
            this.allow = allow;
        }

        /**
         * False also for a rule whose address or netmask is not an IP address.
         */
        boolean matches(byte[] caller)
        {
            try
            {
                byte[] a = InetAddress.getByName(address).getAddress();
                byte[] m = netmask == null ? null : InetAddress.getByName(netmask).getAddress();
                if (a.length != caller.length || (m != null && m.length != caller.length))
                {
                    return false;
                }
                for (int i = 0; i < a.length; i++)
                {
                    int mask = m == null ? 0xff : m[i];
                    if ((a[i] & mask) != (caller[i] & mask))
                    {
                        return false;
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    /**
     * The filter as kept in an interceptor entry of the configuration.
     */
    public interface IPFilterConfig
    {
        public interface RuleConfig
        {
            String getAddress();
            void setAddress(String address);
            String getNetmask();
            void setNetmask(String netmask);
            boolean getAllow();
            void setAllow(boolean allow);
        }

        String getName();
        void setName(String name);
        String getClassName();
        void setClassName(String className);
        String getClassSpaceName();
        void setClassSpaceName(String classSpaceName);
        boolean getAllowedByDefault();
        void setAllowedByDefault(boolean allowedByDefault);
        RuleConfig[] getRules();
        void setRules(RuleConfig[] rules);
        RuleConfig newRule();
    }

    /**
     * The interceptor entries of a configuration.
     */
    public interface InterceptorsConfig
    {
        IPFilterConfig[] getInterceptors();
        void setInterceptors(IPFilterConfig[] interceptors);
        IPFilterConfig newInterceptor();
    }

    private boolean allowedByDefault = true;
    private Rule[] rules = new Rule[0];

    public IPFilterInterceptor()
    {
    }

    public IPFilterInterceptor(boolean allowedByDefault, Rule[] rules)
    {
        this.allowedByDefault = allowedByDefault;
        setRules(rules);
    }

    /**
     * Reads the default and the rules from the interceptor entry that store wrote.
     */
    public void load(Configurable config)
    {
        IPFilterConfig view = (IPFilterConfig) config.narrow(IPFilterConfig.class);
        IPFilterConfig.RuleConfig[] stored = view.getRules();
        Rule[] loaded = new Rule[stored.length];
        for (int i = 0; i < stored.length; i++)
        {
            loaded[i] = new Rule(stored[i].getAddress(), stored[i].getNetmask(), stored[i].getAllow());
        }
        synchronized (this)
        {
            allowedByDefault = view.getAllowedByDefault();
            rules = loaded;
        }
    }

    public void destroy()
    {
    }

    public void intercept(Connection connection, InterceptorChain chain, int position)
    {
        if (!isAllowed(connection.getRemoteAddress()))
        {
            throw new SecurityException("Requests from " + connection.getRemoteAddress() + " are refused.");
        }
    }

    /**
     * Whether a caller of the address passes the filter; an address that can't be read gets the
     * default.
     */
    public synchronized boolean isAllowed(String callerAddress)
    {
        byte[] caller;
        try
        {
            caller = InetAddress.getByName(callerAddress).getAddress();
        }
        catch (Exception e)
        {
            return allowedByDefault;
        }
        for (int i = 0; i < rules.length; i++)
        {
            if (rules[i].matches(caller))
            {
                return rules[i].allow;
            }
        }
        return allowedByDefault;
    }

    public synchronized Rule[] getRules()
    {
        return rules.clone();
    }

    public synchronized void setRules(Rule[] rules)
    {
        this.rules = rules == null ? new Rule[0] : rules.clone();
    }

    public synchronized boolean getAllowedByDefault()
    {
        return allowedByDefault;
    }

    public synchronized void setAllowedByDefault(boolean allowedByDefault)
    {
        this.allowedByDefault = allowedByDefault;
    }

    /**
     * Appends a rule; an address or netmask that is not an IP address is refused.
     */
    public synchronized void addRule(String address, String netmask, boolean allow) throws java.net.UnknownHostException
    {
        InetAddress.getByName(address);
        if (netmask != null)
        {
            InetAddress.getByName(netmask);
        }
        Rule[] added = new Rule[rules.length + 1];
        System.arraycopy(rules, 0, added, 0, rules.length);
        added[rules.length] = new Rule(address, netmask, allow);
        rules = added;
    }

    /**
     * Removes the rules of the address and netmask; it is an error when there is none.
     */
    public synchronized void removeRule(String address, String netmask)
    {
        List kept = new ArrayList();
        for (int i = 0; i < rules.length; i++)
        {
            if (!(equal(rules[i].address, address) && equal(rules[i].netmask, netmask)))
            {
                kept.add(rules[i]);
            }
        }
        if (kept.size() == rules.length)
        {
            throw new IllegalArgumentException("No rule for " + address + "/" + netmask);
        }
        rules = (Rule[]) kept.toArray(new Rule[0]);
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Writes the filter as the interceptor entry of the name into the configuration, replacing an
     * entry of that name, so that it is made again when the configuration is loaded.
     */
    public void store(Configurable config, String name, String classSpaceName) throws WaspInternalException
    {
        try
        {
            InterceptorsConfig entries = (InterceptorsConfig) config.narrow(InterceptorsConfig.class);
            IPFilterConfig[] old = entries.getInterceptors();
            List kept = new ArrayList();
            for (int i = 0; i < old.length; i++)
            {
                if (!name.equals(old[i].getName()))
                {
                    kept.add(old[i]);
                }
            }
            IPFilterConfig entry = entries.newInterceptor();
            entry.setName(name);
            entry.setClassName(IPFilterInterceptor.class.getName());
            entry.setClassSpaceName(classSpaceName);
            Rule[] current;
            synchronized (this)
            {
                entry.setAllowedByDefault(allowedByDefault);
                current = rules;
            }
            IPFilterConfig.RuleConfig[] stored = new IPFilterConfig.RuleConfig[current.length];
            for (int i = 0; i < current.length; i++)
            {
                stored[i] = entry.newRule();
                stored[i].setAddress(current[i].address);
                stored[i].setNetmask(current[i].netmask);
                stored[i].setAllow(current[i].allow);
            }
            entry.setRules(stored);
            kept.add(entry);
            entries.setInterceptors((IPFilterConfig[]) kept.toArray(new IPFilterConfig[0]));
        }
        catch (RuntimeException e)
        {
            throw new WaspInternalException("Unable to store the IP filter " + name, e);
        }
    }
}
