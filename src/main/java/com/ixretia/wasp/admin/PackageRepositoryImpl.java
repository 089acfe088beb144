package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.ModuleRepository;
import com.garnetor.wasp.classloader.WaspClassLoader;
import com.garnetor.wasp.serialization.SerializationRepository;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.dd.DescriptorHelper;
import com.ixretia.wasp.dd.DocumentationImpl;
import com.ixretia.wasp.dd.VersionImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.XMLConfiguratorConfig;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.PortTypeMappingRegistry;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorRepository;
import org.garnetor.wasp.server.Dispatcher;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.header.HeaderProcessorRepository;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.PackageRepositoryConfig;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Version;
import org.ixretia.wasp.dd.Writer;

/**
 * Every public method that changes or reads the maps is synchronized on the instance, and each
 * private helper is reached only from those methods, so the helpers run under the same lock. The
 * four getDefault*ID methods are not synchronized and read only defaultClientDD.
 */
public class PackageRepositoryImpl implements PackageRepository, Module {

    private static final Category log = Category.getCategory("com.ixretia.wasp.admin.PackageRepositoryImpl");

    /**
     * Maps a context path to its Context. Keys use forward slashes and lower case, have no leading
     * or trailing slash, and are "" for the application directory itself, for example "sales" or
     * "sales/eu".
     */
    private Map contexts;
    /**
     * Maps a package path to its PackageInfoEx. The path is the lower-case directory name at the
     * root, or the context and that name joined by '/', for example "sales/eu/shop". Dependency
     * lists inside PackageInfoEx hold these same path strings.
     */
    private Map packages;
    /**
     * Maps each Package identity to its PackageInfoEx. The same map object is handed to every
     * DDLoader created in createBuilder, so it must stay the instance created in load and only be
     * cleared, never replaced.
     */
    private Map packageIDs;
    /**
     * Built only in classpath mode. Maps a "[context][namespace][name][version]" key to the URL of
     * a descriptor found on the class loader. registerPackage removes each key it meets in the
     * application directory, so after update the remaining URLs are the packages that still have
     * to be copied in.
     */
    private Map classPathPackages;
    /**
     * Read from the repository config in load and false if reading fails. When true, the scan
     * looks for the cache file names instead of the normal descriptor and config names, and the
     * default client package machinery is used.
     */
    private boolean useClasspath;
    private Configurator configurator;
    private File appDir;
    /**
     * Holds a class loader only while DescriptorConverter runs inside loadPackage; it is set by
     * inializeClassLoader and set back to null in that method's finally block.
     */
    private ClassLoader classLoader;
    /**
     * Receives one insertOrderInfo call per package with a null target, plus one per declared
     * dependency name; resolveDependencies loads packages in the order returned by
     * getSortedObjects.
     */
    private QNameDAG qNameDAG;
    /**
     * Created by createDefaultClientDD when at least one classpath descriptor exists, gains a
     * dependency on every classpath package in registerClassPathPackage, and is replaced in
     * loadPackage by the descriptor the builder reads for the default client package.
     */
    private DeploymentDescriptor defaultClientDD = null;
    /**
     * Set in registerPackage when the default client package is found on disk.
     * updateDefaultClientDD compares its dependencies with defaultClientDD to decide whether the
     * file must be written again.
     */
    private DeploymentDescriptor cachedDefaultClientDD = null;
    /**
     * Set in registerPackage when a classpath package's files were refreshed and its descriptor
     * became newer, which makes updateDefaultClientDD rewrite the default client descriptor even
     * if the dependency names match.
     */
    private boolean wasUpdateCachedPackage = false;
    
    /**
     * These four values describe the generated default client package; its directory under appDir
     * is the name followed by the version, giving "DefaultClientPackage1.0". loadPackage
     * recognises the package by comparing literals equal to the name, namespace and version.
     */
    private static final String DEFAULT_CLIENT_PACKAGE_NAME = "DefaultClientPackage";
    private static final String DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE = "http://ixretia.com/wasp/app/defaultclientpackage";
    private static final String DEFAULT_CLIENT_PACKAGE_VERSION = "1.0";
    private static final String DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME = "DefaultClientPackageProcessing";

    
    /**
     * Per-context record: the PackageInfoEx entries registered there, the directory on disk and
     * the descriptor builder, which is chained to the builder of the parent context.
     */
    class Context {
        public ArrayList packages;
        public File directory;
        public Builder ddBuilder;

        public Context(ArrayList packages, File directory, Builder ddBuilder) {
            this.packages = packages;
            this.directory = directory;
            this.ddBuilder = ddBuilder;
        }
        public String toString() { return directory.toString(); }
    }

    /**
     * Does nothing; the maps are created in load and the directory in init, so both must run
     * before any other method.
     */
    public PackageRepositoryImpl() { }

    /**
     * Registers this object as an initial reference before anything else, creates fresh maps and a
     * fresh ordering graph, and takes the classpath flag from the narrowed config.
     */
    public synchronized void load(Configurable config) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.admin.PackageRepository", this);
        contexts = new HashMap(13);
        packages = new HashMap(13);
        packageIDs = new HashMap(13);
        qNameDAG = new QNameDAG();

