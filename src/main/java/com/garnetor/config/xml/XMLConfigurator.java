/*
 * Loads XML configuration documents into DOM trees and indexes them for lookup. The main file
 * comes from wasp.location plus wasp.config.location, or from a builtin class-path resource.
 * Further files come from wasp.config.include and from the application config files a
 * FileConfigAccessor reports through the listener callbacks. Every named element is indexed under
 * a "tag:name" id, and each document root under "topLevel:<path>"; getConfigurable turns these ids
 * into cached XMLConfigurable wrappers. Properties resources supply mappings between interface
 * property names and stored names, resolved up the class hierarchy. Changed documents are marked
 * dirty and written back on flush or destroy; init must run first, because it sets the location
 * prefix and the parser that everything else uses.
 */
package com.garnetor.config.xml;

import com.garnetor.config.accessor.ConfigAccessorEvent;
import com.garnetor.config.accessor.ConfigAccessorListener;
import com.garnetor.config.accessor.file.FileConfigAccessor;
import com.garnetor.config.xml.builtin.BuiltinProxy;
import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.XMLConfiguratorConfig;
import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLConfigurator implements Configurator, ConfigAccessorListener {
    /**
     * Logger for lookup failures, duplicate names, bad mapping entries and errors caught by flush.
     */
    private static final Category cat = Category.getCategory("com.garnetor.config.xml.XMLConfigurator");

    /**
     * Config file path searched for in the application directory.
     */
    public static final String CONFIG_FILE_PATH = "WASP-INF/wasp.xml";

    /**
     * wasp.location
     */
    String waspURLString;

    /**
     * Main config location as given by wasp.config.location
     */
    String mainConfigRelativePath;

    /**
     * Configuration read from the main configuration file
     */
    XMLConfiguratorConfig mainConfig;

    /**
     * Created by init only when wasp.location is given; it reports added, changed and removed
     * application config files back to this instance.
     */
    FileConfigAccessor fileConfigAccessor = null;

    /**
     * Factory configured once by initializeDocumentBuilder; kept alongside the builder it
     * produced.
     */
    DocumentBuilderFactory configFilesDocumentBuilderFactory;

    /**
     * Shared parser used by includeConfigFile and prepareConfigFile; it is null until init runs.
     */
    DocumentBuilder configFilesDocumentBuilder;

    /**
     * Used as a set of Documents awaiting a write (values are always null); saveChanges writes
     * each one and then clears it.
     */
    HashMap dirtyConfigs = new HashMap(47, 0.75f);

    /**
     * Parsed Document per loaded file. prepareConfigFile keys it by the path relative to the WASP
     * location, while includeConfigFile keys it by the full external URL string.
     */
    HashMap configs = new HashMap(47, 0.75f);

    /**
     * URL each Document was read from; saveChanges writes a dirty document back to this URL's file
     * path.
     */
    HashMap configDocumentToURL = new HashMap(47, 0.75f);

    /**
     * Element per id: "tag:name" for each named element and "topLevel:<key>" for each document
     * root. An id may appear at most once across all loaded documents.
     */
    HashMap configIdMap = new HashMap(47, 0.75f);

    /**
     * Tag name to the list of element names carrying that tag, in the order they were indexed;
     * getTopEntries filters these.
     */
    HashMap topLevelIdListMap = new HashMap(47, 0.75f);

    /**
     * Mapping per interface class name (with '$' already turned into '.'): interface property name
     * to stored name.
     */
    HashMap mappings = new HashMap(47, 0.75f);

    /**
     * Inverse of mappings per class: stored name back to interface property name.
     */
    HashMap reverseMappings = new HashMap(47, 0.75f);

    /**
     * Maps config documents to their reference locations
     */
    HashMap documentToReferenceLocation = new HashMap(11, 0.75f);

    /**
     * Cache of one XMLConfigurable per Element, so that repeated lookups of the same element
     * return the same instance.
     */
    HashMap tableOfConfigurables = new HashMap(47, 0.75f);

    /**
     * Names of mapping resources already handled by addMapping. A name is added before loading, so
     * a missing or unreadable resource is not tried again.
     */
    HashSet processedMappings = new HashSet(47, 0.75f);

    HashMap registeredConfigs = new HashMap(47, 0.75f);

    /**
     * Tag names whose elements, including their whole subtrees, are skipped during id indexing.
     * Each name is taken from the text of an <ignoredSection> element.
     */
    HashSet ignoredSections = new HashSet(11, 0.75f);

    /**
     * Set by init when wasp.config.location is absent, meaning only the builtin configuration is
     * loaded.
     */
    boolean configlessInvocation = false;

    //  --------------------------------------------------------------------
    //   Configurator Interface Methods
    //  --------------------------------------------------------------------

    /**
     * This method looks up a configurable for given id. id can have format type:name.
     * Returns null if no config with this id exists.
     */
    public synchronized Configurable getConfigurable(String id) {
        // Works for both id kinds, "tag:name" and "topLevel:<path>". An unknown id returns null
        // without creating anything.
        Element configElement = (Element)configIdMap.get(id);
        if (configElement == null) {
            return null;
        }
        // Reuses the cached configurable if the element was wrapped before; otherwise it creates
        // one with this id.
        return createConfigurable(configElement, id);
    }

    /**
     * This method looks up a configurable for given type and name.
     */
    public Configurable getConfigurable(String type, String name) {
        // For example, type "service" and name "a" look up id "service:a".
        return getConfigurable(type + ":" + name);
    }

    /**
     * This method lookup a configurable by proxy instance This method is reverse to
     * getConfigurable methods. Normally clients of Configurable interface don't
     * need to use it.
     */
    public Configurable getConfigurable(Object configProxy) {
        XMLConfigurable retval;
        // Builtin proxy classes expose their configurable directly. Any other object is expected
        // to be a java.lang.reflect.Proxy whose handler is a ConfiguratorProxyHandler.
        if (XMLConfigurable.builtinProxyClasses.contains(configProxy.getClass())) {
            retval = ((BuiltinProxy)configProxy).getConfigurable();
        } else {
            try {
                ConfiguratorProxyHandler handler = (ConfiguratorProxyHandler)Proxy.getInvocationHandler(configProxy);
                retval = handler.getConfigurable();
            } catch (Exception e) {
                cat.error("Error in getConfigurable", e);
                return null;
            }
        }
        return retval;
    }

    /**
     * Returns the named entries of given type which have no named ancestor of
     * the same type (for null type: no named ancestor at all).
     *
     * @param type Type to return
     * @return List of top-entries for given type.
     */
    public Configurable[] getTopEntries(String type) {
        // Names recorded for this tag by processElementId or replaceName; an unknown type yields
        // an empty array.
        List l = (List)topLevelIdListMap.get(type);
        if (l == null) {
            return new Configurable[0];
        }
        ArrayList ret = new ArrayList();
        for (int i = 0, size = l.size(); i < size; i++) {
            // Creates or reuses the configurable for each recorded name.
            XMLConfigurable conf = (XMLConfigurable)getConfigurable(type, (String)l.get(i));
            Element e = conf.getConfigElement();
            Node nn = e.getParentNode();
            // Walks up the ancestors until it leaves the elements, i.e. reaches the Document.
            // Reaching that point means no blocking ancestor was found, so the entry is kept. In
            // <service name="a"><service name="b"/></service>, "a" is kept and "b" is dropped
            // because its parent is a named service.
            for (;; nn = nn.getParentNode()) {
                if (nn == null || nn.getNodeType() != Node.ELEMENT_NODE) {
                    ret.add(conf);
                    break;
                }
                Element n = (Element)nn;
                if (type == null) {
                    if (n.getAttribute("name").length() > 0) {
                        break;
                    }
                } else {
                    // An ancestor with a different tag does not block, even if it is named.
                    if (n.getTagName().equals(type) && n.getAttribute("name").length() > 0) {
                        break;
                    }
                }
            }
        }
        return (Configurable[])ret.toArray(new Configurable[ret.size()]);
    }

    /**
     * This method converts the set of possible property values to stored property
     * name.
     */
    public String toStored(Class interfaceType, String property) {
        HashMap interfaceMapping = null;
        String interfaceName = interfaceType.getName();
        // Nested class names such as Outer$Inner become Outer.Inner, matching the dotted class
        // names used as keys by addMapping.
        interfaceName = interfaceName.replace('$', '.');
        // Recursive calls lock the same monitor again, which Java allows because monitors are
        // reentrant.
        synchronized (mappings) {
            interfaceMapping = (HashMap)mappings.get(interfaceName);
            if (interfaceMapping != null) {
                String ret = (String)interfaceMapping.get(property);
                if (ret != null) {
                    return ret;
                }
            }
            // search customization by implemented interfaces
            Class[] supers = interfaceType.getInterfaces();
            // A result that differs from the input means some super-interface defines a mapping.
            // An unchanged result means none was found, so the search moves on.
            for (int i = 0; i < supers.length; i++) {
                String ret = toStored(supers[i], property);
                if (ret != null && !ret.equals(property)) {
                    return ret;
                }
            }
            // search customization by superclass
            interfaceType = interfaceType.getSuperclass();
            if (interfaceType != null) {
                return toStored(interfaceType, property);
            }
            // Not found
            return property;
        }
    }

    /**
     * This method converts the stored property name to possible property values.
     * Normally you don't need to call this method but it can be useful if you wants
     * to define string mappings for some value.
     */
    public String toInterface(Class interfaceType, String property) {
        HashMap interfaceMapping = null;
        String interfaceName = interfaceType.getName();
        interfaceName = interfaceName.replace('$', '.');
        synchronized (mappings) {
            // Same search order as toStored, but it reads reverseMappings, i.e. stored name to
            // interface property name.
            interfaceMapping = (HashMap)reverseMappings.get(interfaceName);
            if (interfaceMapping != null) {
                String ret = (String)interfaceMapping.get(property);
                if (ret != null) {
                    return ret;
                }
            }
            // search customization by implemented interfaces
            Class[] supers = interfaceType.getInterfaces();
            for (int i = 0; i < supers.length; i++) {
                // As in toStored, only a changed result counts as a hit from a super-interface.
                String ret = toInterface(supers[i], property);
                if (ret != null && !ret.equals(property)) {
                    return ret;
                }
            }
            // search customization by superclass
            interfaceType = interfaceType.getSuperclass();
            if (interfaceType != null) {
                return toInterface(interfaceType, property);
            }
            // Not found
            return property;
        }
    }

    /**
     * This method save all changed (or added) configs to files. You can explicitly
     * call this method if you to save it but normally configurator saves all
     * changed config files when it is destroyed.
     */
    public void flush() {
        // Write failures are logged and swallowed, so destroy still goes on to reset state.
        try {
            saveChanges();
        } catch (Exception e) {
            cat.error(e);
        }
    }

    //  --------------------------------------------------------------------
    //   Public Methods
    //  --------------------------------------------------------------------

    public void init(Map arguments) {
        // Application config files are loaded by default.
        init(arguments, true);
    }

    public void init(Map arguments, boolean loadApplications) {
        try {
            String waspLocationArgument = (String)arguments.get("wasp.location");
            String waspConfigLocationArgument = (String)arguments.get("wasp.config.location");

            // Without wasp.config.location, only the builtin class-path configuration is used as
            // the main file.
            configlessInvocation = waspConfigLocationArgument == null;

            // The parser must exist before any file is parsed below.
            initializeDocumentBuilder();

            URL mainConfiguration;
            String configRelativePath = null;
            if (!configlessInvocation) {
                // normalize WASP location URL
                waspURLString = new File(waspLocationArgument).toURL().toExternalForm();
                // Trailing slashes are stripped so that later joins with a single '/' never
                // produce "//"; for example, a directory URL "file:/opt/wasp/" becomes
                // "file:/opt/wasp".
                while (waspURLString.endsWith("/")) {
                    waspURLString = waspURLString.substring(0, waspURLString.length() - 1);
                }
                mainConfigRelativePath = waspConfigLocationArgument;
                // load it
                mainConfiguration = new URL(waspURLString + "/" + mainConfigRelativePath);
                // If the config is not found under the WASP location, the argument is treated as a
                // path relative to the current directory and is kept as given for the relative
                // key.
                if (!(new File(mainConfiguration.getFile()).exists())) {
                    // try relative to current directory
                    mainConfiguration = new File(mainConfigRelativePath).toURL();
                    configRelativePath = mainConfigRelativePath;
                } else {
                    // relative to WASP location
                    configRelativePath = mainConfiguration.toExternalForm().substring(waspURLString.length());
                    if (configRelativePath.startsWith("/")) {
                        configRelativePath = configRelativePath.substring(1);
                    }
                }
            } else {
                // only builtin config
                mainConfiguration = this.getClass().getClassLoader().getResource("etc/conf/wasp-builtin.xml");
                // In configless mode the builtin resource is mandatory.
                if (mainConfiguration == null) {
                    throw new RuntimeException("Builtin configuration not found.");
                }
                // normalize WASP location URL
                if (waspLocationArgument != null) {
                    waspURLString = new File(waspLocationArgument).toURL().toExternalForm();
                    while (waspURLString.endsWith("/")) {
                        waspURLString = waspURLString.substring(0, waspURLString.length() - 1);
                    }
                } else {
                    // builtin configuration's URL is used as WASP location
                    waspURLString = mainConfiguration.toExternalForm();
                    // Cutting 22 characters removes "/conf/wasp-builtin.xml" (one slash plus the
                    // 21-character suffix). For example, "file:/x/etc/conf/wasp-builtin.xml"
                    // becomes "file:/x/etc".
                    if (waspURLString.endsWith("conf/wasp-builtin.xml")) {
                        waspURLString = waspURLString.substring(0, waspURLString.length() - 22);
                    } else {
                        throw new RuntimeException("Wrong builtin configuration's file : " + waspURLString);
                    }
                }
                configRelativePath = "conf/wasp-builtin.xml";
            }

            // The main file is loaded with a null application path, so its reference location is
            // the WASP location itself.
            prepareConfigFile(mainConfiguration, configRelativePath, null);

            // prepareConfigFile registered the root element under this topLevel id.
            Configurable mainConfigsConfigurable = getConfigurable("topLevel:" + configRelativePath);
            if (mainConfigsConfigurable == null) {
                // Without a main configurable, init ends here, with no includes and no file
                // accessor.
                return;
            }
            mainConfig = (XMLConfiguratorConfig)mainConfigsConfigurable.narrow(XMLConfiguratorConfig.class);
            if (mainConfig == null) {
                throw new RuntimeException("Internal Exception: configurable not found");
            }
            // The application directory defaults to "applications" and is resolved under the WASP
            // location, for example "file:/opt/wasp/applications".
            String appURLString = mainConfig.getApplicationDirectory();
            if (appURLString == null) {
                appURLString = "applications";
            }
            appURLString = waspURLString + '/' + appURLString;

            // processing additional config files
            if (arguments.containsKey("wasp.config.include")) {
                String includes = (String)arguments.get("wasp.config.include");
                if (includes != null) { // processing only with additional config files/directories
                    // The list is comma separated, and blank entries are skipped. Each entry is
                    // first tried as an existing file, otherwise as a path under the WASP
                    // location. includeConfigFile ignores URLs already loaded.
                    StringTokenizer st = new StringTokenizer(includes, ",");
                    String inc;
                    URL incURL;
                    while (st.hasMoreTokens()) {
                        inc = st.nextToken().trim();
                        if (inc.length() == 0) {
                            continue;
                        }
                        File incFile = new File(inc);
                        if (incFile.exists() && incFile.isFile()) {
                            includeConfigFile(incFile.toURL());
                        } else {
                            // may be file relative to wasp location ?
                            incURL = new URL(waspURLString + '/' + inc);
                            includeConfigFile(incURL);
                        }
                    }
                }
            }

            // create the load listener
            if (waspLocationArgument != null) {
                fileConfigAccessor = new FileConfigAccessor();
                fileConfigAccessor.addConfigAccessorListener(this, null);
                fileConfigAccessor.init(new URL(appURLString), new String[] {CONFIG_FILE_PATH}, loadApplications);
                // The main file is watched only when it came from the file system and applications
                // are being loaded.
                if (!configlessInvocation && loadApplications) {
                    fileConfigAccessor.addWatchedFile(mainConfiguration);
                }
            }
        } catch (Exception e) {
            // Any failure, including a duplicate-name RuntimeException from indexing, is rethrown
            // wrapped.
            throw new RuntimeWrappedException("Fail during initializing configurator ", e);
        }
    }

    public void destroy() {
        /**
         * flush saving configuration
         */
        flush();
        // flush has already written the dirty documents, so these maps can be replaced with empty
        // ones. ignoredSections, configlessInvocation and the parser are left as they are.
        waspURLString = null;
        mainConfigRelativePath = null;
        mainConfig = null;
        fileConfigAccessor = null;
        dirtyConfigs = new HashMap(47, 0.75f);
        configs = new HashMap(47, 0.75f);
        configDocumentToURL = new HashMap(47, 0.75f);
        configIdMap = new HashMap(47, 0.75f);
        topLevelIdListMap = new HashMap(47, 0.75f);
        mappings = new HashMap(47, 0.75f);
        reverseMappings = new HashMap(47, 0.75f);
        documentToReferenceLocation = new HashMap(11, 0.75f);
        tableOfConfigurables = new HashMap(47, 0.75f);
        processedMappings = new HashSet(47, 0.75f);
        registeredConfigs = new HashMap(47, 0.75f);
    }

    //  --------------------------------------------------------------------
    //   Config File Loading
    //  --------------------------------------------------------------------

    /**
     * @param url URL of included config
     */
    private synchronized void includeConfigFile(URL url) throws IOException, SAXException {
        // The key here is the full external URL, unlike the relative-path keys used by
        // prepareConfigFile; loading the same URL twice is a no-op.
        String configPath = url.toExternalForm();
        if (configs.containsKey(configPath)) {
            // already loaded
            return;
        }
        // load file
        InputSource is = new InputSource(url.openStream());
        // The system id lets the parser resolve relative references and name the file in errors.
        is.setSystemId(configPath);
        Document fileDocument = configFilesDocumentBuilder.parse(is);
        configs.put(configPath, fileDocument);
        configDocumentToURL.put(fileDocument, url);
        // process loaded document
        processElementId(fileDocument.getDocumentElement(), configIdMap, topLevelIdListMap);
        configIdMap.put("topLevel:" + configPath, fileDocument.getDocumentElement());
        // The reference location is the directory of the file. For example,
        // "file:/opt/wasp/conf/extra.xml" gives "file:/opt/wasp/conf".
        int p = configPath.lastIndexOf("/");
        if (p >= 0) {
            configPath = configPath.substring(0, p);
        }
        documentToReferenceLocation.put(fileDocument, configPath);
    }

    /**
     * Each relative path is parsed and indexed only once. A second call for the same path goes to
     * updateConfigFile, which throws, so a reload must first go through removeConfigFile, as
     * configChanged does.
     */
    public synchronized void prepareConfigFile(URL url, String configRelativePath, String appRelativePath)
        throws IOException, SAXException {
        String urlString = url.toString();
        if (!configs.containsKey(configRelativePath)) {
            // load file
            InputSource is = new InputSource(url.openStream());
            is.setSystemId(urlString);
            Document fileDocument = configFilesDocumentBuilder.parse(is);
            configs.put(configRelativePath, fileDocument);
            configDocumentToURL.put(fileDocument, url);
            // process loaded document
            processElementId(fileDocument.getDocumentElement(), configIdMap, topLevelIdListMap);
            configIdMap.put("topLevel:" + configRelativePath, fileDocument.getDocumentElement());
            // calculate relative location of config
            if (appRelativePath == null) {
                // A null application path means the document's references resolve against the WASP
                // location.
                appRelativePath = waspURLString;
            } else {
                // resolve against the application directory
                appRelativePath = (new URL(
                        new URL(
                                new URL(waspURLString + '/'),
                                (mainConfig.getApplicationDirectory() == null ? "applications" : mainConfig.getApplicationDirectory()) + '/'
                                ),
                        appRelativePath
                        )
                        ).toExternalForm();
            }
            while (appRelativePath.endsWith("/")) {
                appRelativePath = appRelativePath.substring(0, appRelativePath.length() - 1);
            }
            documentToReferenceLocation.put(fileDocument, appRelativePath);
        } else {
            updateConfigFile(url, configRelativePath);
        }
    }

    /**
     * Depth-first walk that registers ids in document order. An <ignoredSection> only affects
     * elements indexed after it: its later siblings and later documents.
     */
    private void processElementId(Element e, HashMap idMap, Map topLevelIdMap) {
        String type = e.getTagName();
        if (ignoredSections.contains(type)) {
            return;
        }
        String name = e.getAttribute("name");
        if ("ignoredSection".equals(type)) {
            ignoredSections.add(XMLConfigurable.stringFromNode(e));
        } else if (name.length() > 0) {
            String id = type + ":" + name;
            if (idMap.containsKey(id)) {
                cat.error("Duplicated <" + type + " name='" + name + "' ...>");
                // The error is logged and then thrown; init and the listener callbacks pass it on
                // to their callers.
                throw new RuntimeException("Duplicated <" + type + " name='" + name + "' ...>");
            }
            idMap.put(id, e);
            List l = (List)topLevelIdMap.get(type);
            if (l == null) {
                l = new ArrayList(4);
                topLevelIdMap.put(type, l);
            }
            // Duplicate ids were rejected above, but the same name under the same tag can appear
            // only once per list.
            l.add(name);
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                processElementId((Element)n, idMap, topLevelIdMap);
            }
        }
    }

    //  --------------------------------------------------------------------
    //   Private Methods
    //  --------------------------------------------------------------------

    private void initializeDocumentBuilder() {
        try {
            configFilesDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA sections into the adjacent text nodes, so each value is read
            // as a single text node.
            configFilesDocumentBuilderFactory.setCoalescing(true);
            configFilesDocumentBuilderFactory.setNamespaceAware(true);
            configFilesDocumentBuilderFactory.setValidating(false);
            // do not resolve external entities
            configFilesDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            configFilesDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            configFilesDocumentBuilder = configFilesDocumentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Can not initialize parser for configuration");
        }
    }

    private String convertBackslash(String s) {
        // Replaces the platform separator with '/'; on systems that already use '/', this changes
        // nothing.
        return s.replace(File.separatorChar, '/');
    }

    private void removeConfigFile(URL url, String relativePath) throws IOException {
        String urlString = url.toExternalForm();
        // The relative key is derived the same way as in configChanged. Only documents stored
        // under that relative key are found here; documents keyed by a full URL through
        // includeConfigFile are not.
        if (!urlString.startsWith(waspURLString)) {
            throw new RuntimeException("Can process only configs placed inside " + waspURLString);
        }
        String configRelativePath = urlString.substring(waspURLString.length());
        if (configRelativePath.startsWith("/")) {
            configRelativePath = configRelativePath.substring(1);
        }
        if (configs.containsKey(configRelativePath)) {
            Document fileDoc = (Document)configs.get(configRelativePath);
            configs.remove(configRelativePath);
            configDocumentToURL.remove(fileDoc);
            // Unregisters the ids of all named elements in the document, together with their
            // cached configurables.
            removeElementId(fileDoc.getDocumentElement(), configIdMap, topLevelIdListMap);

            String toplevelName = "topLevel:" + configRelativePath;
            configIdMap.remove(toplevelName);

            // The root element is usually unnamed, and removeElementId only drops cache entries
            // for named elements, so the root's cached configurable is removed explicitly.
            if (tableOfConfigurables.containsKey(fileDoc.getDocumentElement())) {
                tableOfConfigurables.remove(fileDoc.getDocumentElement());
            }

            documentToReferenceLocation.remove(fileDoc);
        }
    }

    /**
     * Mirrors processElementId but does not consult ignoredSections. List.remove(Object) drops the
     * first matching name.
     */
    private void removeElementId(Element e, Map idMap, Map topLevelIdMap) {
        String name = e.getAttribute("name");
        if (name.length() > 0) {
            String key = e.getTagName() + ":" + name;
            if (idMap.containsKey(key)) {
                idMap.remove(key);
            }
            if (tableOfConfigurables.containsKey(e)) {
                tableOfConfigurables.remove(e);
            }
            List l = (List)topLevelIdMap.get(e.getTagName());
            if (l != null) {
                l.remove(name);
            }

        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                removeElementId((Element)n, idMap, topLevelIdMap);
            }
        }
    }

    private void updateConfigFile(URL url, String relativePath) {
        // Reloading a path already loaded is rejected; callers remove the old document first.
        throw new RuntimeException("Updates to config files not supported");
    }

    //  --------------------------------------------------------------------
    //   Package Methods
    //  --------------------------------------------------------------------

    /**
     * Marks the document owning the given element as changed.
     */
    void setDirty(Element e) {
        // The whole owning Document is rewritten on save, not just the element.
        dirtyConfigs.put(e.getOwnerDocument(), null);
    }

    /**
     * This method writes any changed configuration to storage.
     */
    synchronized void saveChanges() throws IOException {
        // save changed data
        Iterator i = dirtyConfigs.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            Document d = (Document)e.getKey();
            URL url = (URL)configDocumentToURL.get(d);
            if (url != null) {
                String file = url.getFile();
                if (file != null) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        DOMWriter.serialize(d, out, Constants.UTF_8, true);
                    } finally {
                        // Closing in finally releases the file even when serialization fails.
                        out.close();
                    }
                }
            }
        }
        dirtyConfigs.clear();
    }

    /**
     * This method is called when config file changed
     * @param event event carrying the URL of configuration file
     */
    public void configChanged(ConfigAccessorEvent event) throws Exception {
        URL config = event.getConfigURL();
        // Example: "file:/opt/wasp/applications/demo/WASP-INF/wasp.xml" with waspURLString
        // "file:/opt/wasp" gives "applications/demo/WASP-INF/wasp.xml".
        String configRelativePath = config.toExternalForm();
        if (configRelativePath.startsWith(waspURLString)) {
            configRelativePath = configRelativePath.substring(waspURLString.length());
            if (configRelativePath.startsWith("/")) {
                configRelativePath = configRelativePath.substring(1);
            }
            // The old document and its ids must be removed before reparsing; otherwise
            // prepareConfigFile would reject the path and the names would clash as duplicates.
            removeConfigFile(config, event.getAppRelativePath());
            prepareConfigFile(config, configRelativePath, event.getAppRelativePath());
        } else {
            throw new RuntimeException("Can not process config outside the WASP location : "
                    + config.toExternalForm() + ", " + waspURLString);
        }
    }

    /**
     * This method is called when new config file discovered
     * @param event event carrying the URL of configuration file
     */
    public void configAdded(ConfigAccessorEvent event) throws Exception {
        URL config = event.getConfigURL();
        String configRelativePath = config.toExternalForm();
        if (configRelativePath.startsWith(waspURLString)) {
            configRelativePath = configRelativePath.substring(waspURLString.length());
            if (configRelativePath.startsWith("/")) {
                configRelativePath = configRelativePath.substring(1);
            }
            // A new file is only parsed and indexed; a name already used elsewhere makes
            // prepareConfigFile throw.
            prepareConfigFile(config, configRelativePath, event.getAppRelativePath());
        } else {
            throw new RuntimeException("Can not process config outside the WASP location");
        }
    }

    /**
     * This method is called when config file removed
     * @param event event carrying the URL of configuration file
     */
    public void configRemoved(ConfigAccessorEvent event) throws Exception {
        URL config = event.getConfigURL();
        // removeConfigFile derives the relative key itself and throws for files outside the WASP
        // location.
        removeConfigFile(config, event.getAppRelativePath());
    }

    //  --------------------------------------------------------------------
    //   Public Methods
    //  --------------------------------------------------------------------

    /**
     * Return home location
     */
    public String getWaspLocation() {
        // The location is null before init and after destroy.
        if (waspURLString == null) {
            throw new RuntimeException("Initial required property wasp.location is missing "
                    + "or XML configurator is not initialized");
        }
        return waspURLString;
    }

    /**
     * Asks the file config accessor to check for added, changed or removed
     * config files. I/O errors are ignored.
     */
    public void update() {
        try {
            // Does nothing when no accessor was created, i.e. when wasp.location was not given.
            if (fileConfigAccessor != null) {
                fileConfigAccessor.update();
            }
        } catch (IOException e) {
            // do nothing
        }
    }

    private String getReferenceLocation(Element e) {
        // Returns null for elements whose document was not loaded by this configurator.
        return (String)documentToReferenceLocation.get(e.getOwnerDocument());
    }

    //  --------------------------------------------------------------------
    //   Package Methods
    //  --------------------------------------------------------------------

    /**
     * This helper method helps creating a configurable from the given
     * config node and adds it to table of configurables.
     */
    XMLConfigurable createConfigurable(Element configElement) {
        String nameAttr = ElementHelper.getAttribute(configElement, "name");
        // A null name yields a configurable with a null id; otherwise the id is "tag:name".
        if (nameAttr == null) {
            return createConfigurable(configElement, null);
        } else {
            return createConfigurable(configElement, configElement.getTagName() + ":" + nameAttr);
        }
    }

    /**
     * This helper method helps creating a configurable from the given
     * config node and adds it to table of configurables.
     */
    XMLConfigurable createConfigurable(Element configElement, String id) {
        // The first id an element is wrapped with stays on its cached configurable; later calls
        // with another id get the same instance.
        XMLConfigurable configurable = (XMLConfigurable)tableOfConfigurables.get(configElement);
        if (configurable != null) {
            return configurable;
        }
        String relativeConfigLocation = getReferenceLocation(configElement);
        configurable = new XMLConfigurable(configElement, id, this, true, relativeConfigLocation);
        tableOfConfigurables.put(configElement, configurable);
        return configurable;
    }

    /**
     * Each properties key is "<class name>.<property>", split at the last dot. For example,
     * "com.x.Service.timeout=svc-timeout" gives mappings["com.x.Service"]["timeout"]="svc-timeout"
     * and reverseMappings["com.x.Service"]["svc-timeout"]="timeout".
     */
    void addMapping(String mappingFile, ClassLoader loader) {
        try {
            if (processedMappings.contains(mappingFile)) {
                return;
            }
            processedMappings.add(mappingFile);

            InputStream stream = loader.getResourceAsStream(mappingFile);
            if (stream == null) {
                return;
            }
            Properties props = new Properties();
            try {
                props.load(stream);
            } finally {
                stream.close();
            }
            // process properties
            Iterator i = props.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry)i.next();
                String key = (String)e.getKey();
                String value = (String)e.getValue();
                int classPos = key.lastIndexOf('.');
                // A key with no dot, or whose only dot is its first character, has no class part
                // and is skipped.
                if (classPos <= 0) {
                    cat.error("Bad mapping in " + mappingFile + " : " + key + " : no class");
                    continue;
                }
                String className = key.substring(0, classPos);
                String classProperty = key.substring(classPos + 1);
                HashMap interfaceMapping = (HashMap)mappings.get(className);
                if (interfaceMapping == null) {
                    interfaceMapping = new HashMap(5, 0.75f);
                    mappings.put(className, interfaceMapping);
                }
                interfaceMapping.put(classProperty, value);
                interfaceMapping = (HashMap)reverseMappings.get(className);
                if (interfaceMapping == null) {
                    interfaceMapping = new HashMap(5, 0.75f);
                    reverseMappings.put(className, interfaceMapping);
                }
                // If two properties map to the same stored name, the reverse entry keeps whichever
                // was processed last.
                interfaceMapping.put(value, classProperty);
            }
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Called when the name of a config for which the configurable
     * <code>configurable</code> exists is attempted to change.
     */
    void replaceName(String newName, XMLConfigurable configurable) {
        // Elements of ignored types were never indexed, so there is nothing to update.
        if (ignoredSections.contains(configurable.getType())) {
            return;
        }
        if (newName == null) {
            // just remove old id
            configIdMap.remove(configurable.getType() + ":" + configurable.getName());
            List l = (List)topLevelIdListMap.get(configurable.getType());
            if (l != null) {
                l.remove(configurable.getName());
            }
        } else {
            Element el = (Element)configIdMap.get(configurable.getType() + ":" + newName);
            // Renaming to the element's current name is allowed, since the id then refers to the
            // element itself.
            if (el != null && configurable.getConfigElement() != el) {
                // id is already used by other element
                throw new IllegalArgumentException("Duplicated <" + configurable.getType() + " name='" + newName
                        + "' ...>");
            }
            // remove old id and create new
            configIdMap.remove(configurable.getId());
            List l = (List)topLevelIdListMap.get(configurable.getType());
            if (l == null) {
                l = new ArrayList(4);
                topLevelIdListMap.put(configurable.getType(), l);
            }
            l.remove(configurable.getName());
            configurable.setName(newName);
            configIdMap.put(configurable.getId(), configurable.getConfigElement());
            l.add(newName);
        }
    }
}
