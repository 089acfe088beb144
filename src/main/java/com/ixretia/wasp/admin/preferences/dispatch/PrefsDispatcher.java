/*
 * Declares the two calls a dispatcher for one kind of server preferences answers. Both take and
 * return a tagged structure, and both report failure as AdminServiceException.
 */
package com.ixretia.wasp.admin.preferences.dispatch;

import org.garnetor.webservice.server.Initializable;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * Reads and changes one kind of server preferences.
 */
public interface PrefsDispatcher extends Initializable {

    public TaggedStructure getServerPreferences(TaggedStructure what) throws AdminServiceException;

    public TaggedStructure setServerPreferences(TaggedStructure prefs) throws AdminServiceException;
}
