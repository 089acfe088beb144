package com.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * The structure GenericServiceDataHolder holds; nothing in the code reads its members.
 */
public class GenericServiceData implements Serializable {
}
