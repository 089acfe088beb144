package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.XMLConfiguratorConfig;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.admin.PackageRepositoryConfig;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Helper methods for work with packages.
 */
public class PackageHelper {
    private static final Category log = Category.getCategory("com.ixretia.wasp.admin.PackageHelper");

    /**
     * The *_FILE_PATH values use File.separator for paths on disk; the *_URL_PATH values always
     * use '/', as URLs and jar entry names need.
     */
    public final static String DD_FILE_PATH = "WASP-INF" + File.separator + "package.xml";
    public final static String DD_CACHE_FILE_PATH = "WASP-INF" + File.separator + "package.cache";
    public final static String DD_IGNORE_FILE_PATH = "WASP-INF" + File.separator + "package.ignore";
    public final static String DD_URL_PATH = "WASP-INF/package.xml";
    public final static String DD_CACHE_URL_PATH = "WASP-INF/package.cache";
    public final static String DD_FILE_NAME = "package.xml";
    public final static String DD_CACHE_FILE_NAME = "package.cache";

    public final static String WASP_CONFIG_FILE_PATH = "WASP-INF" + File.separator + "wasp.xml";
    public final static String WASP_CACHE_CONFIG_FILE_PATH = "WASP-INF" + File.separator + "wasp.cache";
    public final static String WASP_IGNORE_CONFIG_FILE_PATH = "WASP-INF" + File.separator + "wasp.ignore";
    public final static String WASP_CONFIG_URL_PATH = "WASP-INF/wasp.xml";
    public final static String WASP_CONFIG_FILE_NAME = "wasp.xml";
    public final static String WASP_CACHE_CONFIG_FILE_NAME = "wasp.cache";
    public final static String WASP_CLASSES_FILE_PATH = "WASP-INF" + File.separator + "classes";
    public final static String WASP_CLASSES_URL_PATH = "WASP-INF/classes";
    public final static String WASP_LIB_FILE_PATH = "WASP-INF" + File.separator + "lib";
    public final static String WASP_LIB_URL_PATH = "WASP-INF/lib";
    public final static String WASP_WSDL_FILE_PATH = "WASP-INF" + File.separator + "wsdl";
    public final static String WASP_WSDL_URL_PATH = "WASP-INF/wsdl";
    public final static String WASP_INF_URL_PATH = "WASP-INF/";

    public final static String PACKAGE_REPOSITORY_MODULE_NAME = "PackageRepository";

    // lock file name in cache's directory
    public final static String CLIENT_LOCK_FILE_NAME = "lock";
    // maximum time to wait  
    private static final int MAX_TIME_WAIT = 60000;
    // step to next waiting if time isn't expired
    private static final int STEP_TIME_WAIT = 500;
    // maximum age of lock file. An older lock file is deleted
    private static final int MAX_LOCK_AGE = 600000;
    public final static String CLIENT_CACHE_LOCK = "ClientCacheLock";

