/*
 * Fault detail container that adds an entry for a given Name and iterates the existing entries.
 */
package javax.xml.soap;

import java.util.Iterator;

public interface Detail
{
    DetailEntry addDetailEntry(Name name);
    Iterator getDetailEntries();
}
