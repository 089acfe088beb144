/*
 * Keeps a registry of transports keyed by name, each held in a TransportRecord that either wraps a
 * ready-made transport or creates one from a class space and class name. The class space and class
 * name are used lazily on first getTransport, or at once when the config marks it preload. Module
 * lifecycle runs load (register from "transport" config entries without starting), then init
 * (start preloaded server transports), then destroy (stop and destroy everything). When a client
 * and a server register under one name, they are merged into a ClientServerTransportImpl. The
 * shared ConnectionHandler is pushed to every server transport when it loads and again whenever
 * setHandler replaces it. Each record also listens to its config and renames, preloads or rebuilds
 * its transport, vetoing the change on failure.
 */
package com.garnetor.transport;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

public class TransportRepositoryImpl implements TransportRepository, Module {
  private static final Category log = Category.getCategory(TransportRepositoryImpl.class.getName());
  /**
   * Registry name used whenever a lookup finds no entry for the requested name.
   */
  private static final String DEFAULT_TRANSPORT = "default";

  /**
   * Maps names to TransportRecord. The wrapper makes single calls thread-safe, but iterating over
   * it requires holding the map's own lock.
   */
  private Map transportMap;
  private ConnectionHandler handler;

  public TransportRepositoryImpl() {
    this.transportMap = Collections.synchronizedMap(new HashMap(13));
  }

  //-- begin for TransportRepository implementation --
  public Set getTransportNames() {
    // This is the live key view of the map, not a snapshot.
    return transportMap.keySet();
  }

  /**
   * Falls back to the default entry, then creates the transport on first request. The lock on the
   * record keeps two threads from both creating an instance. Lazy loading never starts a server
   * transport, and load failures come back as RuntimeWrappedException.
   */
  public Transport getTransport(String name) {
    TransportRecord transportRecord = (TransportRecord) transportMap.get(name);
    if (transportRecord == null) {
      transportRecord = (TransportRecord) transportMap.get(DEFAULT_TRANSPORT);
    }
    if (transportRecord == null) {
      return null;
    }
    synchronized (transportRecord) {
      try {
        if (transportRecord.transport == null) {
          transportRecord.load(false);
        }
      } catch (Exception e) {
        throw new RuntimeWrappedException(e);
      }
    }
    return transportRecord.transport;
  }

  public Transport addTransport(Configurable configurable) throws TransportStartException {
    try {
      // start=true only matters for preloaded configs, whose server transports are started at
      // once. Checked exceptions other than TransportStartException are wrapped in one.
      return addTransport(configurable, true);
    } catch (TransportStartException e) {
      throw e;
    } catch (Exception e) {
      throw new TransportStartException(e);
    }
  }

  public synchronized void addTransport(String name, Transport transport) throws TransportStartException {
    // The record has no config, so no change listener is attached. The handler is set before
    // registration so a server transport is usable as soon as it is listed.
    TransportRecord record = new TransportRecord(name, false, null, null, transport, null);
    // type bit 1: server transport
    if ((transport.getType() & Transport.SERVER) != 0) {
      transport.setHandler(this.handler);
    }
    addTransport(name, record);
  }

  private synchronized void addTransport(String name, TransportRecord record) {
    // When the name is taken, both transports are loaded so their types can be compared, and any
    // shared type bit is rejected. Example: existing server-only plus new client-only share no
    // bit, so the new record becomes the client side and the old one the server side.
    TransportRecord old = (TransportRecord) transportMap.get(name);
    if (old != null) {
      try {
        record.load(false);
        old.load(false);
      } catch (Exception e) {
        throw new RuntimeWrappedException(e);
      }
      if ((record.transport.getType() & old.transport.getType()) != 0) {
        throw new RuntimeException("Transport with with same type and name is already registered");
      }
      Transport newTransport;
      // type bit 2: client transport
      if ((record.transport.getType() & Transport.CLIENT) != 0) {
        newTransport = new ClientServerTransportImpl(record, old);
      } else {
        newTransport = new ClientServerTransportImpl(old, record);
      }
      // The merged record keeps the server-side record's preload flag. Its transport is already
      // set, so its own load is a no-op.
      record = new TransportRecord(name, ((record.transport.getType() & Transport.CLIENT) != 0 ? old : record).preload, null, null, newTransport, null);
    }

    transportMap.put(name, record);
  }

