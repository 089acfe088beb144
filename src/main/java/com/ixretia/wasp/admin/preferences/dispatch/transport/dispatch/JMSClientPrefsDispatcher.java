/*
 * Reads and writes JMS client preferences. createTransPrefs serializes the helper's JMS client
 * config through JMSClientPrefs. setTransPrefs parses a tagged structure back and copies its
 * values into that same config.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.garnetor.transport.jms.JMSConfig;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.JMSClientPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

public class JMSClientPrefsDispatcher extends ClientTransportSpecificPrefsDispatcher {
  public JMSClientPrefsDispatcher() { }
  public JMSClientPrefsDispatcher(ConfigurationHelper confHelper) {
    super(confHelper);
  }

  /**
   * Every field is checked for null, so a structure carrying only a packet size changes just the
   * packet size and keeps buffer limit, expiration, priority and timeout.
   */
  public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException {
    JMSClientPrefs jms = (JMSClientPrefs) tPrefs;
    JMSConfig conf = confHelper.getJMSClientConfig();
    Long tmpL = jms.getBufferLimit();
    if (tmpL != null) conf.setBufferLimit(tmpL);
    Integer tmp = jms.getPacketSize();
    if (tmp != null) conf.setPacketSize(tmp);
    tmp = jms.getMessageExpiration();
    if (tmp != null) conf.setMessageExpiration(tmp);
    tmp = jms.getMessagePriority();
    if (tmp != null) conf.setMessagePriority(tmp);
    tmpL = jms.getClientTimeout();
    if (tmpL != null) conf.setClientTimeout(tmpL);
  }

  /**
   * Matches either a transport named jms or one whose class is the JMS client class, so a
   * transport named jms qualifies whatever its class.
   */
  public boolean handlesTransport(TransportConfig config) {
    if (!"jms".equals(config.getName()) &&
        !"com.garnetor.transport.jms.client.JMSClient".equals(config.getClassName())) return false;
    else return true;
  }

  public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) throws PreferencesException {
    // conf is not read; every handled transport is described from getJMSClientConfig().
    JMSClientPrefs jmsClient = new JMSClientPrefs((jmsClientPrefsDispatcherClass == null ? (jmsClientPrefsDispatcherClass = loadClass("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.JMSClientPrefsDispatcher")) : jmsClientPrefsDispatcherClass).getName(), confHelper.getJMSClientConfig());
    TaggedStructure result = jmsClient.toTaggedStructure(prefs);
    return result;
  }

  public void setTransPrefs(TaggedStructure prefs) throws AdminServiceException {
    JMSClientPrefs jmsClient = new JMSClientPrefs(prefs);
    setTransportPrefs(jmsClient);
  }

static Class jmsClientPrefsDispatcherClass;

/**
 * Resolves this class once for its name; a missing class becomes NoClassDefFoundError.
 */
static Class loadClass(String className) {
    try {
	return Class.forName(className);
    } catch(ClassNotFoundException notFound) {
	throw new NoClassDefFoundError(notFound.getMessage()); 
    }
}
}
