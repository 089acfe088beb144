package org.ixretia.wasp.dd;

import java.util.List;

/**
 * Unlike DeploymentDescriptor, which creates parts, an Export only refers to part objects that
 * already exist. Its add methods take those objects and declare no DuplicatedNameException, and
 * its getters return Lists rather than Maps. The push flag chooses whether the included resources
 * are pushed or pulled.
 */
public interface Export extends
		DocumentablePart {

	/**
	 * Adds interceptor to the list of interceptors to include.
	 */
	public void addInterceptor(Interceptor interceptor);

	/**
	 * Returns a list with all interceptors included by
	 * this deployment descriptor.
	 */
	public List getInterceptors();

	/**
	 * Adds serialization to the list of serializations to include.
	 */
	public void addSerialization(Serialization serialization);

	/**
	 * Returns a list with all serializations included by
	 * this deployment descriptor.
	 */
	public List getSerializations();

	/**
	 * Adds fault serialization to the list of fault serializations to include.
	 */
	public void addFaultSerialization(FaultSerialization fault);

	/**
	 * Returns a list with all fault serializations included by
	 * this deployment descriptor.
	 */
	public List getFaultSerializations();

	/**
	 * Adds header processor to the list of processors to include.
	 */
	public void addHeaderProcessor(HeaderProcessor headerProcessor);

	/**
	 * Returns a list with all header processors included by
	 * this deployment descriptor.
	 */
	public List getHeaderProcessors();

	/**
	 * Adds service instance to the list of instances to include.
	 */
	public void addServiceInstance(ServiceInstance serviceInstance);

	/**
	 * Returns a list with all service instances included by
	 * this deployment descriptor.
	 */
	public List getServiceInstances();

	/**
	 * Adds processing to the list of processings to include.
	 */
	public void addProcessing(Processing processing);

	/**
	 * Returns a list with all processings included by
	 * this deployment descriptor.
	 */
	public List getProcessings();

	/**
	 * Adds server processing to the list of processings to include.
	 */
	public void addServerProcessing(ServerProcessing serverProcessing);

	/**
	 * Returns a list with all server processings included by
	 * this deployment descriptor.
	 */
	public List getServerProcessings();

	/**
	 * Adds client processing to the list of processings to include.
	 */
	public void addClientProcessing(ClientProcessing clientProcessing);

	/**
	 * Returns a list with all client processings included by
	 * this deployment descriptor.
	 */
	public List getClientProcessings();

	/**
	 * Adds service mediator to the list of mediators to include.
	 */
	public void addServiceMediator(ServiceMediator serviceMediator);

	/**
	 * Returns a list with all service mediators included by
	 * this deployment descriptor.
	 */
	public List getServiceMediators();

	/**
	 * Returns true, if resources will be pushed
	 */
	boolean isPush();

	/**
	 * Set flag to push or pull resources
	 */
	void setPush(boolean isPush);
}