    /**
     * Gets new package name
     * 
     *@param directory
     *@param packageName
     *@return new package name
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static String newName(String directory, String packageName)
        throws FileNotFoundException, IOException {
        return newName(new File(directory), packageName);
    }

    /**
     * Gets new package name
     * 
     *@param directory
     *@param packageName
     *@return new package name
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static String newName(File dir, String packageName)
        throws FileNotFoundException, IOException {
        if (!dir.exists()) {
            throw new FileNotFoundException("" + dir + " wasn't found");
        }
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("" + dir + " isn't directory");
        }

        String itemName = packageName;
        File dirItem = new File(dir, itemName);
        File jarItem = new File(dir, itemName + ".jar");

        // Tries packageName, then packageName1, packageName2 and so on, until neither a directory
        // nor a ".jar" of that name exists. With "pkg" and "pkg1.jar" present, the result is
        // "pkg2". Nothing is created here; the name is only free at the moment of the check.
        for (int iterator = 1; dirItem.exists() || jarItem.exists();
            iterator++) {
            itemName = packageName + Integer.toString(iterator);
            dirItem = new File(dir, itemName);
            jarItem = new File(dir, itemName + ".jar");
        }

        return itemName;
    }

    /**
     * Packs content of specified directory in stream. Excludes selected items
     * (files or directories). Excluded paths are divided by '/' (forward slash) and
     * relative to input directory.
     * 
     *@param fromDirectory
     *@param toStream
     *@param excludeEntries
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static void pack(
        String fromDirectory,
        JarOutputStream toStream,
        String[] excludeEntries)
        throws FileNotFoundException, IOException {
        pack(new File(fromDirectory), toStream, excludeEntries);
    }

    /**
     * Packs content of specified directory in stream. Excludes selected items
     * (files or directories). Excluded paths are divided by '/' (forward slash) and
     * relative to input directory.
     * 
     *@param fromDirectory
     *@param toStream
     *@param excludeEntries
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static void pack(
        File fromDirectory,
        JarOutputStream toStream,
        String[] excludeEntries)
        throws FileNotFoundException, IOException {
        if (!fromDirectory.exists()) {
            throw new FileNotFoundException(
                "" + fromDirectory + " wasn't found");
        }
        if (!fromDirectory.isDirectory()) {
            throw new FileNotFoundException(
                "" + fromDirectory + " isn't directory");
        }

        // The empty context makes entry names relative to fromDirectory; one 1000-byte buffer is
        // shared by the whole recursion.
        pack(fromDirectory, toStream, excludeEntries, "", new byte[1000]);
    }

    private static void pack(
        File dir,
        JarOutputStream toStream,
        String[] excludeEntries,
        String context,
        byte[] buffer)
        throws IOException {
        // listFiles gives no fixed order, so the order of entries in the jar can differ between
        // runs and platforms.
        File[] entries = dir.listFiles();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory()) {
                // Directory entries end with '/', so an exclude path for a directory must end with
                // '/' as well, e.g. "WASP-INF/". Recursion happens only inside this branch, so an
                // excluded directory drops its whole subtree.
                String newEntry = context + entries[i].getName() + '/';
                if (!testExclude(excludeEntries, newEntry)) {
                    // add entry
                    toStream.putNextEntry(new JarEntry(newEntry));
                    toStream.closeEntry();
                    pack(entries[i], toStream, excludeEntries, newEntry, buffer);
                }
            } else {
                String newEntry = context + entries[i].getName();
                if (!testExclude(excludeEntries, newEntry)) {
                    // add entry

                    toStream.putNextEntry(new JarEntry(newEntry));
                    FileInputStream fromStream =
                        new FileInputStream(entries[i]);
                    try {
                        int read;
                        while ((read = fromStream.read(buffer)) > 0) {
                            toStream.write(buffer, 0, read);
                        }
                    } finally {
                        fromStream.close();
                    }
                    toStream.closeEntry();
                }
            }
        }
    }

    private static boolean testExclude(String[] excludeEntries, String entry) {
        if (excludeEntries != null && entry != null) {
            for (int i = 0; i < excludeEntries.length; i++) {
                // Exact match on the full relative entry name, ignoring case; there is no prefix
                // or wildcard match.
                if (entry.equalsIgnoreCase(excludeEntries[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Unpacks content of stream to specified directory.
     *
     *@param fromStream
     *@param toDirectory
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static void unpack(JarInputStream fromStream, String toDirectory)
        throws FileNotFoundException, IOException {
        unpack(fromStream, new File(toDirectory));
    }

    /**
     * Unpacks content of stream to specified directory.
     *
     *@param fromStream
     *@param toDirectory
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static void unpack(JarInputStream fromStream, File toDirectory)
        throws FileNotFoundException, IOException {
        unpack(fromStream, toDirectory, false, null);
    }

    /**
     * Unpacks content of stream to specified directory. If two same files
     * exists in directory and stream and timestamps are checked the most recent stamp file is preserved (file in directory).
     * This unpack is useful when we don't want unpack (or write/delete) to directory all time or files from stream are
     * same (have the same timestamp).
     *
     *@param fromStream
     *@param toDirectory
     *@param checkTimeStamps      indicates whether check timestamps
     *@param excludeSuffixes      list of files which suffix we exclude
     *@throws FileNotFoundException
     *@throws IOException
     */
    public static void unpack(
        JarInputStream fromStream,
        File toDirectory,
        boolean checkTimeStamps,
        String[] excludeSuffixes)
        throws FileNotFoundException, IOException {
        // check directory
        if (!toDirectory.exists()) {
            // mkdir creates only the last level; if the parent is missing, the check below throws.
            toDirectory.mkdir();
        }
        // check directory
        if (!toDirectory.isDirectory()) {
            throw new FileNotFoundException(
                "" + toDirectory + " isn't directory or can't be created");
        }

        Set fromStreamFiles = new HashSet();

        byte[] buffer = new byte[1000];
        ZipEntry nextJarEntry;
        while ((nextJarEntry = fromStream.getNextJarEntry()) != null) {
            // Directory entries are skipped and directories are made from file paths, so an empty
            // directory in the jar is not recreated.
            if (!nextJarEntry.isDirectory()
                && !testExcludeForUnpack(excludeSuffixes, nextJarEntry.getName())) {

                // Runs before anything is created for this entry, so an entry that leads out of
                // the target directory stops the unpack with an IOException before it writes
                // there; entries already written stay.
                checkInsideDirectory(
                    toDirectory,
                    nextJarEntry.getName().replace('/', File.separatorChar));
                File newFile = null;
                if (checkTimeStamps) {
                    File oldFile =
                        new File(
                            toDirectory,
                            nextJarEntry.getName().replace('/', File.separatorChar));
                    // The path is recorded even when the copy is skipped below, so a newer file on
                    // disk survives the cleanup pass at the end. Excluded entries are never
                    // recorded, so with timestamp checks an existing disk file with an excluded
                    // suffix is deleted by that pass, unless its path ends with wasp.xml or
                    // wasp.cache.
                    fromStreamFiles.add(oldFile.getAbsolutePath());
                    // dont copy files that have bigger stamp
                    if (oldFile.exists()) {
                        // Only a strictly newer disk file is kept; a file with the same timestamp
                        // as the entry is overwritten.
                        if (oldFile.lastModified() > nextJarEntry.getTime()) {
                            // don't copy. file on disk is newer than in jar
                            continue;
                        }
                    }
                }
                // copy to inputDir. create all nessesary directories
                newFile = createFileWithDirectories(nextJarEntry.getName().replace('/', File.separatorChar), toDirectory);
                // createFileWithDirectories leaves an existing file as it is; opening the stream
                // here truncates it before the entry's bytes are written.
                FileOutputStream toStream = new FileOutputStream(newFile);
                try {
                    int read;
                    // Reads only the current entry's data; the read returns -1 at the end of the
                    // entry, before the next getNextJarEntry call.
                    while ((read = fromStream.read(buffer)) > 0) {
                        toStream.write(buffer, 0, read);
                    }
                } finally {
                    toStream.close();
                }
            }
        }

        // Runs only after the whole stream is read, because only then is the set of paths from the
        // stream complete; anything on disk outside it is deleted.
        if (checkTimeStamps) {
            File[] entries = toDirectory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                updateDirectory(entries[i], fromStreamFiles);
            }
        }
    }

    private static void checkInsideDirectory(File directory, String entryPath)
        throws IOException {
        String base = directory.getCanonicalPath();
        String target = new File(directory, entryPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Canonical paths resolve ".." and links, so an entry such as "../x" fails here. The base
        // gets a trailing separator so that, with base "/app", a target "/app2/x" is rejected
        // instead of passing as a plain string prefix.
        if (!target.startsWith(prefix)) {
            throw new IOException(
                "Entry " + entryPath + " is outside of directory " + directory);
        }
    }

    private static boolean testExcludeForUnpack(
        String[] excludeEntries,
        String entry) {
        if (excludeEntries != null && entry != null) {
            for (int i = 0; i < excludeEntries.length; i++) {
                if (entry.endsWith(excludeEntries[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Remove files which not exists in second directory (target directory for stream or second directory for copy)
     * 
     * @param directory            - directory where we check if file exists in second directory
     * @param fromJarFiles         - absolute paths of files taken from the source
     */
    private static void updateDirectory(File directory, Set fromJarFiles) {
        // if directory walk through it and delete files/subdirectories
        if (directory.isDirectory()) {
            // Children are handled first. Each child found in the set adds its parent's path, so
            // the parent directory is itself kept when it is checked afterwards. A directory with
            // no kept entry is deleted whole. The wasp.xml/wasp.cache test below is a suffix test
            // on the absolute path, so a name such as "mywasp.xml" is kept too.
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                updateDirectory(entries[i], fromJarFiles);
            }
        }
        // if closed directory doesn't exists in jar
        // checking files in it is useless
        if (fromJarFiles
            .contains(
                directory.getAbsolutePath())) {
            // Adding the parent one level at a time keeps every ancestor of a kept file, up to the
            // top-level entries of the target directory.
            if (!fromJarFiles
                .contains(directory.getParentFile().getAbsolutePath())) {
                fromJarFiles.add(directory.getParentFile().getAbsolutePath());
            }
        } else if (
            !directory.getAbsolutePath().endsWith("wasp.xml")
                && !directory.getAbsolutePath().endsWith("wasp.cache")) {
            // delete missing file (exists in input dir and isn't in input stream);
            // wasp.xml and wasp.cache are kept
            deleteDir(directory);
        }
    }

    private static void copyDir(File fromDir, File toDir, Set fromDirFiles, boolean checkTimeStamps, String[] excludeSuffixes)
        throws IOException {
        File[] entries = fromDir.listFiles();
        byte[] buffer = new byte[1000];
        for (int i = 0; i < entries.length; i++) {
            // if is directory then copy it
            if (entries[i].isDirectory()) {
                // Recurses into every subdirectory. The matching target directory is created only
                // when a file is copied into it, so a source directory with no copied file is not
                // recreated.
                copyDir(
                    entries[i],
                    new File(toDir, entries[i].getName()),
                    fromDirFiles,
                    checkTimeStamps,
                    excludeSuffixes);
            } else {
                File entry = entries[i];
                // Suffix test on the bare file name, while unpack tests the full entry path.
                if (!testExcludeForUnpack(
                    excludeSuffixes,
                    entries[i].getName())) {
                    // check directory
                    if (!toDir.exists()) {
                        toDir.mkdirs();
                    }
                    if (!toDir.isDirectory()) {
                        throw new FileNotFoundException(
                            "" + toDir + " isn't directory or can't be created");
                    }
                    File newFile = null;
                    if (checkTimeStamps) {
                        File oldFile = new File(toDir, entry.getName());
                        // As in unpack, the path is recorded before the timestamp check, so a
                        // newer target file survives the cleanup done by the public copyDir.
                        // Excluded files are not recorded.
                        fromDirFiles.add(oldFile.getAbsolutePath());
                        // don't copy files that have bigger stamp
                        if (oldFile.exists()) {
                            // Strictly newer target files are kept; equal timestamps are copied
                            // over.
                            if (oldFile.lastModified()
                                > entry.lastModified()) {
                                // don't copy. target file is newer than source file
                                continue;
                            }
                        }
                    }

                    FileInputStream fromStream =
                        new FileInputStream(entry);
                    try {
                        // copy to inputDir. create all nessesary directories
                        newFile =
                            createFileWithDirectories(entry.getName(), toDir);
                        FileOutputStream toStream =
                            new FileOutputStream(newFile);
                        try {
                            int read;
                            while ((read = fromStream.read(buffer)) > 0) {
                                toStream.write(buffer, 0, read);
                            }
                        } finally {
                            toStream.close();
                        }
                    } finally {
                        fromStream.close();
                    }
                }
            }
        }
    }

    /**
     * Configure cache for client package. Renames all "wasp.xml" files to "wasp.cache" and all
     * "package.xml" files to "package.cache" in the application directory.
     * 
     * @param  configurator
     * @exception  WaspInternalException      location of application directory in wasp.xml file is defined as URL but not a file or can't be created
     */
    public static void cacheClientPackages(Configurator configurator)
        throws WaspInternalException {
        // get application directory
        File appDir = getApplicationDirectory(configurator);

        // Only items inside the application directory are renamed, not the directory itself.
        File[] entries = appDir.listFiles();
        for (int i = 0; i < entries.length; i++) {
            renameToCache(entries[i]);
        }
    }

    private static void renameToCache(File directory) {
        // if directory walk through it and rename files/subdirectories
        if (directory.isDirectory()) {
            // Children are handled before their parent's name is tested, so the listed child paths
            // stay valid during the walk.
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                renameToCache(entries[i]);
            }
        }
        // rename file: wasp.xml to wasp.cache and package.xml to package.cache  
        if (directory.getName().equalsIgnoreCase(WASP_CONFIG_FILE_NAME)) {
            // The comparison ignores case, so "WASP.XML" is renamed too and ends up as lowercase
            // "wasp.cache". Both tests run on every item, directories included.
            directory.renameTo(
                new File(directory.getParentFile(), WASP_CACHE_CONFIG_FILE_NAME));
        }
        if (directory.getName().equalsIgnoreCase(DD_FILE_NAME)) {
            directory.renameTo(
                new File(directory.getParentFile(), DD_CACHE_FILE_NAME));
        }
    }

    /**
     * Creates a new file and required directories.
     *
     *@param filePath
     *@param directory
     *@return file
     *@throws IOException
     *@throws FileNotFoundException
     */
    public static File createFileWithDirectories(
        String filePath,
        File directory)
        throws FileNotFoundException, IOException {
        // A null directory is allowed; the path then resolves against the working directory.
        if (directory != null && !directory.exists()) {
            throw new FileNotFoundException(
                "Directory "
                    + directory.getAbsolutePath()
                    + " doesn't exist");
        }

        File file = directory;
        // Splits at the last separator. "a/b/c.txt" makes directory "a/b" and then file "c.txt",
        // "a/b/" makes directory "a/b", and "c.txt" makes only the file. Only File.separatorChar
        // counts, so callers turn '/' into it first.
        int index = filePath.lastIndexOf(File.separatorChar);
        if (index == -1) {
            // no directories. create a file only
            file = new File(file, filePath);
            // An existing file is returned unchanged and is not truncated here.
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    throw new IOException(
                        "File "
                            + file.getAbsolutePath()
                            + " can't be created");
                }
            }
        } else {
            if (index == (filePath.length() - 1)) {
                // filePath is directory
                file = new File(file, filePath);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        throw new IOException(
                            "Directory "
                                + file.getAbsolutePath()
                                + " can't be created");
                    }
                }
            } else {
                // filePath contains directories and filename
                String token = filePath.substring(0, index);
                file = new File(file, token);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        throw new IOException(
                            "Directory "
                                + file.getAbsolutePath()
                                + " can't be created");
                    }
                }
                // get rest of path
                token = filePath.substring(index + 1, filePath.length());
                file = new File(file, token);
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        throw new IOException(
                            "File "
                                + file.getAbsolutePath()
                                + " can't be created");
                    }

                }
            }
        }
        return file;
    }

    public static void deleteDir(File directory) {
        // if directory walk through it and delete files/subdirectories
        if (directory.isDirectory()) {
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                deleteDir(entries[i]);
            }
        }
        // Children go first because File.delete fails on a directory that is not empty; failures
        // are not reported.
        directory.delete();
    }

    /**
     * Deletes the directory and its subdirectories if they are empty. Files are kept.
     * @param directory
     */
    public static void deleteEmptyDir(File directory) {
        // if directory walk through it and delete subdirectories
        if (directory.isDirectory()) {
            File[] entries = directory.listFiles();
            for (int i = 0; i < entries.length; i++) {
                deleteEmptyDir(entries[i]);
            }
            // delete fails on a directory that still holds files, so only directories that are
            // empty once their subdirectories are done get removed.
            directory.delete();
        }
    }

    /**
     * Copies directory and all subdirectories to another place. Exclude selected files (sufixes).
     * @param fromDir      - what directory we copy
     * @param toDir        - where we copy
     * @param checkTimeStamps  - indicates whether to check timestamps and delete items in target directory that don't exist in source directory
     * @param excludeSuffixes - files suffixes that we skip
     * @exception IOException
     */
    public static void copyDir(File fromDir, File toDir, boolean checkTimeStamps, String[] excludeSuffixes) throws IOException
    {
        Set fromDirFiles = new HashSet();
        copyDir(fromDir, toDir, fromDirFiles, checkTimeStamps, excludeSuffixes);
        // Cleanup runs only after the full copy, once the set of source paths is complete; toDir
        // itself is never removed here.
        if (checkTimeStamps) {
            File[] entries = toDir.listFiles();
            for (int i = 0; i < entries.length; i++) {
                updateDirectory(entries[i], fromDirFiles);
            }
        }
    }
    
    /**
     * Reads the deployment descriptor from
     * "/WASP-INF/package.xml" file in the jar.
     *
     *@param builder
     *@param file
     *@return deployment Descriptor
     *@throws DeploymentException
     */
    public static DeploymentDescriptor getDeploymentDescriptorFromJar(Builder builder, File file) throws DeploymentException{
        try {
            // Builds a jar URL of the form "jar:file:/x/pkg.jar!/WASP-INF/package.xml", with '/'
            // on every platform.
            return builder.read("jar:" + file.toURL() + "!/" + DD_URL_PATH);
        }
        catch (MalformedURLException e) {
            throw new DeploymentException(e);
        }
    }
    

    /**
     * Gets context from uri and context of known package.
     * Note: this is heuristic, without guaranty that this context is right.
     *@param uriPackage
     *@param contextPackage
     *@param uriUnknownPackage
     *@return context
     */
    public static String getContextFromLocation(String uriPackage, String contextPackage, String uriUnknownPackage)
    {
        try {

            // Example: uriPackage ".../apps/ctx/pkgA/WASP-INF/package.xml" with context "ctx"
            // gives app root ".../apps". An unknown package at
            // ".../apps/other/pkgB/WASP-INF/package.xml" then gets context "other". Whenever the
            // layout doesn't match, contextPackage is returned.
            int index = uriPackage.indexOf(DD_URL_PATH);
            if (index != -1) {
                // index - 1 drops the '/' before WASP-INF. A match at position 0 makes this throw,
                // and the catch returns contextPackage.
                String locationUriPackage = uriPackage.substring(0, index - 1);
                // Removes the package's own directory, leaving the app root plus the context.
                index = locationUriPackage.lastIndexOf("/");
                if (index != -1) {
                    String appWithContext = locationUriPackage.substring(0, index);
                    String app = appWithContext;
                    if (!"".equals(contextPackage)) {
                        // The last occurrence is used, so a context with '/' inside, such as
                        // "a/b", is removed as a whole; index - 1 drops the '/' before it.
                        index = appWithContext.lastIndexOf(contextPackage);
                        if (index == -1) {
                            return contextPackage;
                        }
                        app = appWithContext.substring(0, index - 1);
                    }
                    index = uriUnknownPackage.indexOf(DD_URL_PATH);
                    if (index != -1) {
                        String locationUriUnknownPackage = uriUnknownPackage.substring(0, index - 1);
                        index = locationUriUnknownPackage.lastIndexOf("/");
                        if (index != -1) {
                            String appUnknownWithContext = locationUriUnknownPackage.substring(0, index);
                            if (appUnknownWithContext.startsWith(app)) {
                                if (appUnknownWithContext.length() == app.length()) {
                                    // Same app root as the known package gives an empty context.
                                    return "";
                                } else if (appUnknownWithContext.length() > app.length()) {
                                    // The +1 skips the '/' after the app root.
                                    return appUnknownWithContext.substring(app.length() + 1);
                                }                
                            }
                        }
                    }
                }
            }  
            return contextPackage;
        } catch (IndexOutOfBoundsException e) {
            return contextPackage;
        }            
    }

    /**
     * If is WASP usable as <b>client</b> side package repository.
     *
     *@param configurator
     *@return true/false
     *@throws WaspInternalException
     */
    public static boolean isClient(Configurator configurator)
    throws WaspInternalException  {
        Configurable module = configurator.getConfigurable("module", PACKAGE_REPOSITORY_MODULE_NAME);
        if (module == null) {
            return false;
        }

        boolean isClient = false;
        // The Class object is looked up once and kept in a static field for later calls.
        PackageRepositoryConfig config =
            (PackageRepositoryConfig)module.narrow(packageRepositoryConfigClass == null ? packageRepositoryConfigClass = loadClass("org.ixretia.wasp.admin.PackageRepositoryConfig") : packageRepositoryConfigClass);
        if (config != null) {
             // Any exception here is taken as "not a client".
             try {
                 isClient = config.isUseClasspath();
             } catch(Exception e) {
                 isClient = false;
             }
        }
        return isClient;
    }
    
    /**
     * Gets location of application.
     * 
     *@param configurator
     *@return application directory
     *@exception  WaspInternalException     location of application directory in wasp.xml file is defined as URL but not a file or can't be created
     */
    public static File getApplicationDirectory(Configurator configurator) throws WaspInternalException {
        //get file path of wasp 
        URL waspUrl;
        try {
            waspUrl = new URL(configurator.getWaspLocation());
        } catch (MalformedURLException e) {
            throw new WaspInternalException(e);
        }
        // Only a file: URL yields a directory on disk to put the application directory under.
        if (!waspUrl.getProtocol().equalsIgnoreCase("file")) {
            throw new WaspInternalException("WASP location is different than file path: " + waspUrl.toExternalForm());
        }
        // get application dir
        XMLConfiguratorConfig xmlConfig = (XMLConfiguratorConfig)configurator.getConfigurable("config", "main").
                                            narrow(xmlConfiguratorConfigClass == null ? xmlConfiguratorConfigClass = 
                                            loadClass("org.garnetor.config.XMLConfiguratorConfig") : xmlConfiguratorConfigClass);
        String waspLocation = waspUrl.getFile();
        String appLocation = xmlConfig.getApplicationDirectory();
        if (appLocation == null) {
            // The default is resolved relative to the WASP location.
            appLocation = "applications";
        }
        // replace URL path to file path
        appLocation.replace('/', File.separatorChar);
        // complete directory path of application
        File appDir = new File(waspLocation, appLocation);
        // Missing directories are created, parents included; failure to create them throws.
        if (!appDir.exists() && !appDir.mkdirs()) {
            throw new WaspInternalException("WASP application directory " + appDir + " doesn't exist or can't be created");
        }
        return appDir;
    }
    
    /** 
     * Lock cache - this in only for client side because location of wasp's configuration file is in cache directory 
     * (application directory).
     *     
     * @param configurator
     * @return ClientCacheLock 
     * @exception  WaspInternalException       application directory isn't the file
     */
    public static ClientCacheLock lock(Configurator configurator) throws WaspInternalException
    {
        File appDir = getApplicationDirectory(configurator);
        File lock = new File(appDir, PackageHelper.CLIENT_LOCK_FILE_NAME);
        ClientCacheLock clientCacheLock = new ClientCacheLock(lock, MAX_TIME_WAIT, STEP_TIME_WAIT);
        // The hook is registered before locking, so if the JVM exits while this process holds the
        // lock, run() deletes the file. If lock() throws, the hook is removed again.
        Runtime.getRuntime().addShutdownHook(clientCacheLock);
        try {
            clientCacheLock.lock();
        } catch (WaspInternalException e) {
            Runtime.getRuntime().removeShutdownHook(clientCacheLock);
            throw e;
        }
        return clientCacheLock;
    }

    /** 
     * Unlock cache.
     * 
     * @param clientCacheLock    object ClientCacheLock adds like shutdown hook
     */
    public static void unlock(ClientCacheLock clientCacheLock)
    {
        if (clientCacheLock != null) {
            clientCacheLock.unlock();
            // The hook is removed after the file is released; unlock does nothing when repeated,
            // since myLock has been cleared.
            Runtime.getRuntime().removeShutdownHook(clientCacheLock);
        }
    }

    // cached classes used for narrowing configurables
    static Class packageRepositoryConfigClass;
    static Class xmlConfiguratorConfigClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(java.lang.ClassNotFoundException exception) {
			// A missing class becomes a NoClassDefFoundError, which the WaspInternalException
			// handling of callers doesn't catch.
			throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    /**
     * Encapsulates the locking of cache code.
     *
     */
    public static class  ClientCacheLock extends Thread {
        /**
         * Extends Thread so it can be registered as a shutdown hook; run() only releases the lock.
         */
        private File lock;
        private int maxTimeWait;
        private int stepTimeWait;
        /**
         * True only while this instance created the lock file, so unlock deletes the file only in
         * that case and never removes a lock created by someone else.
         */
        private boolean myLock = false;

        /**
         * Constructor
         * 
         * @param lock          file which creating indicates locking
         * @param maxTimeWait   maximum time to wait then expired
         * @param stepTimeWait  step to next waiting if time isn't expired
         */
        public ClientCacheLock(File lock, int maxTimeWait, int stepTimeWait) {
            this.lock = lock;
            this.maxTimeWait = maxTimeWait;
            this.stepTimeWait = stepTimeWait;
        }

        /**
         *  Shutdown method.
         *  
         */
        public void run() {
            unlock();
        }

        /**
         * Creates lock file. If file exists and time, which lock is counted from isn't bigger than is defined 
         * then wait time <code>maxTimeWait</code>. If time has expired then exception is thrown else 
         * existing file is replaced.
         * 
         * @throws WaspInternalException            lock file can't be deleted or created
         */
        private void lock() throws WaspInternalException {
            if (!lock.exists()) {
                try {
                    // createNewFile's result decides whether the lock was taken; a client that
                    // another one beat to it waits below.
                    myLock = lock.createNewFile();
                } catch (IOException e) {
                    throw new WaspInternalException(
                        "Cache's lock file "
                            + lock.getAbsolutePath()
                            + " can't be created",
                        e);
                }
            }
            if (!myLock) {
                long lastModified = lock.lastModified();
                long now = new Date().getTime();
                // 600000 ms is 10 minutes, measured from the lock file's modification time; an
                // older lock is taken as abandoned and deleted without waiting.
                if (now - lastModified > MAX_LOCK_AGE) {
                    // if lock has aged     
                    lock.delete();
                } else {
                    // Log.warn that we are waiting for unlocking
                    int wait = 0;
                    log.warn(
                        "Waiting for cache unlocking ..."
                            + lock.getAbsolutePath());
                    // waiting cycle
                    while (lock.exists() && wait < maxTimeWait) {
                        try {
                            wait += stepTimeWait;
                            Thread.sleep(stepTimeWait);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // if after time exiration where is waiting lock file
                if (lock.exists()) {
                    // Reached when the file still exists after the wait, or when deleting a stale
                    // lock did not work.
                    throw new WaspInternalException(
                        "Read timed out. Another client application locks the cache. Delete lock file "
                            + lock.getAbsolutePath()
                            + " and try to run client again");
                } else {
                    // lock cache
                    try {
                        log.warn("Cache was unlocked");
                        // Success is judged by createNewFile's return value.
                        myLock = lock.createNewFile();
                        if (!myLock) {
                            throw new WaspInternalException(
                                "Cache's lock file "
                                    + lock.getAbsolutePath()
                                    + " can't be created");
                        }
                    } catch (IOException e) {
                        throw new WaspInternalException(
                            "Cache's lock file "
                                + lock.getAbsolutePath()
                                + " can't be created",
                            e);
                    }
                }
            }
        }

        /**
         * Deletes file which locks cache.
         */
        private void unlock() {
            if (myLock && lock.exists()) {
                lock.delete();
                myLock = false;
            }
        }
    }

}
