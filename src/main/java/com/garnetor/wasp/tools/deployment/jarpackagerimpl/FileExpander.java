/*
 * Expands one file-content item into archive entries and adds them to a vector and URI set
 * supplied by the caller. expand() checks that the item's path exists. A plain file becomes a
 * single entry. A directory is walked after the item's include and exclude strings are turned into
 * filters, and subdirectories are entered only when the item is deep. Package paths are joined by
 * addPath. The caller's vector and set are kept in fields for the length of one expansion, and
 * every caller shares the single instance's fields.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/** This object expands file names in the FileContentItemImpl.
 * Files of a directory are selected by the include and exclude
 * filters of the item.
 * Method expand() then fill vector with ArchiveEntries contains real
 * full filenames and paths of the files which were selected
 * from the given fileContentItemImpl.
 */
public class FileExpander
{
    /**
     * Each include array and exclude array is paired with the string array below it by index, so
     * filter i is always tested with pattern string i. A null array means no filter of that kind.
     */
    protected FileFilter[] incFilters = null;
    protected FileFilter[] excFilters = null;
    protected String[] incFStrings = null;
    protected String[] excFStrings = null;

    private static final String PREFIX = "fileitem:";
    private Vector entries;
    private Set entriesURIs;
    boolean deep;

    protected void convertFStringsToFilters(String fstrings, boolean inc)
    {
        FileFilter filters[];
        String Fstrings[];
        String fstring;
        int i,j;

        StringTokenizer tok;

        if (fstrings == null || fstrings.length() == 0)
        {
            if (inc)
            {
                this.incFilters = null;
                this.incFStrings = null;
            }
            else
            {
                this.excFilters = null;
                this.excFStrings = null;
            }
            return;
        }

        // Patterns are split on commas and spaces, so "a, b" gives two patterns. A string made
        // only of separators yields zero tokens and clears the filters, just as an empty string
        // does.
        tok = new StringTokenizer(fstrings, ", ");

        j = tok.countTokens();
        if (j == 0)
        {
            if (inc)
            {
                this.incFilters = null;
                this.incFStrings = null;
            }
            else
            {
                this.excFilters = null;
                this.excFStrings = null;
            }
            return;
        }
        filters = new FileFilter[j];
        Fstrings = new String[j];
        for(i = 0; i < j; i++)
        {
            fstring = tok.nextToken();
            filters[i] = FileFilterBuilder.getFileFilter(fstring);
            Fstrings[i] = fstring;

            if(filters[i] == null)
            {
                // An unknown pattern throws before the fields are assigned, so the filters of this
                // kind from an earlier call stay in place.
                throw new RuntimeException("Cannot find filtering implementation for " + fstring);
            }
        }


        if (inc)
        {
            this.incFilters = filters;
            this.incFStrings = Fstrings;
        }
        else
        {
            this.excFilters = filters;
            this.excFStrings = Fstrings;
        }


    }




    protected void convertFStringsToFilters(FileContentItemImpl item)
    {
        convertFStringsToFilters(item.includes, true);
        convertFStringsToFilters(item.excludes, false);
    }

    /**
     * A name passes when there is no include filter or some include accepts it, and no exclude
     * accepts it. For example, with an include accepting "a.xml" and "web.xml" and an exclude
     * accepting only "web.xml", "a.xml" is added, "web.xml" is rejected, and "b.txt" is rejected.
     */
    protected boolean canAdd(String fname)
    {
        int i,j;

        if(incFilters == null)  //no includes, thats mean include all
        {
            if(excFilters == null)  //and no excludes so all files can be added
            {
                return true;
            }
            else                 //otherwise - if one of excludes accepts fname then
            {                    //dont add it to list
                for(i = 0; i < excFilters.length; i++)
                {
                    if(excFilters[i].accepts(fname, excFStrings[i]))
                        return false;
                }

                return true; //nobody didnt accept
            }
        }
        else  //ok there are some includes
        {
            for(i = 0; i < incFilters.length; i++) //if one of them accepts add the file
            {
                if(incFilters[i].accepts(fname, incFStrings[i]))
                {
                    if (excFilters == null)
                    {
                        return true;
                    }

                    for(j = 0; j < excFilters.length; j++)//and look at exclude
                    {
                        if(excFilters[j].accepts(fname, excFStrings[j]))
                        {
                            return false;
                        }
                    }

                    return true;
                }

            }
            return false;// If nobody accept - dont add
        }
    }

