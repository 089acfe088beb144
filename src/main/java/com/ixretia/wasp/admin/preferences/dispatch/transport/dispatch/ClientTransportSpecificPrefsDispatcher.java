/*
 * Abstract base for client-side transport dispatchers; both constructors only pass through, the
 * second handing the ConfigurationHelper to the parent.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;

public abstract class ClientTransportSpecificPrefsDispatcher extends TransportSpecificPrefsDispatcherImpl {
  public ClientTransportSpecificPrefsDispatcher() { }
  public ClientTransportSpecificPrefsDispatcher(ConfigurationHelper confHelper) {
    super(confHelper);
  }
}