  public Transport removeTransport(String name) {
    return removeTransport(name, true);
  }

  /**
   * remove=false lets destroy tear entries down while iterating the key set, which cannot be
   * modified mid-loop. Server transports are stopped and detached from the handler before destroy,
   * and the record stops listening to its config. Returns null for an unknown name, otherwise the
   * record's transport, which is null if it was never loaded.
   */
  private Transport removeTransport(String name, boolean remove) {
    TransportRecord record;
    if (remove) {
      record = (TransportRecord) transportMap.remove(name);
    } else {
      record = (TransportRecord) transportMap.get(name);
    }
    if (record == null) {
      log.warn("Transport " + name + " wasn't found in the transport repository");
      return null;
    }
    if (record.transport != null) {
      if ((record.transport.getType() & Transport.SERVER) != 0) {
        record.transport.stop();
        record.transport.setHandler(null);
      }
      record.transport.destroy();
    }
    if(record.config != null) {
      record.config.removeVetoableChangeListener(record);
    }
    return record.transport;
  }
  //-- end for TransportRepository implementation --

  public synchronized ConnectionHandler setHandler(ConnectionHandler handler) {
    // Only loaded server transports are updated here; records loaded later pick up the new handler
    // in load.
    ConnectionHandler oldHandler = this.handler;
    this.handler = handler;
    for (Iterator i = transportMap.values().iterator(); i.hasNext();) {
      TransportRecord record = (TransportRecord) i.next();
      if (record.transport != null && (record.transport.getType() & Transport.SERVER) != 0) {
        record.transport.setHandler(handler);
      }
    }
    return oldHandler;
  }

  //-- begin for Module implementation --

  public synchronized void load(Configurable configurable) {
    // Publishes this repository as an initial reference before reading config. start=false means
    // nothing is started here, and a failing entry is logged and skipped so the rest still
    // register.
    InitialReferencesRegistrar.addInitialReference("org.garnetor.transport.TransportRepository", this);
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    Configurable[] transports = configurator.getTopEntries("transport");
    for (int i = 0; i < transports.length; i++) {
      try {
        addTransport(transports[i], false);
      } catch (Exception e) {
        TransportConfig config = (TransportConfig) transports[i].narrow(TransportConfig.class);
        log.error("Exception in transport " + config.getName() + "(class-space: " + config.getClassSpaceName() + ", class-name: " + config.getClassName() + ")", e);
      }
    }
  }

  public void init() throws WaspInternalException {
    try {
      // The first TransportStartException ends the loop, so later server transports stay
      // unstarted.
      for (Iterator i = transportMap.values().iterator(); i.hasNext();) {
        TransportRecord record = (TransportRecord) i.next();
        if (record.preload && (record.transport.getType() & Transport.SERVER) != 0) {
          record.transport.start(null);
        }
      }
    } catch (TransportStartException e) {
      throw new WaspInternalException(e);
    }
  }

  public synchronized void destroy() {
    for (Iterator i = transportMap.keySet().iterator(); i.hasNext();) {
      String name = (String) i.next();
      removeTransport(name, false);
    }
    // Cleared only after the loop, because removeTransport(name, false) leaves every entry in
    // place.
    transportMap.clear();
    handler = null;
  }
  //-- end for Module implementation --

