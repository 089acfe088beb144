/*
 * Reads and writes server preferences as TaggedStructure values. Three shared TaggedValueTempl
 * constants describe the tagged values used: a preferences-type string, a preferences structure
 * and a result string. Both calls take a structure and return a structure, and both may fail with
 * AdminServiceException.
 */
package org.ixretia.wasp.admin;

import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public interface ServerPreferences {

    /**
     * Built with a name, a TaggedValue kind and a null third argument.
     */
    final public static TaggedValueTempl tvPREFERENCES_TYPE = new TaggedValueTempl(
                                            "preferencesType",
                                            TaggedValue.STRING,
                                            null
                                                                                 );
    /**
     * Same form as the type template, but its kind is STRUCTURE, so it describes nested values
     * rather than a string.
     */
    final public static TaggedValueTempl tvPREFERENCES = new TaggedValueTempl(
                                            "preferences",
                                            TaggedValue.STRUCTURE,
                                            null
                                                                                );
    /**
     * Only this template passes a non-null third argument and the extra boolean argument to the
     * TaggedValueTempl constructor.
     */
    final public static TaggedValueTempl tvRESULT_OK = new TaggedValueTempl(
                                            "result",
                                            TaggedValue.STRING,
                                            "Server Status",
                                            true
                                                                                );

    /**
     * The setter also returns a TaggedStructure, so a caller gets a reply structure from each
     * call.
     */
    public TaggedStructure getServerPreferences(TaggedStructure param) throws AdminServiceException;

    public TaggedStructure setServerPreferences(TaggedStructure param) throws AdminServiceException;

}
