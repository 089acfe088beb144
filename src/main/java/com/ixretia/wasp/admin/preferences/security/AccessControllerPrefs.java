/*
 * Holds the access controller settings of the security module, which are a provider class plus
 * properties, built from a SecurityModuleConfig.AccessController or a TaggedStructure. Storage,
 * printing and comparison all come from PropertyProviderHolder.
 */
package com.ixretia.wasp.admin.preferences.security;

import java.io.Serializable;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

public class AccessControllerPrefs extends PropertyProviderHolder implements Serializable, SecurityModuleConfig.AccessController{
	
	/** Creates a new instance of AccessControllerPrefs */
	public AccessControllerPrefs() {
	}
	
	public AccessControllerPrefs(SecurityModuleConfig.AccessController conf){
		init(conf);
	}
	
	public AccessControllerPrefs (TaggedStructure prefs){
		init(prefs);
	}
	
	public void init(SecurityModuleConfig.AccessController conf){
		super.init(conf.getProviderClass(), conf.getProperties());
	}
	
	public String toString(){
		return new StringBuffer()
		.append("AccessC[ac ")
		.append(super.toString())
		.append(" ac]")
		.toString();
	}
	
	/**
	 * Equal only to another AccessControllerPrefs whose provider class and properties match, as
	 * checked by the superclass.
	 */
	public boolean equals(Object o){
		if(o == null) return false;
		if(o instanceof AccessControllerPrefs){
			return super.equals(o);
		}
		return false;
	}
	
}
