package org.ixretia.wasp.dd;

import java.util.List;

/**
 * Each kind of member has two add methods. One attaches an existing object; the other creates the
 * member from strings and may throw DuplicatedNameException. Subprocessings let processings nest
 * inside each other.
 */
public interface Processing extends
		NamedPart,
		OrderedPart,
		DocumentablePart {

	/**
	 * Adds interceptor reference.
	 */
	public void addInterceptor(Interceptor interceptor);

	public Interceptor addInterceptor(String name, String ref)
			throws DuplicatedNameException;

	/**
	 * Returns a list with all interceptor definitions used
	 * by this processing.
	 */
	public List getInterceptors();

	/**
	 * Adds serialization reference.
	 */
	public void addSerialization(Serialization serialization);

	public Serialization addSerialization(String name, String ref,
			String refer) throws DuplicatedNameException;

	/**
	 * Returns a list with all serialization definitions used
	 * by this processing.
	 */
	public List getSerializations();

	/**
	 * Adds fault serialization reference.
	 */
	public void addFaultSerialization(
			FaultSerialization faultSerialization);

	public FaultSerialization addFaultSerialization(
			String name, String ref, String refer)
			throws DuplicatedNameException;

	/**
	 * Returns a list with all fault serialization definitions used
	 * by this processing.
	 */
	public List getFaultSerializations();

	/**
	 * Adds header processor reference.
	 */
	public void addHeaderProcessor(HeaderProcessor headerProcessor);

	public HeaderProcessor addHeaderProcessor(String name, String ref)
			throws DuplicatedNameException;

	/**
	 * Returns a list with all header processor definitions used
	 * by this processing.
	 */
	public List getHeaderProcessors();

	/**
	 * Adds subprocessing reference.
	 */
	public void addProcessing(Processing subprocessing);

	/**
	 * Creates a nested processing by name. The overload above attaches one that already exists.
	 */
	public Processing addProcessing(String name)
			throws DuplicatedNameException;

	/**
	 * Returns a list with all subprocessing definitions used
	 * by this processing.
	 */
	public List getProcessings();

	/**
	 * Adds type mapping to processing.
	 */
	public void addTypeMapping(TypeMapping typeMapping);

	/**
	 * Adds type mapping to processing.
	 */
	public TypeMapping addTypeMapping(String ref)
			throws DuplicatedNameException;

	/**
	 * Returns list of type mappings for processing.
	 */
	public List getTypeMappings();

	/**
	 * Adds schema to processing.
	 */
	public Schema addSchema(String uri, String location);

	/**
	 * Returns list of schemas directly used by the processing.
	 */
	public List getSchemas();

	/**
	 * Gets 'ignorePushed' flag. If ignorePushed flag is true,
	 * this processing is not created for pushed resources.
	 */
	public boolean isIgnorePushed();

	/**
	 * Sets 'ignorePushed' flag. If ignorePushed flag is true,
	 * this processing is not created for pushed resources.
	 */
	public void setIgnorePushed(boolean ignorePushed);
}
