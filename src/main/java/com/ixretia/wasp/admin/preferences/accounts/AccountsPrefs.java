package com.ixretia.wasp.admin.preferences.accounts;

import java.io.Serializable;

import org.garnetor.transport.config.AccountStoreConfig;

/**
 * Wrapper for account preferences. It is used to make conversion between
 * configuration objects and transferable objects.
 */
public class AccountsPrefs implements Serializable {

  /**
   * Setter and getter hand over this same array reference, with no copy or check.
   */
  AccountStoreConfig.Account[] accounts;

  public AccountStoreConfig.Account[] getAccounts() {
    return accounts;
  }

  public void setAccounts(AccountStoreConfig.Account[] accounts) {
    this.accounts = accounts;
  }
}