  private synchronized Transport addTransport(Configurable configurable, boolean start) throws ClassNotFoundException, InstantiationException, IllegalAccessException, TransportStartException, MalformedURLException {
    // Missing class space or class name is logged and returns null without registering anything. A
    // non-preloaded transport also returns null until getTransport loads it.
    TransportConfig config = (TransportConfig) configurable.narrow(TransportConfig.class);
    String name = config.getName();

    boolean preload = false;
    try {
      preload = config.getPreload();
    } catch (Exception e) {
    }

    String classSpaceName = config.getClassSpaceName();
    ClassSpace classSpace;
    try {
      classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, configurable.getReferenceLocation());
    } catch (MalformedURLException e) {
      log.error("Could not find class space " + classSpaceName + " for transport " + name, e);
      return null;
    }

    String className = config.getClassName();
    if (className == null) {
      log.error("Config does not contain class name for transport " + name);
      return null;
    }

    TransportRecord record = new TransportRecord(name, preload, classSpace, className, null, configurable);
    // Attached before registration, so config edits reach this record from then on.
    configurable.addVetoableChangeListener(record);

    if (preload) {
      record.load(start);
    }
    addTransport(name, record);
    return record.transport;
  }

  public String getLocalPath(URI endpoint) {
    // Looks up by URI scheme with default fallback. Unlike getTransport it never loads lazily, so
    // an unloaded or non-server transport yields null.
    TransportRecord transportRecord = (TransportRecord) transportMap.get(endpoint.getScheme());
    if (transportRecord == null) {
      transportRecord = (TransportRecord) transportMap.get(DEFAULT_TRANSPORT);
    }
    if (transportRecord != null && transportRecord.transport != null) {
      if ((transportRecord.transport.getType() & Transport.SERVER) != 0) {
        return transportRecord.transport.getLocalPath(endpoint);
      }
    }
    return null;
  }

  public Endpoint[] getAbsolutePath(String path) throws MalformedURLException {
    Set endpoints = new HashSet();
    // Holds the map lock while iterating, as the synchronized wrapper requires. The HashSet drops
    // duplicate endpoints, null entries are skipped, and no matches give an empty array.
    synchronized (transportMap) {
      for (Iterator i = transportMap.values().iterator(); i.hasNext();) {
        TransportRecord record = (TransportRecord) i.next();
        if (record.transport != null && (record.transport.getType() & Transport.SERVER) != 0) {
          Endpoint[] ends = record.transport.getAbsolutePath(path);
          if (ends != null) {
            for (int j = 0; j < ends.length; j++) {
              if (ends[j] != null) {
                endpoints.add(ends[j]);
              }
            }
          }
        }
      }
    }
    return (Endpoint[]) endpoints.toArray(new Endpoint[0]);
  }

  /**
   * One registry entry, also acting as the listener that applies config changes to its transport.
   */
  class TransportRecord implements VetoableChangeListener {
    public String name;
    public boolean preload;
    public ClassSpace classSpace;
    public String className;
    public Transport transport;
    public Configurable config;

    public TransportRecord(String name, boolean preload, ClassSpace classSpace, String className, Transport transport, Configurable config) {
      this.name = name;
      this.preload = preload;
      this.classSpace = classSpace;
      this.className = className;
      this.transport = transport;
      this.config = config;
    }

    public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
      // Re-registers under the new name first, which may merge or throw on a clash, and only then
      // drops the old key. On failure the change is vetoed and the name is kept.
      if (event.getPropertyName().equals("name")) {
        String name = (String) event.getNewValue();
        try {
          addTransport(name, this);
          transportMap.remove((String) event.getOldValue());
        } catch (Exception e) {
          throw new PropertyVetoException("Can't register transport '" + this.name + "' as transport '" + name + "': " + e, event);
        }
        this.name = name;
      } else if (event.getPropertyName().equals("preload")) {
        // A null new value counts as false. Turning preload on loads and starts at once, while
        // turning it off leaves a loaded transport running. The flag changes only after success.
        boolean preload = false;
        if (event.getNewValue() != null) {
          preload = ((Boolean) event.getNewValue()).booleanValue();
        }
        try {
          if (preload && transport == null) {
            load(true);
          }
        } catch (Exception e) {
          throw new PropertyVetoException("Exception in transport " + this.name + "(class-space: " + classSpace + ", class-name: " + className + ")" + ": " + e, event);
        }
        this.preload = preload;
      } else if (event.getPropertyName().equals("classSpaceName")) {
        String classSpaceName = (String) event.getNewValue();
        ClassSpace cs;
        try {
          // Resolved against the config's reference location, as in registration, then rebuilt
          // with the current class name.
          cs = ClassSpaceHelper.getClassSpace(classSpaceName, config.getReferenceLocation());
        } catch (MalformedURLException e) {
          throw new PropertyVetoException("Could not find class space " + classSpaceName + " for transport " + name + " - MalformedURLException: " + e.getMessage(), event);
        }
        reload(className, cs, event);
      } else if (event.getPropertyName().equals("className")) {
        String cn = (String) event.getNewValue();
        if (cn == null) {
          throw new PropertyVetoException("Config does not contain class name for transport " + name, event);
        }
        reload(cn, classSpace, event);
      }
    }

    public void load(boolean start) throws ClassNotFoundException, InstantiationException, IllegalAccessException, TransportStartException, MalformedURLException {
      // Returns at once when a transport already exists. A null from createInstance is reported as
      // InstantiationException. Server transports get the current handler and are started only
      // when start is true.
      if (transport != null) {
        return;
      }
      transport = (Transport) classSpace.createInstance(Transport.class, className);
      if (transport == null) {
        throw new InstantiationException("Could not access transport " + name + " in class space " + classSpace);
      }
      transport.load(config);
      if ((transport.getType() & Transport.SERVER) != 0) {
        transport.setHandler(handler);
        if (start) {
          transport.start(null);
        }
      }
    }

    private void reload(String className, ClassSpace classSpace, PropertyChangeEvent event) throws PropertyVetoException {
      // A replacement is built only when preloaded; otherwise transport stays null and the next
      // getTransport loads from the new class settings. Creation is tried before the old transport
      // is torn down, so a bad class vetoes the change with the old transport still in place.
      Transport transport = null;
      if (preload) {
        try {
          transport = (Transport) classSpace.createInstance(Transport.class, className);
          if (transport == null) {
            throw new PropertyVetoException("Could not access transport " + name + " in class space " + classSpace, event);
          }
        } catch (Exception e) {
          throw new PropertyVetoException("Exception in transport " + name + "(class-space: " + classSpace + ", class-name: " + className + ")" + ": " + e, event);
        }
      }

      if (this.transport != null) {
        if ((this.transport.getType() & Transport.SERVER) != 0) {
          this.transport.stop();
        }
        this.transport.destroy();
      }
      // If a new server transport fails to start, it is destroyed and the record is left without a
      // transport. The class settings are kept unchanged and the change is vetoed.
      if (transport != null) {
        transport.load(config);
        if ((transport.getType() & Transport.SERVER) != 0) {
          transport.setHandler(handler);
          try {
            transport.start(null);
          } catch (TransportStartException e) {
            transport.destroy();
            this.transport = null;
            throw new PropertyVetoException("Exception in transport " + name + " start: " + e, event);
          }
        }
      }
      this.transport = transport;
      this.className = className;
      this.classSpace = classSpace;
    }
  }

  /**
   * Reads each side through its record on every call, so a later lazy load or reload of either
   * record is seen. The method set is still fixed once getMethods has cached it.
   */
  class ClientServerTransportImpl extends ClientServerTransport {
    private TransportRecord clientRecord;
    private TransportRecord serverRecord;

    public ClientServerTransportImpl(TransportRecord client, TransportRecord server) {
      clientRecord = client;
      serverRecord = server;
    }

    protected Transport getClient() {
      return clientRecord.transport;
    }

    protected Transport getServer() {
      return serverRecord.transport;
    }
  }
}