        // The Class object passed to narrow is looked up once through classForName and kept in a
        // static field for later calls.
        org.ixretia.wasp.admin.PackageRepositoryConfig _config = (org.ixretia.wasp.admin.PackageRepositoryConfig) config.narrow(packageRepositoryConfigClass == null ? (packageRepositoryConfigClass = classForName("org.ixretia.wasp.admin.PackageRepositoryConfig")) : packageRepositoryConfigClass);
        // Any exception while reading the flag, not only a missing setting, leaves classpath mode
        // off.
        try {
            useClasspath = _config.isUseClasspath();
        } catch (Exception e) {
            useClasspath = false;
        }
    }

    /**
     * Order matters here: the root context must exist before classpath descriptors are read,
     * update must run before updateDefaultClientDD because update sets cachedDefaultClientDD,
     * leftover classpath packages are installed before resolveDependencies, and only then are
     * packages loaded.
     */
    public synchronized void init() throws WaspInternalException {
        contexts.clear();
        packages.clear();
        packageIDs.clear();

        // get URL of wasp location
        configurator = (Configurator) org.garnetor.wasp.Context.getInstance("org.garnetor.config.Configurator");
        Endpoint waspEndpoint;

        try {
            // A malformed server location from the configurator is wrapped in
            // WaspInternalException and stops initialisation.
            waspEndpoint = new Endpoint(configurator.getWaspLocation());
        } catch (MalformedURLException e) {
            throw new WaspInternalException(e);
        }

        // Only a file location is accepted because the application directory is handled with
        // java.io.File from here on.
        if (!waspEndpoint.getScheme().equalsIgnoreCase("file"))
            throw new WaspInternalException("WASP location is different than file path: " + waspEndpoint.toExternalForm());

        XMLConfiguratorConfig xmlConfig = (XMLConfiguratorConfig) configurator.getConfigurable("config", "main").narrow(xmlConfiguratorConfigClass==null ? (xmlConfiguratorConfigClass = classForName("org.garnetor.config.XMLConfiguratorConfig")) : xmlConfiguratorConfigClass);

        // A trailing slash is added so the relative directory name can be appended: "/srv/node"
        // and "applications" become "/srv/node/applications", while "/srv/node/" is left as it is.
        String waspLocation = waspEndpoint.getPath();
        if (waspLocation.length() > 0 && waspLocation.charAt(waspLocation.length() - 1) != '/')
            waspLocation += '/';

        String appLocation = xmlConfig.getApplicationDirectory();
        // When the main configuration names no application directory, "applications" under the
        // server location is used.
        if (appLocation == null) appLocation = "applications";
        appLocation = waspLocation + appLocation;
        appLocation.replace('/', File.separatorChar);
        appDir = new File(appLocation);

        // mkdir creates only the last path element; the following check throws if creation failed
        // or if a plain file already uses that name.
        if (!appDir.exists()) appDir.mkdir();
        if (!appDir.exists() || !appDir.isDirectory())
            throw new WaspInternalException("WASP application directory " + appDir + " doesn't exist or it isn't directory");

        // The root context has a builder with no parent; every other context builder is chained
        // from this one through createBuilder.
        if (!contexts.containsKey("")) {
            try {
                contexts.put("", new Context(new ArrayList(), appDir, createBuilder("", null)));
            } catch (DeploymentException e) {
                throw new WaspInternalException("Can't create builder for appliaction directory " + appDir, e);
            }
        }

        /*
         * put info about package, which are exists in classloader of this
         * repository, to classPathPackages map
         */
        if (useClasspath) {
            // A new map is created on every init, so keys left over from an earlier init do not
            // survive.
            classPathPackages = new HashMap();
            try {
                ClassLoader classLoader = getClass().getClassLoader();
                Enumeration en = classLoader.getResources("WASP-INF/package.xml");
                if (en != null) {
                    // The default client descriptor is created only when at least one classpath
                    // descriptor exists, and before the loop so that registerClassPathPackage can
                    // add a dependency for each one.
                    if (en.hasMoreElements())
                        createDefaultClientDD();
                    while (en.hasMoreElements()) {
                        // Entries whose URL decodes to null are skipped, and a failure for one
                        // descriptor is logged without stopping the others.
                        URL url = URLDecoder.decodeUrlWorkaround((URL) en.nextElement());
                        if (url == null)
                            continue;
                        try {
                            registerClassPathPackage(url);
                        } catch (DeploymentException e) {
                            log.error("Error when registering package " + url, e);
                        }
                    }
                }
            } catch (IOException e) {
                log.error("Can't get resources WASP-INF/package.xml from current classloader", e);
            }
        }

        // With classpath mode on, every package found on disk whose key is in classPathPackages is
        // removed from that map during this scan.
        update();
        if (useClasspath)
            updateDefaultClientDD();
        /*
         * install info from package in classPathPackages map and for each
         * isntalled package (beside default client package) remove info defined
         * for this package from classPathPackages map
         */
        if (useClasspath) {
            // The remaining URLs are classpath packages with no copy under appDir yet; each is
            // copied and registered by installClientPackage, and a failure for one URL is logged
            // and the rest continue.
            URL[] urls = (URL[]) classPathPackages.values().toArray(new URL[0]);
            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    URL url = URLDecoder.decodeUrlWorkaround(urls[i]);
                    try {
                        installClientPackage(url);
                    } catch (Exception e) {
                        log.error("Error when installing package from " + url, e);
                    }
                }
            }
        }
        // Runs after every registration, including the default client package's graph node added
        // in updateDefaultClientDD, so the sorted order covers all packages.
        resolveDependencies();

        if (useClasspath) {
            // The lock object is fetched from the global context by the name "ClientCacheLock" and
            // released through PackageHelper once loading has finished.
            PackageHelper.ClientCacheLock clientCacheLock = (PackageHelper.ClientCacheLock) org.garnetor.wasp.Context.getInstance("ClientCacheLock");
            PackageHelper.unlock(clientCacheLock);
        }
    }

    /**
     * Reads a classpath descriptor without resolving dependencies, then drops it from the builder
     * so only descriptors under appDir stay cached there. The package is recorded under a key such
     * as "[][urn:a][Shop][1.0]", and, when a default client descriptor exists, it gains a
     * dependency on this package.
     */
    private void registerClassPathPackage(URL url) throws DeploymentException {
        // Get context
        String context = "";
        // Classpath packages always go to the root context "".
        Context cxt = (Context) contexts.get(context);
        if (cxt == null) {
            log.error("Context [" + context + "] doesn't exist");
            return;
        }

        // Get builder for context
        Builder builder = cxt.ddBuilder;
        if (builder == null) {
            log.error("Builder for context [" + context + "] doesn't exist");
            return;
        }

        // Resolving is switched off because the referenced packages may not be registered yet.
        builder.setResolvingMode(Builder.RESOLVING_OFF);

        // read package and remove deployment descriptor from builder (managed by repository)

        DeploymentDescriptor dd;
        try {
            dd = builder.read(url.toExternalForm(), url.openStream());
        } catch (IOException e) {
            throw new DeploymentException("Cannot read from url: " +
                    url.toExternalForm(), e);
        }

        ((BuilderImpl) builder).remove(url.toExternalForm());

        log.info("Registering package from classpath [" + context + "][" + dd.getTargetNamespace() + "][" +
                dd.getName() + "]");

        Version version = dd.getVersion();
        // A missing version becomes "0", the same default registerPackage uses, so the keys built
        // there match these; for example "[][urn:a][Shop][0]".
        if (version == null) version = new com.ixretia.wasp.dd.VersionImpl("0");
        classPathPackages.put("[" + context + "][" + dd.getTargetNamespace() + "][" +
                dd.getName() + "][" + version.getVersionString() + "]", url);

        // Add dependency from default client package
        if (defaultClientDD != null) {
            try {
                defaultClientDD.addDependency(new QName(dd.getTargetNamespace(), dd.getName()), version.getVersionString());

                // The default client package's own key maps to a URL of its directory
                // appDir/DefaultClientPackage1.0. The same key is written again for every
                // classpath package, so the map holds one entry for it.
                String pckgName = defaultClientDD.getName() + defaultClientDD.getVersion().getVersionString();
                File pckgDir = new File(appDir, pckgName);
                classPathPackages.put("[" + context + "][" + defaultClientDD.getTargetNamespace() + "][" +
                        defaultClientDD.getName() + "][" + defaultClientDD.getVersion().getVersionString() + "]", pckgDir.toURL());

            } catch (DuplicatedNameException e) {
                log.error("Cannot add dependency on package " + dd.getTargetNamespace() +
                        "][" + dd.getName() + "]" + " for default client deployment descriptor", e);
            } catch (MalformedURLException e) {
                log.error("Cannot resolve url fpr default client deployment descriptor", e);
            }
        }
    }

    /**
     * Only the three package maps are cleared; classPathPackages, qNameDAG and the default client
     * descriptors keep their contents.
     */
    public synchronized void destroy() {
        contexts.clear();
        packages.clear();
        packageIDs.clear();
    }

    /**
     * Rescans the whole application directory from the root context; it throws when init has not
     * created that context.
     */
    public synchronized void update() throws WaspInternalException {
        Context context = (Context) contexts.get("");
        if (context == null) throw new WaspInternalException("Does't exist context for application directory " + appDir);
        updateDir(appDir, "", context.ddBuilder);
    }

    /**
     * Walks one directory. A subdirectory with neither descriptor nor config becomes a new context
     * and is scanned recursively, one with a descriptor is registered, one with only a config is
     * disabled, and a jar holding WASP-INF/package.xml is installed when no directory of the same
     * base name exists. For example, applications/Shop/WASP-INF holding the descriptor registers
     * "shop" in context "".
     */
    private void updateDir(File dir, String context, Builder parent) {
        // convert '\' to '/'
        String contextWithSlashes = context.replace(File.separatorChar, '/');

        // remove trailing '/'
        String contextWithoutSlash = contextWithSlashes;
        if (contextWithoutSlash.length() > 0 && contextWithoutSlash.charAt(contextWithoutSlash.length() - 1) == '/') contextWithoutSlash = contextWithoutSlash.substring(0, contextWithoutSlash.length() - 1);

        File[] entries = dir.listFiles();
        for (int i = 0; i < entries.length; i++) {
            // Names are lower-cased, so context and package keys ignore the case of directory
            // names.
            String lowerName = entries[i].getName().toLowerCase();
            if (entries[i].isDirectory()) {
                File ddFile;
                File configFile;
                // Classpath mode looks for the cache descriptor and cache config names, which
                // registerPackage then renames to the normal ones.
                if (useClasspath) {
                    ddFile = new File(entries[i], PackageHelper.DD_CACHE_FILE_PATH);
                    configFile = new File(entries[i], PackageHelper.WASP_CACHE_CONFIG_FILE_PATH);
                } else {
                    ddFile = new File(entries[i], PackageHelper.DD_FILE_PATH);
                    configFile = new File(entries[i], PackageHelper.WASP_CONFIG_FILE_PATH);
                }
                // check if package or context for standard package
                if (!ddFile.exists() && !configFile.exists()) {
                    String newContext = contextWithSlashes + lowerName;
                    // Only a context not yet in the map is created and descended into; a context
                    // already present is not scanned again by a later update.
                    if (!contexts.containsKey(newContext)) {
                        try {
                            // if new context for standard package found
                            Builder builder = createBuilder(newContext, parent);
                            contexts.put(newContext, new Context(new ArrayList(), entries[i], builder));

                            // Find packages in this new context
                            updateDir(entries[i], context + lowerName + File.separator, builder);
                        } catch (DeploymentException e) {
                            log.error("Can't create builder for context " + newContext, e);
                        }
                    }
                } else {
                    String pckg = contextWithSlashes + lowerName;

                    if (!ddFile.exists()) {
                        log.error("Package " + pckg + " doesn't contain deployment descriptor and will not be loaded.");
                        // A config file without a descriptor is withdrawn: each top "config" entry
                        // whose reference location matches this directory's "file:/" path,
                        // compared without case, is removed from the repositories, the file is
                        // renamed to the ignore name and the configurator is refreshed.
                        if (configFile.exists()) {
                            Configurable[] configurables = configurator.getTopEntries("config");
                            for (int j = 0; j < configurables.length; j++) {
                                Configurable configurable = configurables[j];
                                if (configurable != null) {
                                    String referenceLocation = configurable.getReferenceLocation();
                                    String path = "file:/" + entries[i].getAbsolutePath().replace(File.separatorChar, '/');
                                    if (referenceLocation.equalsIgnoreCase(path)) {
                                        notifyRepositories(configurable, false);
                                        configFile.renameTo(new File(entries[i], PackageHelper.WASP_IGNORE_CONFIG_FILE_PATH));
                                        try {
                                            configurator.update();
                                        } catch (RuntimeWrappedException e) {
                                            log.error("Can't update configurator for package " + pckg, e);
                                        }
                                    }
                                } else {
                                    log.warn("Can't found config file for package " + pckg);
                                }
                            }
                        }
                    } else {
                        try {
                            // package found - register it
                            registerPackage(contextWithoutSlash, lowerName, entries[i], ddFile, configFile, true);
                        } catch (DeploymentException e) {
                            log.error("Error when registering package " + entries[i], e);
                        }
                    }
                }
            } else if (lowerName.endsWith(".jar")) {
                try {

                    // Search WASP-INF/package.xml in Jar. Add <jarFile.getName()-".jar">
                    // to repositary if WASP-INF/package.xml found
                    JarFile jar = new JarFile(entries[i]);
                    boolean hasDD;
                    try {
                        // The jar is opened only to test for the descriptor entry and is closed in
                        // the finally block even if the test throws.
                        hasDD = jar.getJarEntry("WASP-INF/package.xml") != null;
                    } finally {
                        jar.close();
                    }

                    if (hasDD) {
                        // Strips the four characters of ".jar", so "Shop.jar" names the directory
                        // "Shop" next to the jar.
                        String pckg = entries[i].getName().substring(0, entries[i].getName().length() - 4);
                        File packageDir = new File(dir, pckg);
                        // When that directory already exists, the jar is taken as already unpacked
                        // and the directory branch handles it; when the name is used by a plain
                        // file, only an error is logged.
                        if (!packageDir.exists()) {
                            pckg = contextWithSlashes + pckg.toLowerCase();
                            try {
                                // Installed without loading, so loading happens later through
                                // resolveDependencies in init, and with rename on, so the jar is
                                // moved to the path of the chosen package directory plus ".jar".
                                installPackage(contextWithoutSlash, false, entries[i], false, true);
                            } catch (PackageException e) {
                                log.error("Error while installing package " + entries[i], e);
                            }
                        } else if (!packageDir.isDirectory()) {
                            log.error("Can't install " + entries[i] + " to " + packageDir + " directory because the same file already exists");
                        }
                    }
                } catch (IOException e) {
                    log.error("Error when accessing JAR file " + entries[i], e);
                }
            }
        }
    }

    /**
     * Reads the package descriptor without resolving, reconciles it with classPathPackages in
     * classpath mode, optionally checks for an installation clash, adds ordering edges and stores
     * a new PackageInfoEx in the context list and both maps. Returns null when a cached package no
     * longer exists on the classpath. On any failure it unregisters the package's config, renames
     * its descriptor and config to the ignore names, refreshes the configurator and throws
     * DeploymentException.
     */
    private Package registerPackage(String context, String name, File pckgDir, File ddFile, File configFile, boolean canInstall) throws DeploymentException {
        // The path key for packages: name "shop" in context "sales/eu" gives "sales/eu/shop", and
        // at the root just "shop".
        String pckg = context.equals("") ? name : (context + "/" + name);
        Package newPckg = null;
        try {
            // Get context
            Context cxt = (Context) contexts.get(context);
            if (cxt == null)
                throw new Exception("Error when getting context for DD " + ddFile);

            // Get builder for context
            Builder builder = cxt.ddBuilder;
            if (builder == null)
                throw new Exception("Error when getting builder for DD " + ddFile);

            if (useClasspath) {
                // The cache descriptor is renamed to package.xml in the same directory before
                // reading, so the builder reads it under the normal name.
                File newDdFile = new File(ddFile.getParentFile(), "package.xml");
                ddFile.renameTo(newDdFile);
                ddFile = newDdFile;
            }

            // read deployment descriptors
            builder.setResolvingMode(Builder.RESOLVING_OFF);

            DeploymentDescriptor dd = builder.read(ddFile.toURL().toExternalForm());
            if (dd == null)
                throw new DeploymentException("DD is null");
            Version pckgVersion = dd.getVersion();
            if (pckgVersion == null)
                pckgVersion = new VersionImpl("0");

            if (!useClasspath) {
                log.info("Registering package [" + context + "][" + dd.getTargetNamespace() + "][" +
                    dd.getName() + "][" + pckgVersion.getVersionString() + "]");
            }

            // create new package
            boolean isDefaultClientDD = false;

            if (useClasspath) {
                String key = "[" + context + "][" + dd.getTargetNamespace() + "][" +
                        dd.getName() + "][" + pckgVersion.getVersionString() + "]";
                // A cached package whose key is no longer on the classpath is dropped from the
                // builder and its descriptor renamed to package.cache; nothing is registered and
                // null is returned.
                if (!classPathPackages.containsKey(key)) {
                    ((BuilderImpl) cxt.ddBuilder).remove(ddFile.toURL().toExternalForm());
                    File newDdFile = new File(ddFile.getParentFile(), "package.cache");
                    ddFile.renameTo(newDdFile);
                    ddFile = newDdFile;
                    return null;
                }
                // The default client package is kept aside as cachedDefaultClientDD and is left
                // out of the graph here, because updateDefaultClientDD adds its node and edges.
                if (key.equals("[" + context + "][" + defaultClientDD.getTargetNamespace() + "][" +
                        defaultClientDD.getName() + "][" + defaultClientDD.getVersion().getVersionString() + "]")) {
                    cachedDefaultClientDD = dd;
                    isDefaultClientDD = true;
                } else {
                    // For other classpath packages, the descriptor's timestamp is noted, and the
                    // files are refreshed from the classpath URL when canInstall is true. If the
                    // refreshed package.xml is newer, the descriptor is read again, the config is
                    // deleted so loadPackage rebuilds it, and wasUpdateCachedPackage is set.
                    long lastModification = ddFile.lastModified();
                    if (canInstall && updateClientResources((URL) classPathPackages.get(key), pckgDir)) {
                        File newDdFile = new File(ddFile.getParentFile(), "package.xml");
                        if (newDdFile.lastModified() > lastModification) {
                            ((BuilderImpl) builder).remove(ddFile.toURL().toExternalForm());
                            dd = builder.read(ddFile.toURL().toExternalForm());
                            if (dd == null)
                                throw new DeploymentException("DD is null");
                            if (configFile.exists()) configFile.delete();
                            wasUpdateCachedPackage = true;
                        }
                    }
                }
                // Removing the key marks this classpath package as present, so init will not
                // install it a second time.
                classPathPackages.remove(key);
                if (configFile.exists()) {
                    // The cache config is renamed to wasp.xml, the name loadPackage later checks
                    // through WASP_CONFIG_FILE_PATH.
                    File newConfigFile = new File(configFile.getParentFile(), "wasp.xml");
                    configFile.renameTo(newConfigFile);
                    configFile = newConfigFile;
                }
            }
            newPckg = new Package(context, dd.getTargetNamespace(), dd.getName());
            // Only the directory scan passes true; installPackage runs canInstall itself before
            // registering, and the other callers pass false.
            if (canInstall) {
                canInstall(context, dd.getTargetNamespace(), dd.getName());
            }
            // add dependencies
            if (!isDefaultClientDD) {
                // The null target adds the package to the graph even when it declares no
                // dependencies; each dependency then adds an edge to the referred name.
                qNameDAG.insertOrderInfo(newPckg, null);
                for (Iterator iterator = dd.getDependencies().iterator(); iterator.hasNext();) {
                    Dependency dependency = (Dependency) iterator.next();
                    qNameDAG.insertOrderInfo(newPckg, dependency.getReferredName());
                }
            }
            // register package
            Documentation pckgDoc = dd.getDocumentation();
            // A descriptor without documentation gets an empty DocumentationImpl so its display
            // name, description and URL can be read without null checks here.
            if (pckgDoc == null) pckgDoc = new DocumentationImpl();

            String pckgDocURL = null;
            if (pckgDoc.getURL() != null) pckgDocURL = pckgDoc.getURL().toExternalForm();

            // Holds the lower-case directory name used later to rebuild the path key, the
            // directory, its last-modified time, and whether the package is a library, which
            // inializeClassLoader uses to pick a parent class loader.
            PackageInfoEx newInfo = new PackageInfoEx(name, newPckg, null, pckgVersion.getVersionString(), pckgDoc.getDisplayName(), pckgDoc.getDescription(), pckgDocURL, pckgDir, pckgDir.lastModified(), dd.isLibrary());
            cxt.packages.add(newInfo);
            packages.put(pckg, newInfo);
            packageIDs.put(newPckg, newInfo);
            return newPckg;
        } catch (Exception e) {
            // The repositories are notified only when the Package was already built, since its
            // identity is needed to find the config entry.
            if (newPckg != null) {
                String pckgID = DescriptorConverter.encodeName(context, newPckg.targetNamespace, newPckg.name);
                Configurable configurable = configurator.getConfigurable("config", pckgID);
                if (configurable != null)
                    notifyRepositories(configurable, false);
            }
            if (ddFile.exists())
                ddFile.renameTo(new File(pckgDir, PackageHelper.DD_IGNORE_FILE_PATH));
            if (configFile.exists())
                configFile.renameTo(new File(pckgDir, PackageHelper.WASP_IGNORE_CONFIG_FILE_PATH));
            // If refreshing the configurator fails, that failure becomes the cause and the
            // original message is kept; otherwise the original exception is wrapped.
            try {
                configurator.update();
            } catch (RuntimeWrappedException ee) {
                throw new DeploymentException(e.getMessage(), ee);
            }

            throw new DeploymentException(e);
        }
    }

    /**
     * Copies a classpath package's files, except .class files, into pckgDir and returns true, or
     * returns false without copying when pckgDir is at least as new as the source. A source that
     * is neither a directory nor a jar yields only its descriptor, and any exception falls back to
     * copying only the descriptor; DeploymentException is thrown only if that fallback also fails.
     */
    private boolean updateClientResources(URL packageUrl, File pckgDir) throws DeploymentException {
        try {
            String[] excludeSuffix = {new String(".class")};
            if ("file".equals(packageUrl.getProtocol())) {
                File file = new File(packageUrl.getFile());
                // package root is the parent of the WASP-INF directory; class files are not copied
                File dir = file.getParentFile().getParentFile();
                // Timestamps decide: if pckgDir was modified at or after the source directory, the
                // copy is skipped and false is returned.
                if (dir.exists() && pckgDir.exists() &&
                        pckgDir.lastModified() >= dir.lastModified()) {
                    return false;
                }
                PackageHelper.copyDir(file.getParentFile().getParentFile(), pckgDir, true, excludeSuffix);
            }
            else {
                URLConnection urlConnection = packageUrl.openConnection();
                InputStream inputStream = null;
                // A jar URL such as one ending in "!/WASP-INF/package.xml" yields a
                // JarURLConnection; the jar's own timestamp is compared, then the whole jar is
                // streamed from getJarFileURL.
                if (urlConnection instanceof JarURLConnection) {
                    JarURLConnection jarURLConnection = (JarURLConnection) urlConnection;
                    File jarFile = new File(jarURLConnection.getJarFile().getName());
                    if (jarFile.exists() && pckgDir.exists()
                        && pckgDir.lastModified() >= jarFile.lastModified())
                        return false;
                    inputStream = jarURLConnection.getJarFileURL().openStream();
                } else {
                    // Any other URL is rebuilt as a "jar" URL around its file path and host, and
                    // the jar test is tried once more.
                    URL url = new URL("jar", packageUrl.getHost(),
                        new File(packageUrl.getFile()).toURL().toExternalForm());
                    urlConnection = url.openConnection();
                    if (urlConnection instanceof JarURLConnection) {
                        JarURLConnection jarURLConnection = (JarURLConnection) urlConnection;
                        File jarFile = new File(jarURLConnection.getJarFile().getName());
                        if (jarFile.exists() && pckgDir.exists()
                            && pckgDir.lastModified() >= jarFile.lastModified())
                            return false;
                        inputStream = jarURLConnection.getJarFileURL().openStream();
                    }
                }
                // With no jar stream, only the descriptor bytes are copied into the package's
                // descriptor path; the loop ends when read returns -1.
                if (inputStream == null) {
                    File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
                    FileOutputStream outputStream = new FileOutputStream(ddFile);
                    byte[] buffer = new byte[1024];
                    int read;
                    InputStream urlStream = packageUrl.openStream();
                    while ((read = urlStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    urlStream.close();
                    outputStream.close();
                } else {
                    JarInputStream fromStream = new JarInputStream(inputStream);
                    PackageHelper.unpack(fromStream, pckgDir, true, excludeSuffix);
                    fromStream.close();
                }
            }
            return true;
        } catch(Exception e) {
            try {
                File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
                FileOutputStream outputStream = new FileOutputStream(ddFile);
                byte[] buffer = new byte[1024];
                int read;
                InputStream urlStream = packageUrl.openStream();
                while ((read = urlStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                urlStream.close();
                outputStream.close();
                return true;
            } catch(Exception ee) {
                throw new DeploymentException(
                        "Error during unpacking package.xml from " + packageUrl.toExternalForm(), ee);
            }
        }
    }

    /**
     * Reads the package descriptor with resolving on, records dependency paths on both sides,
     * writes the config file when it is missing, refreshes the configurator and adds the package's
     * entries to the runtime repositories. The Package must already be in packageIDs, so
     * registerPackage has to run first.
     */
    private Package loadPackage(Package newPckg, File configFile, boolean disabled) throws DeploymentException, IOException, Exception {
        if (newPckg == null) {
            throw new DeploymentException("newPckg parameter is null");
        }
        QName packageQname = new QName(newPckg.targetNamespace, newPckg.name);
        String context = newPckg.context;

        Context cxt = (Context) contexts.get(context);
        if (cxt == null) {
            throw new DeploymentException("Context " + context + " doesn't exist");
        }

        // Get builder for context
        Builder builder = cxt.ddBuilder;
        if (builder == null) {
            throw new DeploymentException("Builder for context " + context + " doesn't exist");
        }

        // read deployment descriptor using builder (with initialized path to repository)
        builder.setResolvingMode(Builder.RESOLVING_ON);
        DeploymentDescriptor dd = builder.read(packageQname);
        if (dd == null) {
            throw new DeploymentException("DD is null");
        }
        boolean isDefaultClientDD = false;
        // The default client package is recognised by literal name, namespace and version; its
        // descriptor then replaces defaultClientDD and its load is not logged.
        if (useClasspath &&
            "DefaultClientPackage".equals(dd.getName()) &&
            "http://ixretia.com/wasp/app/defaultclientpackage".equals(dd.getTargetNamespace()) &&
            "1.0".equals(dd.getVersion().getVersionString())) {

            defaultClientDD = dd;
            isDefaultClientDD = true;
        }

        // create dependencies
        PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(newPckg);
        
        if (pckgInfoEx == null) {
            throw new DeploymentException("Can't resolve: package IDs doesn't contain package " + newPckg);
        }

        String appPath = "file:/" + appDir.getAbsolutePath().replace(File.separatorChar, '/');
        String location = dd.getLocation();
        // The package path is cut from the descriptor location between the application prefix plus
        // one character and the character before "WASP-INF/package.xml", then lower-cased: appPath
        // + "/Sales/Shop/WASP-INF/package.xml" gives "sales/shop", the same form as the packages
        // keys.
        String path = location.substring(appPath.length() + 1, location.indexOf("WASP-INF/package.xml") - 1).toLowerCase();

        for (Iterator iterator = dd.getDependencies().iterator(); iterator.hasNext();) {
            Dependency dependency = (Dependency) iterator.next();
            if (dependency != null) {
                DeploymentDescriptor refdd = dependency.getReferredDeploymentDescriptor();
                if (refdd != null) {
                    String refLocation = refdd.getLocation();
                    String refPath = refLocation.substring(appPath.length() + 1, refLocation.indexOf("WASP-INF/package.xml") - 1).toLowerCase();
                    // Dependencies are linked only when the referred package is registered under
                    // the derived path; the dependency gains this path as a dependent and this
                    // package gains the dependency's path.
                    PackageInfoEx refPckgInfoEx = (PackageInfoEx) packages.get(refPath);
                    if (refPckgInfoEx != null && pckgInfoEx != null) {
                        refPckgInfoEx.dependents.add(path); // add dependents
                        pckgInfoEx.dependencies.add(refPath); // add dependencies
                    }
                }
            }
        }

        if (!isDefaultClientDD) {
            Version pckgVersion = dd.getVersion();
            if (pckgVersion == null) pckgVersion = new VersionImpl("0");
            log.info("Loading package [" + newPckg.context + "][" + dd.getTargetNamespace() + "][" +
                    dd.getName() + "][" + pckgVersion.getVersionString() + "]");
        }

          
        // A missing config is generated from the descriptor. Refresh and notification then run
        // whenever the config was missing or classpath mode is on, so outside classpath mode a
        // package whose config already exists is not pushed to the repositories here.
        if (!configFile.exists() || useClasspath) {
            // create config file
            if (!configFile.exists()) {
                FileOutputStream output = new FileOutputStream(configFile);
                try {
                    //fill parameters for converting
                    inializeClassLoader(pckgInfoEx);
                    DescriptorConverter.ddToConfig(dd, output, newPckg.context, classLoader, disabled);
                } catch (Exception e) {
                    log.error("Can't convert DD to config " + dd.getLocation());
                    if (output != null)
                        output.close();
                    configFile.delete();
                    throw e;
                } finally {
                    if (classLoader != null)
                        ((WaspClassLoader) classLoader).releaseAllResources();
                    classLoader = null;
                    if (output != null)
                        output.close();
                }
            }
            // update configurator and send checked config to repositories
            configurator.update();
            // The config entry is found by the id encoded from context, namespace and name, the
            // same id used when uninstalling.
            String pckgID = DescriptorConverter.encodeName(newPckg.context, newPckg.targetNamespace, newPckg.name);
            Configurable configurable = configurator.getConfigurable("config", pckgID);

            if (configurable != null) {
                notifyRepositories(configurable, true);
            }
        }
        return newPckg;
    }

    /**
     * Loads packages in the graph's sorted order. Entries with no registered info are skipped, and
     * a package that fails to load is uninstalled with force and without deleting, which leaves
     * its files renamed to the ignore names.
     */
    private void resolveDependencies() {
        // load packages in right order
        Package packages[] = (Package[]) qNameDAG.getSortedObjects().toArray(new Package[0]);
        if (packages != null) {
            for (int i=0; i < packages.length; i++) {
                Package pckg = packages[i];
                if (pckg !=null){
                    PackageInfoEx pckgInfEx = (PackageInfoEx) packageIDs.get(pckg);
                    if (pckgInfEx != null) {
                        try {
                            File configFile = new File(pckgInfEx.directory,
                                    PackageHelper.WASP_CONFIG_FILE_PATH);
                            loadPackage(pckg, configFile, false);
                        } catch (Exception e) {
                            log.error("Can't load DD [" + pckg.context + "][" +
                                    pckg.targetNamespace + "][" + pckg.name + "]", e);
                            try {
                                // unistall if package isn't loaded
                                uninstallPackage(pckg, true, false);
                            } catch (Exception ee) {
                                log.error("Error when unistalling wrong DD [" +
                                        pckg.context + "][" + pckg.targetNamespace +
                                        "][" + pckg.name + "]", ee);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the uploaded stream into a temporary jar whose name starts with "wasp_install_", then
     * installs it with loading and renaming on. The rename moves the temporary jar beside the new
     * package directory, so the delete in finally removes it only when that rename did not happen.
     */
    public synchronized Package installPackage(String context, String classLoader, boolean disabled, InputStream fromStream) throws PackageException, IOException {
        // copy fromStream to temp file
        File jar = File.createTempFile("wasp_install_", ".jar");
        jar.deleteOnExit();
        FileOutputStream toStream = new FileOutputStream(jar);
        byte[] buffer = new byte[1000];
        int read;
        // Copies until read returns -1; the 1000-byte buffer size only sets the chunk size.
        while ((read = fromStream.read(buffer)) > 0)
            toStream.write(buffer, 0, read);
        toStream.close();
        Package newPckg = null;
        try {
            newPckg = installPackage(context, disabled, jar, true, true);
        } finally {
            jar.delete();
        }
        return newPckg;
    }

    /**
     * Copies one classpath package into a fresh directory under appDir named from its descriptor
     * name and version, then registers it in the root context without the clash check. Files are
     * copied as in updateClientResources but with no timestamp test, and any copy failure falls
     * back to writing only the descriptor.
     */
    private Package installClientPackage(URL packageUrl) throws DeploymentException, IOException {
        if (packageUrl == null)
            throw new DeploymentException("Cannot read from url, packageUrl parameter is null.");
        String context = "";
        Context cxt = (Context) contexts.get(context);
        if (cxt == null) {
            throw new DeploymentException("Context " + context + " doesn't exist");
        }
        // Get builder for context
        Builder builder = cxt.ddBuilder;
        if (builder == null) {
            throw new DeploymentException("Builder for context " + context + " doesn't exist");
        }

        builder.setResolvingMode(Builder.RESOLVING_OFF);
        // Read without resolving and then removed from the builder, as in
        // registerClassPathPackage, so the builder does not cache the classpath URL.
        DeploymentDescriptor dd = builder.read(packageUrl.toExternalForm(), packageUrl.openStream());
        ((BuilderImpl) builder).remove(packageUrl.toExternalForm());

        Version pckgVersion = dd.getVersion();
        if (pckgVersion == null) pckgVersion = new VersionImpl("0");
        // The directory name starts from the descriptor name followed by the version, such as
        // "Shop" and "2.1" giving "Shop2.1", passed through PackageHelper.newName.
        String pckgName = PackageHelper.newName(appDir.getAbsolutePath(), dd.getName() + pckgVersion.getVersionString());
        File pckgDir = new File(appDir, pckgName);
        // Canonical paths are compared, so a name that resolves outside appDir, for example one
        // containing "..", is refused before anything is copied.
        if (!isInsideDirectory(pckgDir, appDir))
            throw new DeploymentException("Package directory " + pckgName + " is not inside application directory " + appDir);
        try {
            String[] excludeSuffix = {new String(".class")};
            if ("file".equals(packageUrl.getProtocol())) {
                File file = new File(packageUrl.getFile());
                PackageHelper.copyDir(file.getParentFile().getParentFile(), pckgDir, false, excludeSuffix);
            } else {
                URLConnection urlConnection = packageUrl.openConnection();
                InputStream inputStream = null;
                if (urlConnection instanceof JarURLConnection) {
                    JarURLConnection jarURLConnection =
                            (JarURLConnection) urlConnection;
                    inputStream = jarURLConnection.getJarFileURL().openStream();
                } else {
                    URL url = new URL("jar", packageUrl.getHost(),
                        new File(packageUrl.getFile()).toURL().toExternalForm());
                    urlConnection = url.openConnection();
                    if (urlConnection instanceof JarURLConnection) {
                        JarURLConnection jarURLConnection =
                                (JarURLConnection) urlConnection;
                        inputStream = jarURLConnection.getJarFileURL().openStream();
                    }
                }
                if (inputStream == null) {
                    File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
                    FileOutputStream outputStream = new FileOutputStream(ddFile);
                    byte[] buffer = new byte[1024];
                    int read;
                    InputStream urlStream = packageUrl.openStream();
                    while ((read = urlStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    urlStream.close();
                    outputStream.close();
                } else {
                    JarInputStream fromStream = new JarInputStream(inputStream);
                    PackageHelper.unpack(fromStream, pckgDir, false, excludeSuffix);
                    fromStream.close();
                }
            }
        } catch(Exception e) {
            try {
                File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
                FileOutputStream outputStream = new FileOutputStream(ddFile);
                byte[] buffer = new byte[1024];
                int read;
                InputStream urlStream = packageUrl.openStream();
                while ((read = urlStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                urlStream.close();
                outputStream.close();
            } catch(Exception ee) {
                throw new DeploymentException(
                        "Error during unpacking package.xml from " + packageUrl.toExternalForm() + getMessageStackTrace(ee));
            }
        }
        File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
        File configFile = new File(pckgDir, PackageHelper.WASP_CONFIG_FILE_PATH);
        // Any config copied from the source is deleted so loadPackage generates a fresh one from
        // the descriptor.
        if (configFile.exists()) configFile.delete();

        return registerPackage(context, pckgName.toLowerCase(), pckgDir, ddFile, configFile, false);
    }

    /**
     * Throws when a package with the same namespace and name is registered in this context, in a
     * context below it, or in any ancestor up to the root; a root install clashes with the package
     * in any context. For "sales/eu" the first loop checks every context whose path plus '/'
     * starts with "sales/eu/", so "sales/eu/de" but not "sales/eur", and the second loop checks
     * "sales/eu", "sales" and "".
     */
    private void canInstall(String context, String targetNamespace, String name) throws DeploymentException {
        String tmpContext = context.replace(File.separatorChar, '/') + "/";
        for (Iterator contexts = this.contexts.keySet().iterator(); contexts.hasNext(); ) {
            String c = (String) contexts.next();
            if (tmpContext.equals("/")) {
                Package newPckg = new Package(c, targetNamespace, name);
                if (packageIDs.containsKey(newPckg))
                    throw new DeploymentException("Package [" + targetNamespace + "][" + name + "] is already installed in [" + c + "] context");
            } else {
                String tmpc = c + "/";
                if (tmpc.startsWith(tmpContext)) {
                    Package newPckg = new Package(c, targetNamespace, name);
                    if (packageIDs.containsKey(newPckg))
                        throw new DeploymentException("Package [" + targetNamespace + "][" + name + "] is already installed in [" + c + "] context");
                }
            }
        }

        // Each pass cuts the path at its last '/': "sales/eu/" becomes "sales/eu", then "sales",
        // then "", and the loop stops once the string is empty.
        while (tmpContext.length() > 0) {
            int index = tmpContext.lastIndexOf("/");
            if (index != -1) tmpContext = tmpContext.substring(0, index);
            else tmpContext = "";
            Package newPckg = new Package(tmpContext, targetNamespace, name);
            if (packageIDs.containsKey(newPckg))
                throw new DeploymentException("Package [" + targetNamespace + "][" + name + "] is already installed in [" + tmpContext + "] context");
        }
    }

    /**
     * Validates and normalises the context, creates it and any parent contexts, reads the
     * descriptor straight from the jar, checks for clashes, unpacks into a package directory,
     * registers the package and, when load is true, loads it. A failure before registration
     * deletes the directory; a failure after it uninstalls the package with files removed.
     */
    private Package installPackage(String context, boolean disabled, File jar, boolean load, boolean rename) throws PackageException {
        Package newPckg = null;
        Context cxt = null;
        // read deployment descriptors
        DeploymentDescriptor dd = null;
        // check if this package installed in same context or upper
        try {
            log.info("Installing package " + jar);

            // check context
            if (context == null)
                throw new DeploymentException("Please, specify a context where to deploy");
            // A context containing any listed sequence is refused, for example "sales/../eu" or
            // "c:temp".
            String[] notSupportChar = {"..", ":", "*", "?", "\"", "<", ">", "|", "~"};
            for (int i = 0; i < notSupportChar.length; i++) {
                if (context.indexOf(notSupportChar[i]) != -1) {
                    throw new DeploymentException("Context can't contain any of the following characters .. : * ? \" < > | ~");
                }
            }
            // Separators are turned into '/' and the whole path lower-cased, so "Sales\EU" on
            // Windows becomes "sales/eu"; a leading or trailing '/' is then refused.
            context = context.replace(File.separatorChar, '/').toLowerCase();
            if (context.startsWith("/") || context.endsWith("/"))
                throw new DeploymentException("Context can't start or end with /");

            // Get context
            cxt = createContextWithParentContext(context);

            // Get builder for context
            Builder builder = cxt.ddBuilder;
            if (builder == null)
                throw new DeploymentException("Builder for context " + context + " doesn't exist");
            

            // read deployment descriptor using builder (with initialized path to repository)
            builder.setResolvingMode(Builder.RESOLVING_OFF);
            dd = builder.read("jar:" + jar.toURL() + "!/" + "WASP-INF/package.xml");
            ((BuilderImpl) cxt.ddBuilder).remove("jar:" + jar.toURL() + "!/" + "WASP-INF/package.xml");

            // create new package
            newPckg = new Package(context, dd.getTargetNamespace(), dd.getName());
            canInstall(context, dd.getTargetNamespace(), dd.getName());
        } catch (Exception e) {
            throw new PackageException(getMessageStackTrace(e));
        }

        // extract files from jar
        String pckgName = dd.getName();
        // The first directory choice is the descriptor name inside the context directory, not
        // lower-cased; a name that resolves outside that directory is refused.
        File pckgDir = new File(cxt.directory, pckgName);
        try {
            if (!isInsideDirectory(pckgDir, cxt.directory))
                throw new PackageException("Package directory " + pckgName + " is not inside context directory " + cxt.directory);
        } catch (IOException e) {
            throw new PackageException(getMessageStackTrace(e));
        }

        try {
            String jarPath = jar.getAbsolutePath();

            // The descriptor-named directory is kept only when the jar sits exactly at that
            // directory path plus ".jar" and the directory does not exist yet, as for a jar found
            // by the scan; otherwise PackageHelper.newName picks the name.
            if (!pckgDir.getAbsolutePath().equals(jarPath.substring(0, jarPath.length() - 4)) ||
                pckgDir.exists()) {

                pckgName = PackageHelper.newName(cxt.directory, dd.getName());
                pckgDir = new File(cxt.directory, pckgName);
                if (!isInsideDirectory(pckgDir, cxt.directory))
                    throw new PackageException("Package directory " + pckgName + " is not inside context directory " + cxt.directory);
            }

            JarInputStream fromStream = new JarInputStream(new FileInputStream(jar));
            
            // For a client package, class files are not unpacked; instead the whole jar is copied
            // into the lib directory as the package name plus ".jar", where inializeClassLoader
            // picks it up.
            if (dd.isClientPackage()) {
                // don't unpack class files
                String[] excludeSuffix = {new String(".class")};

                PackageHelper.unpack(fromStream, pckgDir, false, excludeSuffix);
                fromStream.close();

                File lib = new File(pckgDir, PackageHelper.WASP_LIB_FILE_PATH);
                if (!lib.exists()) lib.mkdirs();
                if (!lib.isDirectory())
                    throw new FileNotFoundException(lib + " isn't directory or can't be created");

                FileInputStream inputStream = new FileInputStream(jar);

                FileOutputStream outputStream =
                    new FileOutputStream(new File(lib, pckgName + ".jar"));
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                inputStream.close();
            }
            else {
                PackageHelper.unpack(fromStream, pckgDir);
                fromStream.close();
            }


            File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
            File configFile = new File(pckgDir, PackageHelper.WASP_CONFIG_FILE_PATH);

            // remove config file
            if (configFile.exists()) configFile.delete();

            // Move jar next to the package directory
            if (rename)
                jar.renameTo(new File(pckgDir.getAbsolutePath() + ".jar"));


            // Reset so that if registration throws, the catch block deletes the directory instead
            // of trying to uninstall a package that was never registered.
            newPckg = null;
            // register pckg
            newPckg = registerPackage(context, pckgName.toLowerCase(), pckgDir, ddFile, configFile, false);
            if (load) {
                newPckg = loadPackage(newPckg, configFile, disabled);
            }
            return newPckg;
        } catch (Exception e) {
            if (newPckg != null) {
                try {
                    // Uninstalled with force and with deletion, so the directory and the jar
                    // beside it are removed even if other packages depend on it.
                    uninstallPackage(newPckg, true, true);
                } catch (PackageException ee) {
                    throw new PackageException("Can't install package: " + e.getMessage() + " " +
                            "this wrong package can't be uninstalled: " + getMessageStackTrace(ee));
                }
            } else {
                PackageHelper.deleteDir(pckgDir);
            }
            throw new PackageException(getMessageStackTrace(e));
        }
    }

    /**
     * Installs from a jar and loads it, with renaming off, so the given jar stays where it is.
     */
    public synchronized Package installPackage(String context, String classLoader, boolean disabled, File jar) throws PackageException, IOException {
        return installPackage(context, disabled, jar, true, false);
    }

    /**
     * Looks up each runtime repository in the global context and skips any that is not present,
     * then walks the configurator's top entries of each kind and adds or removes those whose
     * reference location equals the given config's. Class space entries are added before all other
     * kinds on install and removed after them on uninstall. A failure on one entry is logged and
     * the rest continue.
     */
    private void notifyRepositories(Configurable config, boolean install) {
        WaspSerializationHelper.clearProperties();
        String referenceLocation = config.getReferenceLocation();


        // Get repositories

        ModuleRepository moduleRepository = null;
        TransportRepository transportRepository = null;
        InterceptorRepository interceptorRepository = null;
        HeaderProcessorRepository headerProcessorRepository = null;
        EncodingRepository encodingRepository = null;
        SerializationRepository serializationRepository = null;
        PortTypeMappingRegistry portTypeMappingRegistry = null;
        Dispatcher dispatcher = null;
        try {
            moduleRepository = (ModuleRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.ModuleRepository");
        } catch (InstanceNotFoundException e) {
            moduleRepository = null;
        }

        try {
            transportRepository = (TransportRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.transport.TransportRepository");
        } catch (InstanceNotFoundException e) {
            transportRepository = null;
        }

        try {
            interceptorRepository = (InterceptorRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.InterceptorRepository");
        } catch (InstanceNotFoundException e) {
            interceptorRepository = null;
        }

        try {
            headerProcessorRepository = (HeaderProcessorRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.xmlrpc.header.HeaderProcessorRepository");
        } catch (InstanceNotFoundException e) {
            headerProcessorRepository = null;
        }

        try {
            encodingRepository = (EncodingRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.xmlrpc.encoding.EncodingRepository");
        } catch (InstanceNotFoundException e) {
            encodingRepository = null;
        }

        try {
            serializationRepository = (SerializationRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        } catch (InstanceNotFoundException e) {
            serializationRepository = null;
        }

        try {
            portTypeMappingRegistry = (PortTypeMappingRegistry) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.PortTypeMappingRegistry");
        } catch (InstanceNotFoundException e) {
            portTypeMappingRegistry = null;
        }

        try {
            dispatcher = (Dispatcher) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.server.Dispatcher");
        } catch (InstanceNotFoundException e) {
            dispatcher = null;
        }


        Configurable[] entries;
        // ClassSpace must be added first !
        // add for INSERT only
        if (install) {
            entries = configurator.getTopEntries("classSpace");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) &&
                        entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            ClassSpaceHelper.addClassSpace(entries[i]);
                        } catch (Exception e) {
                            log.error("Error during updating ClassSpaces", e);
                        }
                    }
                }
            }
        }


        // Module repository
        if (moduleRepository != null) {
            entries = configurator.getTopEntries("module");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                moduleRepository.addModule(entries[i]);
                            } else {
                                moduleRepository.removeModule(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating ModuleRepository", e);
                        }
                    }
                }
            }
        }

        // transport repositary
        if (transportRepository != null) {
            entries = configurator.getTopEntries("transport");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                transportRepository.addTransport(entries[i]);
                            } else {
                                transportRepository.removeTransport(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating TransportRepository", e);
                        }
                    }
                }
            }
        }

        // Interceptor repository
        if (interceptorRepository != null) {
            entries = configurator.getTopEntries("interceptor");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                interceptorRepository.addInterceptor(entries[i]);
                            } else {
                                interceptorRepository.removeInterceptor(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating InterceptorRepository", e);
                        }
                    }
                }
            }
        }

        // Interceptor Chain
        // Interceptor repository
        if (interceptorRepository != null) {
            // Interceptor chains go to the same interceptor repository as interceptors, through
            // addChain and removeChain.
            entries = configurator.getTopEntries("InterceptorChain");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                interceptorRepository.addChain(entries[i]);
                            } else {
                                interceptorRepository.removeChain(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating InterceptorRepository", e);
                        }
                    }
                }
            }
        }


        // HeaderInstance headerprocessor repository
        if (headerProcessorRepository != null) {
            entries = configurator.getTopEntries("HeaderInstance");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                headerProcessorRepository.addHeaderProcessor(entries[i]);
                            } else {
                                headerProcessorRepository.removeHeaderProcessor(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating HeaderProcessorRepository", e);
                        }
                    }
                }
            }
        }
        // Headers headerprocessor repository
        if (headerProcessorRepository != null) {
            entries = configurator.getTopEntries("Headers");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                headerProcessorRepository.addHeaderProcessorDeclaration(entries[i]);
                            } else {
                                headerProcessorRepository.removeHeaderProcessorDeclaration(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating HeaderProcessorRepository", e);
                        }
                    }
                }
            }
        }

        // encoding repository
        if (encodingRepository != null) {
            entries = configurator.getTopEntries("encoding");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                encodingRepository.addEncoding(entries[i]);
                            } else {
                                encodingRepository.removeEncoding(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating EncodingRepository", e);
                        }
                    }
                }
            }
        }

        // serialization repository
        if (serializationRepository != null) {
            entries = configurator.getTopEntries("serialization");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                serializationRepository.addSerialization(entries[i]);
                            } else {
                                serializationRepository.removeSerialization(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating SerializationRepository", e);
                        }
                    }
                }
            }
        }

        // fault serialization repository
        if (serializationRepository != null) {
            entries = configurator.getTopEntries("faultSerialization");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                serializationRepository.addFaultSerialization(entries[i]);
                            } else {
                                serializationRepository.removeFaultSerialization(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating SerializationRepository", e);
                        }
                    }
                }
            }
        }

        // port type mapping registry repository
        if (portTypeMappingRegistry != null) {
            entries = configurator.getTopEntries("portTypeMappingRegistryConfig");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                portTypeMappingRegistry.addPortTypeMappingRegistryConfig(entries[i]);
                            } else {
                                portTypeMappingRegistry.removePortTypeMappingRegistryConfig(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating PortTypeMappingRegistry", e);
                        }
                    }
                }
            }
        }

        // ServiceInstance Dispather
        if (dispatcher != null) {
            entries = configurator.getTopEntries("ServiceInstance");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                dispatcher.addServiceInstance(entries[i]);
                            } else {
                                dispatcher.removeServiceInstance(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating Dispatcher", e);
                        }
                    }
                }
            }
        }

        // ServiceBinding dispather
        if (dispatcher != null) {
            entries = configurator.getTopEntries("ServiceBinding");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                dispatcher.addServiceBinding(entries[i]);
                            } else {
                                dispatcher.removeServiceBinding(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating Dispatcher", e);
                        }
                    }
                }
            }
        }

        // GetServiceBinding Dispatcher
        if (dispatcher != null) {
            // GetServiceBinding entries use the same add and remove calls on the dispatcher as
            // ServiceBinding entries.
            entries = configurator.getTopEntries("GetServiceBinding");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            if (install) {
                                dispatcher.addServiceBinding(entries[i]);
                            } else {
                                dispatcher.removeServiceBinding(entries[i].getName());
                            }
                        } catch (Exception e) {
                            log.error("Error during updating Dispatcher", e);
                        }
                    }
                }
            }
        }

        // ClassSpace must be removed at the end !
        // ClassSpace
        // not for INSERT
        if (!install) {
            entries = configurator.getTopEntries("classSpace");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            ClassSpaceHelper.removeClassSpace(entries[i].getName());
                        } catch (Exception e) {
                            log.error("Error during updating ClassSpaces", e);
                        }
                    }
                }
            }
        }

    }

    /**
     * Uninstalls and deletes the package directory and its jar; force skips the check for packages
     * that still depend on it.
     */
    public synchronized void uninstallPackage(Package pckg, boolean force) throws PackageException {
        uninstallPackage(pckg, force, true);
    }

    /**
     * Checks the input, unlinks dependencies, withdraws the package's config from the
     * repositories, removes it from its Context list, its builder and both maps, then either
     * deletes its files or renames the descriptor and config to the ignore names, and finally
     * refreshes the configurator. Only DeploymentException and RuntimeWrappedException are turned
     * into PackageException.
     */
    private void uninstallPackage(Package pckg, boolean force, boolean delete) throws PackageException {
        try {
            if (pckg == null) throw new DeploymentException("Please, specify a package to undeploy");
            if (pckg.context == null) throw new DeploymentException("Please, specify a package context");
            if (pckg.targetNamespace == null) throw new DeploymentException("Please, specify a package targetNamespace");
            if (pckg.name == null) throw new DeploymentException("Please, specify a package name");
            log.info("Uninstalling package [" + pckg.context + "][" + pckg.targetNamespace + "][" + pckg.name + "]");
            String lowerContext = pckg.context.toLowerCase();
            // Get package
            PackageInfoEx infoEx = (PackageInfoEx) packageIDs.get(pckg);
            if (infoEx == null)
                throw new DeploymentException("Package [" + lowerContext + "][" + pckg.targetNamespace + "][" + pckg.name + "] isn't installed");
            // Removing dependencies
            updateDependencies(pckg, force);

            String pckgID = DescriptorConverter.encodeName(lowerContext, pckg.targetNamespace, pckg.name);
            Configurable configurable = configurator.getConfigurable("config", pckgID);
            if (configurable != null)
                notifyRepositories(configurable, false);

            Context cxt = (Context) contexts.get(lowerContext);
            for (int i = 0; i < cxt.packages.size(); i++)
                if (((PackageInfoEx) cxt.packages.get(i)).pckg.equals(pckg)) {
                    cxt.packages.remove(i);
                    break;
                }

            // Remove DD from builder
            PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(pckg);
            if (pckgInfoEx != null) {
                try {
                    File ddFile = new File(pckgInfoEx.directory, PackageHelper.DD_FILE_PATH);
                    ((BuilderImpl) cxt.ddBuilder).remove(ddFile.toURL().toExternalForm());
                } catch (MalformedURLException e) {
                    log.error("Internal error: can't remove package from builder " + pckg);
                }
            }
            // Remove package
            if (packages.remove(("".equals(lowerContext)) ? infoEx.dirName.toLowerCase() : (lowerContext + '/' + infoEx.dirName.toLowerCase())) == null)
                log.error("Internal error: packages doesn't contain package " + lowerContext + '/' + infoEx.dirName);
            if (packageIDs.remove(pckg) == null) log.error("Internal error: package IDs doesn't contain package " + pckg);

            // Deletion removes the directory and the jar beside it; otherwise the files stay but
            // under the ignore names.
            if (delete) {
                PackageHelper.deleteDir(infoEx.directory);
                new File(infoEx.directory.getAbsolutePath() + ".jar").delete();
            }
            else {
                File ddFile = new File(infoEx.directory, PackageHelper.DD_FILE_PATH);
                ddFile.renameTo(new File(infoEx.directory, PackageHelper.DD_IGNORE_FILE_PATH));
                File configFile = new File(infoEx.directory, PackageHelper.WASP_CONFIG_FILE_PATH);
                configFile.renameTo(new File(infoEx.directory, PackageHelper.WASP_IGNORE_CONFIG_FILE_PATH));
            }

            // Update Configurator, to actualize info in all repositories
            configurator.update();
        } catch (DeploymentException e) {
            throw new PackageException(getMessageStackTrace(e));
        } catch (RuntimeWrappedException e) {
            throw new PackageException("Can't update configurator" + getMessageStackTrace(e));
        }
    }

    /**
     * Includes the root context as "".
     */
    public synchronized String[] getContexts() {
        return (String[]) contexts.keySet().toArray(new String[0]);
    }

    /**
     * Returns every registered package in the map's iteration order, which is not sorted.
     */
    public synchronized PackageInfo[] getAllPackages() {
        return (PackageInfo[]) packages.values().toArray(new PackageInfo[0]);
    }

    /**
     * The context is lower-cased before lookup; an unknown context gives null, not an empty array.
     */
    public synchronized PackageInfo[] getPackages(String context) {
        Context cxt = (Context) contexts.get(context.toLowerCase());
        if (cxt == null) return null;
        return (PackageInfo[]) cxt.packages.toArray(new PackageInfo[0]);
    }

    public synchronized PackageInfo getPackage(Package pckg) {
        return (PackageInfoEx) packageIDs.get(pckg);
    }

    /**
     * Returns the nearest match, searching the given context first and then each ancestor up to
     * the root: for "sales/eu" it tries "sales/eu", "sales" and "". Only separators are converted;
     * the context's case is kept.
     */
    public synchronized PackageInfo findPackage(String targetNamespace, String name, String context) {
        String tmpContext = context.replace(File.separatorChar, '/') + "/";

        while (tmpContext.length() > 0) {
            int index = tmpContext.lastIndexOf("/");
            if (index != -1) tmpContext = tmpContext.substring(0, index);
            else tmpContext = "";
            Package pckg = new Package(tmpContext, targetNamespace, name);
            PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(pckg);
            if (pckgInfoEx != null) return pckgInfoEx;
        }
        return null;
    }

    /**
     * Returns null for an unregistered package; otherwise a new stream over the descriptor file,
     * which the caller must close.
     */
    public synchronized InputStream getPackageDDAsStream(Package pckg) throws IOException {
        // Get package
        PackageInfoEx infoEx = (PackageInfoEx) packageIDs.get(pckg);
        if (infoEx == null) return null;
        return new FileInputStream(new File(infoEx.directory, PackageHelper.DD_FILE_PATH));
    }

    /**
     * Reads through the context's builder by qualified name, using whatever resolving mode the
     * builder was last set to.
     */
    public synchronized DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException {
        try {
            if (pckg == null) return null;
            QName packageQname = new QName(pckg.targetNamespace, pckg.name);
            String context = pckg.context;

            Context cxt = (Context) contexts.get(context);
            if (cxt == null) {
                throw new PackageException("Context " + context + " doesn't exist");
            }

            // Get builder for context
            Builder builder = cxt.ddBuilder;
            if (builder == null) {
                throw new PackageException("Builder for context " + context + " doesn't exist");
            }

            // read deployment descriptor using builder (with initialized path to repository)
            return builder.read(packageQname);
        } catch (DeploymentException e) {
            throw new PackageException("Can't get package" + getMessageStackTrace(e));
        }
    }

    public synchronized InputStream getPackageAsStream(Package pckg) throws IOException {
        File jar = getPackageAsFile(pckg);
        if (jar == null) return null;
        return new FileInputStream(jar);
    }

    /**
     * Returns the jar beside the package directory, creating it from the directory without
     * WASP-INF/wasp.xml and debug.txt when it does not exist. An existing jar is returned
     * unchanged even if the directory changed after it was written.
     */
    public synchronized File getPackageAsFile(Package pckg) throws IOException {
        // Get package
        PackageInfoEx infoEx = (PackageInfoEx) packageIDs.get(pckg);
        if (infoEx == null) return null;

        // Create JAR file if absent
        File jar = new File(infoEx.directory.getAbsolutePath() + ".jar");
        if (!jar.exists()) {
            JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(jar));
            PackageHelper.pack(infoEx.directory, jarStream, new String[]{"WASP-INF/wasp.xml", "debug.txt"});
            jarStream.close();
        }
        return jar;
    }

    /**
     * Each builder gets its parent for lookups and a DDLoader built on the shared packageIDs map
     * and this context's name.
     */
    private BuilderImpl createBuilder(String context, Builder parent) throws DeploymentException {
        BuilderImpl ddBuilder = (BuilderImpl) Builder.createBuilder();
        ddBuilder.setParrentBuilder(parent);
        ddBuilder.registerLoader(new DDLoader(packageIDs, context));
        return ddBuilder;
    }

    /**
     * Without force, throws if any recorded dependent path is still in packages. It then removes
     * this package's path from the dependents of each package it depends on and clears its own
     * dependency list. For context "Sales/EU" and directory name "shop", the removed path is
     * "sales/eu/shop".
     */
    private void updateDependencies(Package pckg, boolean force) throws DeploymentException {
        PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(pckg);
        if (!force && pckgInfoEx != null) {
            for (Iterator dependants = pckgInfoEx.dependents.iterator(); dependants.hasNext();) {
                String path = (String) dependants.next();
                PackageInfoEx tmpPckg = (PackageInfoEx) packages.get(path);
                if (tmpPckg != null) {
                    throw new DeploymentException("Package " + tmpPckg.pckg + " depends on unistalled package.(Undeploy this package first)");
                }
            }
        }
        String pckgPath = ("".equals(pckg.context) ? "" : pckg.context.replace(File.separatorChar, '/').toLowerCase() + "/") + pckgInfoEx.dirName;

        // Remove dependencies
        if (pckgInfoEx != null) {
            for (Iterator iterator = pckgInfoEx.dependencies.iterator(); iterator.hasNext();) {
                String path = (String) iterator.next(); // Path to dependatnt package
                PackageInfoEx tmpPckgInfoEx = (PackageInfoEx) packages.get(path);
                if (tmpPckgInfoEx != null) {
                    tmpPckgInfoEx.dependents.remove(pckgPath);
                } else {
                    log.warn("Undeployed package " + pckg + " has unconsistent dependencies (" + path + " doesn't exist)");
                }
            }
            pckgInfoEx.dependencies.clear();
        }
    }

    /**
     * Returns the existing context or creates it after its parents, recursively from the root
     * down: "sales/eu" first ensures "sales", which ensures "". A path equal to a registered
     * package path is refused, so a package directory cannot become a context.
     */
    private Context createContextWithParentContext(String context) throws DeploymentException, IOException {
        Context cxt = (Context) contexts.get(context);
        if (cxt == null) {
            if (packages.containsKey(context)) {
                Package pckg = ((PackageInfoEx) packages.get(context)).pckg;
                throw new DeploymentException("Context path can't begin with some existing package path " + pckg.context + "/" + pckg.name);
            }
            // create parent context
            String tmpContext = context;

            // The parent is the part before the last '/'; a single-segment path has the root as
            // parent, which is created here if it does not exist yet.
            int index = context.lastIndexOf("/");
            if (index != -1) tmpContext = tmpContext.substring(0, index);
            else {
                tmpContext = "";
                if (!contexts.containsKey(tmpContext)) {
                    try {
                        contexts.put(tmpContext, new Context(new ArrayList(), appDir, createBuilder(tmpContext, null)));
                    } catch (DeploymentException e) {
                        throw new DeploymentException("Can't create builder for appliaction directory " + appDir, e);
                    }
                }
            }
            Context subCxt = createContextWithParentContext(tmpContext);

            // Create context folder
            File cxtDir = PackageHelper.createFileWithDirectories(context.replace('/', File.separatorChar) + File.separator, appDir);
            // Create context
            cxt = new Context(new ArrayList(), cxtDir, createBuilder(context, subCxt.ddBuilder));
            contexts.put(context, cxt);
            return cxt;
        } else return cxt;
    }

    /**
     * Builds the class path from the .jar and .zip files in the package's lib directory plus its
     * classes directory. The parent is the default service class space unless one dependency is a
     * library package, whose class space, looked up by its directory URL without the trailing '/',
     * is used instead. A second library dependency throws.
     */
    private void inializeClassLoader(PackageInfoEx pckg) throws DeploymentException {
        ArrayList arrayList = new ArrayList();
        File lib = new File(pckg.directory, PackageHelper.WASP_LIB_FILE_PATH);
        if (lib.exists()) {
            File[] files = lib.listFiles();
            if (files != null)
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.exists() && (file.getAbsolutePath().endsWith(".jar") || file.getAbsolutePath().endsWith(".zip"))) {
                        try {
                            arrayList.add(file.toURL());
                        } catch (MalformedURLException e) {
                            throw new DeploymentException("Can't get URL from file " + file.getAbsolutePath(), e);
                        }
                    }
                }
        }


        File classes = new File(pckg.directory, PackageHelper.WASP_CLASSES_FILE_PATH);
        if (classes.exists())
            try {
                arrayList.add(classes.toURL());
            } catch (MalformedURLException e) {
                throw new DeploymentException("Can't get URL from directory " + classes.getAbsolutePath(), e);
            }
        int count = 0;
        ClassLoader parentClassLoader = ClassSpaceHelper.getServiceDefaultParentClassSpace().getClassLoader();
        for (Iterator iterator = pckg.dependencies.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next(); // Path to dependatnt package
            PackageInfoEx depenedency = (PackageInfoEx) packages.get(key);
            // Every dependency path must be in packages here, since its info is read without a
            // null check.
            if (depenedency.isLibrary) {
                if (++count > 1) {
                    throw new DeploymentException("Package can't depend on two or more library packages " + pckg);
                }
                try {
                    String referenceLocation = depenedency.directory.toURL().toExternalForm();
                    if (referenceLocation.endsWith("/")) {
                        referenceLocation = referenceLocation.substring(0, referenceLocation.length() - 1);
                    }
                    parentClassLoader = ClassSpaceHelper.getClassSpace(null, referenceLocation).getClassLoader();
                } catch (MalformedURLException e) {
                    throw new DeploymentException("Can't get parent classSpace for package " + pckg, e);
                }
            }
        }

        classLoader = new WaspClassLoader((URL[]) arrayList.toArray(new URL[0]),
            parentClassLoader);
    }

    /**
     * Uses a fresh builder not tied to any context and adds the default processing; any failure is
     * only logged.
     */
    private void createDefaultClientDD() {
        try {
            Builder builder = Builder.createBuilder();
            defaultClientDD = builder.create(DEFAULT_CLIENT_PACKAGE_NAME,
                                             DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,
                                             DEFAULT_CLIENT_PACKAGE_VERSION);

            // Add default processing
            defaultClientDD.addProcessing(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);

        } catch (DeploymentException e) {
            log.error("Cannot create default client deployment descriptor", e);
        } catch (DuplicatedNameException e) {
            log.error("Cannot create default client deployment descriptor", e);
        }
    }

    /**
     * Writes defaultClientDD into appDir/DefaultClientPackage1.0, to the cache descriptor path
     * when registerPackage is true or to the normal path otherwise. It drops the file from the
     * root builder, deletes any config so loadPackage regenerates it, and registers the package
     * when asked. Failures are logged, not thrown.
     */
    private void serializeDefaultClientDD(boolean registerPackage) {
        String context = "";
        try {
            if (defaultClientDD != null) {
                String pckgName = defaultClientDD.getName() + defaultClientDD.getVersion().getVersionString();
                File pckgDir = new File(appDir, pckgName);
                if (!pckgDir.exists()) {
                    if (!pckgDir.mkdir()) {
                        throw new IOException("Directory " + pckgDir.getAbsolutePath() + " can't be created.");
                    }
                }

                File ddFile;
                if (registerPackage) {
                    ddFile = PackageHelper.createFileWithDirectories(
                        PackageHelper.DD_CACHE_FILE_PATH, pckgDir);
                }
                else {
                    ddFile = PackageHelper.createFileWithDirectories(
                        PackageHelper.DD_FILE_PATH, pckgDir);
                }

                FileOutputStream toStream = new FileOutputStream(ddFile);
                Writer writer = Writer.createWriter();
                writer.write(defaultClientDD, toStream);
                toStream.close();

                // Get context
                Context cxt = (Context) contexts.get(context);
                if (cxt == null)
                    throw new DeploymentException("Error when getting context for DD " + ddFile);

                // Get builder for context
                Builder builder = cxt.ddBuilder;
                if (builder == null)
                    throw new DeploymentException("Error when getting builder for DD " + ddFile);

                ((BuilderImpl) cxt.ddBuilder).remove(ddFile.toURL().toExternalForm());

                File configFile = new File(pckgDir, PackageHelper.WASP_CONFIG_FILE_PATH);
                if (configFile.exists()) {
                    configFile.delete();
                }

                if (registerPackage)
                    registerPackage(context, pckgName.toLowerCase(), pckgDir, ddFile, configFile, false);
            }
        } catch(IOException e){
            log.error("Cannot serialize defalut client package", e);
        } catch(DeploymentException e){
            log.error("Cannot serialize defalut client package", e);
        }
    }

    /**
     * Decides how the default client descriptor reaches the disk. With no cached copy it is
     * written to the cache path and registered; with a cached copy it is rewritten in place only
     * if the dependency names differ in either direction or a cached package was refreshed. Then
     * the default package and its dependency edges are added to the graph.
     */
    private void updateDefaultClientDD() {
        boolean cached = true;
        boolean hasToSerialized = false;

        // Check if cached dd exists
        if (cachedDefaultClientDD == null) {
            cached = false;
        } else {
            if (defaultClientDD != null) {
                //Check if dd dependencies match cached dd dependencies

                // For each dependency in new dd check if is in cached dd
                search_dependency:
                {
                    for(Iterator iterator = defaultClientDD.getDependencies().iterator(); iterator.hasNext();) {
                        Dependency dependency = (Dependency) iterator.next();
                        QName referredName = dependency.getReferredName();
                        // For each cached dependency
                        boolean contain = false;
                        for(Iterator cacheIterator = cachedDefaultClientDD.getDependencies().iterator(); cacheIterator.hasNext();) {
                            Dependency cacheDependency = (Dependency) cacheIterator.next();
                            QName cacheReferredName = cacheDependency.getReferredName();
                            if(referredName.equals(cacheReferredName)) {
                                contain = true;
                            }
                        }
                        if (!contain) {
                            //serialize dd for cached
                            hasToSerialized = true;
                            break search_dependency;
                        }
                    }
                    // For each cached dependency in cached dd
                    for(Iterator iterator = cachedDefaultClientDD.getDependencies().iterator(); iterator.hasNext();) {
                        Dependency dependency = (Dependency) iterator.next();
                        QName referredName = dependency.getReferredName();
                        // For each dependency in new dd
                        boolean contain = false;
                        for(Iterator defaultIterator = defaultClientDD.getDependencies().iterator(); defaultIterator.hasNext();) {
                            Dependency defaultDependency = (Dependency) defaultIterator.next();
                            QName defaultReferredName = defaultDependency.getReferredName();
                            if(referredName.equals(defaultReferredName)) {
                                contain = true;
                            }
                        }
                        if (!contain) {
                            //serialize dd for cached
                            hasToSerialized = true;
                            break search_dependency;
                        }
                    }
                }
            }
        }
        if (!cached) {
            serializeDefaultClientDD(true);
        }
        else if (hasToSerialized || wasUpdateCachedPackage) {
            serializeDefaultClientDD(false);
        }

        // The graph entry is added here because registerPackage leaves the default client package
        // out of the graph.
        if (defaultClientDD != null) {

            // add dependencies
            Package defaultPckg = new Package("", defaultClientDD.getTargetNamespace(), defaultClientDD.getName());
            qNameDAG.insertOrderInfo(defaultPckg, null);
            for (Iterator iterator = defaultClientDD.getDependencies().iterator(); iterator.hasNext();) {
                Dependency dependency = (Dependency) iterator.next();
                qNameDAG.insertOrderInfo(defaultPckg, dependency.getReferredName());
            }
        }
    }

    /**
     * Returns the id encoded from the root context, the default namespace and the default
     * processing name when that processing lists at least one serialization; otherwise null. The
     * next three methods work the same way for interceptors, header processors and fault
     * serializations.
     */
    public String getDefaultSerializationID() {
        if (defaultClientDD != null) {
            Processing processing =
                    (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            if (processing != null &&
                    DescriptorHelper.getProcessedSerializations(processing).hasNext()) {
                String context = "";
                return DescriptorConverter.encodeName(context, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,
                                                      DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            }
        }
        return null;
    }

    /**
     * Same id as the serialization case, returned only when the default processing lists at least
     * one interceptor.
     */
    public String getDefaultTransportInterceptorsID() {
        if (defaultClientDD != null) {
            Processing processing =
                    (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            if (processing != null &&
                    DescriptorHelper.getProcessedInterceptors(processing).hasNext()) {
                String context = "";
                return DescriptorConverter.encodeName(context, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,
                                                      DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            }
        }
        return null;
    }

    /**
     * Same id, returned only when the default processing lists at least one header processor.
     */
    public String getDefaultHeadersID() {
        if (defaultClientDD != null) {
            Processing processing =
                    (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            if (processing != null &&
                    DescriptorHelper.getProcessedHeaderProcessors(processing).hasNext()) {
                String context = "";
                return DescriptorConverter.encodeName(context, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,
                                                      DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            }
        }
        return null;
    }

    /**
     * Same id, returned only when the default processing lists at least one fault serialization.
     */
    public String getDefaultFaultSerializationID() {
        if (defaultClientDD != null) {
            Processing processing =
                    (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            if (processing != null &&
                    DescriptorHelper.getProcessedFaultSerializations(processing).hasNext()) {
                String context = "";
                return DescriptorConverter.encodeName(context, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,
                                                      DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            }
        }
        return null;
    }


    /**
     * Compares canonical paths and adds a trailing separator to the base first, so "/srv/apps2/x"
     * is not taken to be inside "/srv/apps".
     */
    private static boolean isInsideDirectory(File dir, File base) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return dir.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the line separator followed by the full printed stack trace, for appending to
     * exception messages; an empty prefix is used when the property is missing.
     */
    private String getMessageStackTrace(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);


        String lineSeparator = (System.getProperty("line.separator") != null) ? System.getProperty("line.separator") : "";
        return lineSeparator + stringWriter.toString();
        }

    /**
     * Class objects for the two config types passed to narrow, looked up on first use in load and
     * init and reused afterwards.
     */
    private static Class packageRepositoryConfigClass;
    private static Class xmlConfiguratorConfigClass;

    /**
     * A ClassNotFoundException becomes NoClassDefFoundError, so callers need not catch a checked
     * exception.
     */
    static private Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
