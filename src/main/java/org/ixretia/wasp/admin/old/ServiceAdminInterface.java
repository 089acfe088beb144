/*
 * Declares administration operations that address services and packages by name: starting,
 * stopping, enabling and disabling a service, reading a service's state as an int, listing
 * services and packages as ServiceInfo and PackageInfo records, finding the names of dependent
 * packages, fetching a client package into a MessageAttachment, and reading or setting the debug
 * flag of an endpoint.
 */
package org.ixretia.wasp.admin.old;

import com.garnetor.wasp.admin.ServiceAdminException;

import org.garnetor.wasp.MessageAttachment;

public interface ServiceAdminInterface {

  public void startService(String name) throws ServiceAdminException;

  public void stopService(String name) throws ServiceAdminException;

  public void disableService(String name) throws ServiceAdminException;

  public void enableService(String name) throws ServiceAdminException;

  public int getServiceState(String name) throws ServiceAdminException;
  
  public ServiceInfo[] getServices();

  public PackageInfo[] getPackages();
  
  public PackageInfo getPackage(String name) throws ServiceAdminException;
  
  public String[] getDependentsPackageNames(String name) throws ServiceAdminException;
  
  public void getClientPackage(String name, MessageAttachment ma) throws ServiceAdminException;
  
  public boolean isDebug(String endPoint);
  
  public void setDebug(String endPoint, boolean dbg) throws ServiceAdminException;
  
}
