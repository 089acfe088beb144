package org.garnetor.transport.config;

/**
 * The accounts of com.garnetor.transport.util.AccountStore: a password for each site.
 */
public interface AccountStoreConfig {

    public Account[] getAccounts();

    public void setAccounts(Account[] accounts);

    public Account newAccount();

    public interface Account {

        public String getSite();

        public void setSite(String site);

        public String getPassword();

        public void setPassword(String password);
    }
}