    private static FileExpander instance = null;

    /** Method which returns single instance of FileExpander
     * @return instance of the FileExpander
     */
    public static FileExpander instance()
    {
        if (instance == null)
            instance = new FileExpander();
        return instance;
    }


    public void expand(FileContentItemImpl item, Vector entries,
                       Set entriesURIs) throws IOException
    {

        File f;
        String itemPath = item.getPath();
        String prefix = item.getPathPrefixInPackage();
        String absolutePath = item.getPathInPackage();
        deep = item.deep;


        // Null values become empty strings so that addPath and the length check in processFile
        // work.
        if (prefix == null) {
            prefix = "";
        }
        if (absolutePath == null) {
            absolutePath = "";
        }


        f = new File( itemPath  );

        // A missing path fails here, before the caller's vector and set are stored or touched.
        if (! f.exists())
        {
            throw new IOException("Cannot find file "+itemPath);
        }

        this.entries = entries;
        this.entriesURIs = entriesURIs;

        // A path that is neither a file nor a directory adds nothing.
        if (f.isFile())
        {
            processFile(prefix,f, absolutePath);
        }
        else if(f.isDirectory())
        {


            convertFStringsToFilters(item);

            // For a directory, the item's package path becomes a base folder under the prefix.
            // Prefix "lib" and path "ext" put child "a.jar" at "lib/ext/a.jar".
            prefix = addPath(prefix, absolutePath);
            processDirectory(prefix, f, deep);
        }

    }


    /**
     * An explicit package path replaces the file's name. With path "lib" and absolutePath "x.jar",
     * the file lands at "lib/x.jar" whatever it is called.
     */
    private void processFile(String path,File f, String absolutePath)
    {
        FileArchiveEntryImpl fe;
        String packagePath;

        //if there is no defined path in package
        if (absolutePath.length() == 0) {
            packagePath = addPath(path, f.getName());
        } else {
            packagePath = addPath(path, absolutePath);
        }




        fe = new FileArchiveEntryImpl(packagePath, f);

        // The first file mapped to a package path wins, and later ones with the same path are
        // skipped silently.
        if (! entriesURIs.contains(packagePath) )
        {
            entries.add(fe);
            entriesURIs.add(packagePath);
        }
    }

    private void processDirectory(String path, File f,boolean deep)
    {
        File[] children;
        int i,j;

        children = f.listFiles();
        // listFiles returns null when the directory cannot be read, and such a directory
        // contributes nothing.
        if (children == null || children.length == 0)
        {
            return;
        }
        j = children.length;

        for (i=0; i < j; i++)
        {
            if (children[i].isFile())
            {
                // Filters see only the bare file name, not its path inside the directory tree.
                if (canAdd(children[i].getName()))
                {
                    processFile(path,children[i], "");
                }
            }
            else if (children[i].isDirectory())
            {
                if(deep)
                {
                    // Each subdirectory name is appended to the path so that nested files keep
                    // their relative layout.
                    processDirectory(addPath(path,children[i].getName()),
                                     children[i],deep);
                }
            }
        }
    }


    /**
     * Joins with exactly one slash and drops one leading slash. ("", "a.txt") gives "/a.txt",
     * which becomes "a.txt", and ("lib/", "a") gives "lib/a".
     */
    private String addPath(String path,String name)
    {
            String fullPath;

        if (path.endsWith("/"))
        {
                fullPath = path + name;
        }
            else
            {
            fullPath = path + "/"+name;
            }

        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }
        return fullPath;
    }

}
