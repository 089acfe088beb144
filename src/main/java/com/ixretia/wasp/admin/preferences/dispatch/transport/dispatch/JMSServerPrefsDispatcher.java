/*
 * Reads and writes JMS server preferences for one transport. Unlike the client dispatchers, each
 * instance works on the config and transport registered under its inherited name, so every JMS
 * server transport needs its own instance. createTransPrefs builds JMSServerPrefs from that config
 * plus the transport's started state. setTransPrefs parses a structure and writes it back.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.garnetor.transport.jms.JMSConfig;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.JMSServerPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

public class JMSServerPrefsDispatcher extends ServerTransportSpecificPrefsDispatcher {
  public JMSServerPrefsDispatcher() { }
  public JMSServerPrefsDispatcher(ConfigurationHelper confHelper) {
    super(confHelper);
  }

  public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException {
    JMSServerPrefs jms = (JMSServerPrefs) tPrefs;
    // Looks up the config by the inherited name, so the values go to this instance's own JMS
    // server transport.
    JMSConfig conf = confHelper.getJMSServerConfig(name);
    // String fields (destination, factory, base context, type, server ID) are copied even when
    // null; numeric ones change only when present.
    String tmpS = jms.getJMSDestName();
    conf.setJMSDestName(tmpS);
    tmpS = jms.getJMSDestFactoryName();
    conf.setJMSDestFactoryName(tmpS);
    tmpS = jms.getBaseContext();
    conf.setBaseContext(tmpS);
    Long tmpL = jms.getBufferLimit();
    if (tmpL != null) conf.setBufferLimit(tmpL);
    Integer tmp = jms.getPacketSize();
    if (tmp != null) conf.setPacketSize(tmp);
    tmpS = jms.getCommunicationType();
    conf.setType(tmpS);
    tmpS = jms.getServerID();
    conf.setServerID(tmpS);
    tmp = jms.getMessageExpiration();
    if (tmp != null) conf.setMessageExpiration(tmp);
    tmp = jms.getMessagePriority();
    if (tmp != null) conf.setMessagePriority(tmp);
    tmpL = jms.getClientTimeout();
    if (tmpL != null) conf.setClientTimeout(tmpL);
    // The parent's handling runs last, after every JMS-specific field is in place.
    super.setTransportPrefs(tPrefs);
  }

  public boolean handlesTransport(TransportConfig config) {
    // Matching is by class name alone, so each JMS server transport is handled whatever its name.
    if (!"com.garnetor.transport.jms.server.JMSServer".equals(config.getClassName())) return false;
    else return true;
  }

  public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) throws PreferencesException {
    // Also reads the transport registered under this instance's name: its started state is passed into the prefs.
    JMSServerPrefs jmsServer = new JMSServerPrefs((jmsServerPrefsDispatcherClass == null ? (jmsServerPrefsDispatcherClass = loadClass("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.JMSServerPrefsDispatcher")) : jmsServerPrefsDispatcherClass).getName(), confHelper.getJMSServerConfig(name), confHelper.getTransportRepository().getTransport(name).isStarted());
    TaggedStructure result = jmsServer.toTaggedStructure(prefs);
    return result;
  }

  public void setTransPrefs(TaggedStructure prefs) throws AdminServiceException {
    JMSServerPrefs jmsServer = new JMSServerPrefs(prefs);
    setTransportPrefs(jmsServer);
  }

static Class jmsServerPrefsDispatcherClass;

/**
 * Resolves this class once for the name passed to JMSServerPrefs; failure becomes
 * NoClassDefFoundError.
 */
static Class loadClass(String className) {
    try {
	return Class.forName(className);
    } catch(ClassNotFoundException notFound) {
	throw new NoClassDefFoundError(notFound.getMessage()); 
    }
}
}
