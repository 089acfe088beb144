package org.ixretia.wasp.dd;

public interface ServiceInstance extends
		NamedPart,
		ImplementablePart,
		ConfigurablePart,
		DocumentablePart {

	// Constants
	//---------------------------------------------------------------------

	public static final int INSTANTIATION_SHARED = 0;
	/**
	 * Values for getInstantiationMethod and setInstantiationMethod. As plain ints, nothing in the
	 * type system limits the setter to these two.
	 */
	public static final int INSTANTIATION_PER_CLIENT = 1;

	// Methods
	//---------------------------------------------------------------------

	/**
	 * Gets maximal number of pooled service instances.
	 * @return null if the attribute is not set
	 */
	public Integer getMaxInstances();

	/**
	 * Sets maximal number of pooled service instances.
	 * @param maxInstances null if the attribute should not be set
	 */
	public void setMaxInstances(Integer maxInstances);

	/**
	 * Returns if the service instance will be preloaded into the memory.
	 */
	public boolean isPreload();

	/**
	 * Sets if the service instance will be preloaded into the memory.
	 */
	public void setPreload(boolean preload);

	/**
	 * Gets default TTL for service instances.
	 */
	public Integer getDefaultTTL();

	/**
	 * Sets default TTL for service instances.
	 */
	public void setDefaultTTL(Integer defaultTTL);

	/**
	 * Gets method how to instantiate services.
	 */
	public int getInstantiationMethod();

	/**
	 * Sets method how to instantiate services.
	 */
	public void setInstantiationMethod(int method);

}
