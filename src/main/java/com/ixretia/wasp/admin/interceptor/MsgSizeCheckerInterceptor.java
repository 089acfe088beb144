/*
 * Caps the size of incoming messages for each URI path. A shared static limitMap is filled from
 * the main configuration when an interceptor is constructed, and it is written back in full
 * whenever setLimit or removeLimit changes it. intercept wraps the connection's input message in a
 * CheckedInputMessage that counts bytes as the message is read and fails once the path's limit is
 * passed.
 */
package com.ixretia.wasp.admin.interceptor;

import java.io.IOException;
import java.util.Hashtable;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.InputSizeException;

/**
 * This interceptor checks every incoming SOAP message and if it exceeds limit
 * an exception is thrown.
 * 
 * The interceptor is disabled by default, i.e. without a given limit.
 * 
 */
public class MsgSizeCheckerInterceptor implements TransportInterceptor {

	private static boolean persistentLimits = true;
    
	private static Configurator configurator = (Configurator)
		Context.getInstance("org.garnetor.config.Configurator");

	/**
	 * Size limits keyed by binding URI path.
	 */
	public static Hashtable limitMap = new Hashtable();
    
	/**
	 * A RuntimeException while loading is swallowed, so the interceptor is still built and keeps
	 * whatever entries were loaded before the failure.
	 */
	public MsgSizeCheckerInterceptor() {
		try {
			loadLimits();
		} catch (RuntimeException e) {
		}
	}
	
     public void load(Configurable config)  {
     }

     public void destroy() {
     }
    
	public void intercept(Connection connection, InterceptorChain chain, int position) {
		intercept(connection);
	}

	public void intercept(Connection connection) {
		String path = connection.getURI().getPath();
			
		// A path with no entry gets Integer.MAX_VALUE, so in practice it has no limit.
		int limit = Integer.MAX_VALUE;

		Integer i;
		if ((i=(Integer)limitMap.get(path))!=null) {
			limit = i.intValue();
		}
			
		// Only connections that carry an input message are wrapped, and nothing is read here: the
		// check happens later as the wrapper is consumed.
		if (connection.getInputMessage() != null) {
			connection.setInputMessage(
			    new CheckedInputMessage(this, connection.getInputMessage(), limit)
			);
		}
	}
	
	public static int getLimit(String bindingUri) {
		synchronized(limitMap) {
			Integer i =(Integer)limitMap.get(bindingUri);
			if (i!=null)
				return i.intValue();
			
			// -1 means no limit is stored for this binding.
			return -1;
		}
	}
		
	public static void setLimit(String bindingUri, int maxMessageLength) {
		synchronized(limitMap) {
			// The whole map is persisted on every change, and a storage failure leaves the
			// in-memory value in place.
			limitMap.put(bindingUri, new Integer(maxMessageLength));
			try {
				storeLimits();
			} catch (RuntimeException e) {
			}
		}
	}
	
	public static void removeLimit(String bindingUri) {
		synchronized(limitMap) {
			limitMap.remove(bindingUri);
			try {
				storeLimits();
			} catch (RuntimeException e) {
			}
		}
	}
    
    private static void storeLimits() {
        Integer[] limits = (Integer[])limitMap.values().toArray(new Integer[0]);
        String[] bindings = (String[])limitMap.keySet().toArray(new String[0]);
        
        if (limits == null || bindings == null || limits.length != bindings.length)
            return; 

        Configurable config = configurator.getConfigurable("config", "main");
        if (config != null) {
             MsgSizeCheckerInterceptorConfigHelper h = (MsgSizeCheckerInterceptorConfigHelper)
                config.narrow(configHelperClass == null ? 
                        (configHelperClass =
                         loadClass("com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptorConfigHelper"))
                        : configHelperClass);

             if (h != null) {
                 MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig cfg = h.newMsgSizeCheckerInterceptorConfig(); 
                 
                 // limits[i] is written together with bindings[i], so the two arrays are paired by
                 // position.
                 MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[] lm = new MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[limits.length];
                 for (int i = 0 ; i < limits.length; i++) {
                     lm[i] = cfg.newLimit();
                     lm[i].setValue(limits[i].toString());
                     lm[i].setBinding(bindings[i]); 
                 }
                 h.setMsgSizeCheckerInterceptorConfig(cfg);
                 cfg.setLimit(lm);
             }
        }
        // flush is called even when no "main" configurable exists.
        configurator.flush();
    }

    private static void loadLimits() {
    	Configurable config = configurator.getConfigurable("config", "main");
    	if (config != null) {
    		MsgSizeCheckerInterceptorConfigHelper h = (MsgSizeCheckerInterceptorConfigHelper)
				config.narrow(configHelperClass == null ? 
                        (configHelperClass = 
                         loadClass("com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptorConfigHelper"))
                        : configHelperClass);
    		if (h != null) {
    			MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig cfg = h.getMsgSizeCheckerInterceptorConfig();
    			if (cfg!=null) {
    				MsgSizeCheckerInterceptorConfigHelper.MsgSizeCheckerInterceptorConfig.Limit[] lm = cfg.getLimit();
    				if (lm!=null && lm.length!=0) {
    					for (int i = 0 ; i < lm.length; i++) {
    						// Loaded entries overwrite same-key entries already in the map. A
    						// value that is not an integer throws NumberFormatException, which
    						// stops the loop but keeps the earlier entries.
    						limitMap.put(lm[i].getBinding(), 
    									 new Integer(lm[i].getValue()));
    					}
    				}
    			}

    		}
    	}
    }
    
	static Class configHelperClass;
    /**
     * ClassNotFoundException becomes an Error, which the RuntimeException catches in this class do
     * not intercept.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }  catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
	
	public static class CheckedInputMessage extends InputMessageWrapper {
		private int size;
		private int limit;
		private final MsgSizeCheckerInterceptor interceptor;
		public CheckedInputMessage(MsgSizeCheckerInterceptor interceptor, InputMessage inputMessage, int limit) {
			super(inputMessage);
			this.interceptor = interceptor;
			size = 0;
			this.limit = Integer.MAX_VALUE;
			size = 0;
			this.limit = limit;
		}

		/**
		 * The return value -1 marks the end of the stream and is not counted.
		 */
		public int read(byte[] b) throws IOException {
			int rv = super.read(b);
			if (rv != -1)
				checkSize(rv);
			return rv;
		}

		public int read() throws IOException {
			int rv = super.read();
			if (rv != -1)
				checkSize(1);
			return rv;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int rv = super.read(b, off, len);
			if (rv != -1)
				checkSize(rv);
			return rv;
		}

		private void checkSize(int rvSize) throws IOException {
			if (rvSize != -1)
				size += rvSize;
			// The limit is exclusive of overflow only: with a limit of 100, reads of 60 and 40
			// give size 100 and pass, and one more byte makes 101, which closes the stream and
			// throws. The bytes from the failing read have already been copied into the caller's
			// buffer.
			if (limit < size) {
				close();
				throw new InputSizeException("Message too large (size/limit): " + size + "/" + limit, limit);
			}
		}
	}
}
