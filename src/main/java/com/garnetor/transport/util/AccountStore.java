package com.garnetor.transport.util;

import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.transport.config.AccountStoreConfig;
import org.garnetor.wasp.Module;

public class AccountStore implements Module {
    public static String CONTEXT_ID = "com.garnetor.transport.util.AccountStore";

    /**
     * Maps site key to password; a later duplicate site from the configuration overwrites an
     * earlier one.
     */
    private Map accounts;
    private Configurable config;

    // LifeCycle methods
    public void        load(Configurable c) {
        // The AccountStoreConfig Class is resolved once and cached; a missing class surfaces as
        // NoClassDefFoundError.
        AccountStoreConfig config = (AccountStoreConfig )c.narrow(accountStoreConfigClass == null ? accountStoreConfigClass = classForName("org.garnetor.transport.config.AccountStoreConfig") : accountStoreConfigClass);
        AccountStoreConfig.Account[] arrayAccounts = config.getAccounts();
        accounts = new HashMap(arrayAccounts.length);
        for(int i = 0; i < arrayAccounts.length; i++){
            accounts.put(arrayAccounts[i].getSite(), arrayAccounts[i].getPassword());
        }
        this.config = c;

        InitialReferencesRegistrar.addInitialReference(CONTEXT_ID, this);
    }

    public void        init() {}

    public void        flush() {
        AccountStoreConfig config = (AccountStoreConfig )this.config.narrow(accountStoreConfigClass == null ? accountStoreConfigClass = classForName("org.garnetor.transport.config.AccountStoreConfig") : accountStoreConfigClass);
        // Builds a fresh array with one Account per map entry and replaces the configured list, so
        // accounts set since load are saved. Entry order follows HashMap iteration.
        AccountStoreConfig.Account[] arrayAccounts = new AccountStoreConfig.Account[accounts.size()];
        int j = 0;
        for(Iterator i = accounts.keySet().iterator(); i.hasNext(); j++){
            arrayAccounts[j] = config.newAccount();
            String site = (String )i.next();
            arrayAccounts[j].setSite(site);
            arrayAccounts[j].setPassword((String)accounts.get(site));
        }
        config.setAccounts(arrayAccounts);
    }

    public void        destroy() {}

    /**
     * @param protocol http, ftp, etc
     * @param host     target host
     * @param username user name for login
     * @return String the password for the account
     */
    public String getPassword(String protocol, String host, String username) throws UnknownAccountException{
        String account1 = null;
        String account2 = null;
        StringBuffer buffer = null;

        if(protocol != null){
            // Capacity is the exact key length: protocol, three for "://", username, one for '@',
            // then host.
            buffer = new StringBuffer(protocol.length() + 3 + username.length() + 1 + host.length());

            buffer.append(protocol);
            buffer.append("://");
            buffer.append(username);
            buffer.append('@');
            buffer.append(host);

            account1 = buffer.toString();
            String password = (String )accounts.get(account1);
            if(password != null)
                return password;

            // Empties the buffer so it can be reused for the wildcard key.
            buffer.setLength(0);
        }else{
            // Four covers '*' plus "://".
            buffer = new StringBuffer(4 + username.length() + 1 + host.length());
        }

        buffer.append('*');
        buffer.append("://");
        buffer.append(username);
        buffer.append('@');
        buffer.append(host);

        account2 = buffer.toString();
        String password = (String )accounts.get(account2);
        if(password != null)
            return password;

        // unable to find an account -> throw
        if(account1 != null)
            throw new UnknownAccountException(account1);
        else
            throw new UnknownAccountException(account2);
    }

    /**
     * @param protocol http, ftp, etc
     * @param host     target host
     * @param username user name for login
     * @param password user password
     */
    public void setPassword(String protocol, String host, String username, String password){
        // Stores under exactly one key: the protocol-specific one, or the wildcard key when
        // protocol is null, which getPassword then matches for every protocol.
        StringBuffer buffer = null;

        if(protocol != null){
            buffer = new StringBuffer(protocol.length() + 3 + username.length() + 1 + host.length());
            buffer.append(protocol);
        }else{
            buffer = new StringBuffer(4 + username.length() + 1 + host.length());
            buffer.append('*');
        }
        buffer.append("://");
        buffer.append(username);
        buffer.append('@');
        buffer.append(host);

        accounts.put(buffer.toString(), password);
    }

    /**
     * Convenience method to store one account under an already built site key.
     * @param site
     * @param password
     */
    public void setPassword(String site, String password){
        accounts.put(site, password);
    }

    static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class accountStoreConfigClass;
}
