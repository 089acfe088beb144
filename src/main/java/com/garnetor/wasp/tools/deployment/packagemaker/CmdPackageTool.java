/*
 * Builds deployable jar packages from command-line options: a server package from service classes,
 * WSDL files, class directories, libraries and extra files, and a client package from class
 * directories and extra files. main reads the options in order through Getopt into a server and a
 * client InputArgsHolder, routing each option by whether -C has been seen and attaching service
 * options to the service opened by the latest -n. doItAll then builds a class loader, turns a
 * holder into package content with a deployment descriptor read from --dd or built from package
 * options, and writes the jar through PackageCreator. A PackageMakerException from any step is
 * printed and ends the run with status 1.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.ClientPackageContentFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.DefinitionContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.FileContentItemFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageContentFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageCreatorFactoryImpl;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.ResourceContentItemImpl;
import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.dd.BuilderImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Used only through the single instance from create(); all state for a run lives in the
 * InputArgsHolder objects that main builds, not in fields of the tool.
 */
public class CmdPackageTool {

    /**
     * Set lazily by create() and reused on later calls.
     */
    private static CmdPackageTool instance;

    /**
     * Program name handed to Getopt.
     */
    private static final String TOOLNAME = "waspPackager";

    /**
     * Target namespace given to a client package's newly created descriptor when neither --dd nor
     * --tns is supplied; the server path has no such default.
     */
    private static final String DEFAULT_PACKAGE_TNS = "http://my.org";

    /**
     * Version for a newly created descriptor when --pversion is absent; a descriptor read with
     * --dd keeps its own version unless --pversion overrides it.
     */
    private static final String DEF_VERSION = "1.0";

    /**
     * Everything collected for one package from the command line; main keeps one holder for the
     * server side and one for the client side, and doItAll consumes each separately.
     */
    static class InputArgsHolder {
        /**
         * Service name to PackageContentHelper.ServiceInfoHolder, filled each time a new -n closes
         * the previous service and once more after parsing; a repeated service name replaces the
         * earlier holder.
         */
        Map serviceInfos = new HashMap();
        Vector serviceClasses = new Vector();
        /**
         * Class directories from -s as File objects; they also become the first entries of the
         * class loader built in createLoader.
         */
        Vector inputDirs = new Vector();
        /**
         * Archives from -l; they follow the class directories on the class loader path and are
         * packed as libraries in server packages.
         */
        Vector libs = new Vector();
        /**
         * FileSource entries from -a, one per path-separated element, each keeping the -x context
         * of the option it came from.
         */
        Vector otherDirs = new Vector();
        /**
         * Every -w file, whether or not it was attached to a service; each becomes its own WSDL
         * entry in a server package.
         */
        Vector wsdls = new Vector();
        File jarFile;
        /**
         * Set by --of; it skips the overwrite question in doItAll.
         */
        boolean forceOverwrite = false;
        /**
         * Set by -g; passed to preparePackageContent, and required before --protocol once --dd has
         * been given.
         */
        boolean generateWSDL = false;
        /**
         * Set from --ses, --sbs and --protocol only when those follow --dd; otherwise the options
         * go to the current service instead. All three are passed to preparePackageContent.
         */
        int gEncStyle = Java2WSDL.SOAP_USE_LITERAL;
        int gBidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
        int soapType = Java2WSDL.PROTOCOL_SOAP11;
        /**
         * Package name, version, namespace, license and dependencies that fill or override the
         * deployment descriptor.
         */
        PackageParams pp = new PackageParams();
        File deploymentDescriptor;
        /**
         * Selects the client branch of doItAll; main sets it only on the holder it creates for
         * client options.
         */
        boolean clientPackage;
    }

    /**
     * Values from -p, --pversion, --license, --library, --tns and --depends/--minversion.
     */
    static class PackageParams {
        public String packageName;

        public String version;

        public String license;

        public boolean library;

        /**
         * Namespace for the package QName and the descriptor; --tns sets it on both holders at
         * once.
         */
        public String tns;

        public boolean clientPackage;

        public String classLoader;

        /**
         * Dependency objects appended by main; transformHolderToPackageContent rejects any entry
         * lacking either a name or a minimum version.
         */
        public List dependencies = new ArrayList();
    }

    /**
     * One --depends entry; main keeps it open until the next --depends or the end of parsing so
     * that a following --minversion can fill it.
     */
    static class Dependency {
        /**
         * Either a plain name or namespace:localName, split at the last colon when the descriptor
         * is filled.
         */
        String packageName;

        String minversion;
    }

    /**
     * Namespace and service local name read from a supplied WSDL by getWSDLParams.
     */
    static class WSDLParams {
        public String endpoint;

        public String serviceName;

        public String tns;
    }

    /**
     * One -a argument with its -x context; files may hold several paths joined by
     * File.pathSeparator until processFileSource splits them.
     */
    static class FileSource {
        public String files;
        public String context;
        /**
         * True when the -a came after -C, so the source is committed to the client holder.
         */
        public boolean client;

        public FileSource() {

        }

        /**
         * Used by processFileSource for split elements, which always get client false; by then the
         * caller has already picked the holder.
         */
        public FileSource(String files, String context, boolean client) {
            this.files = files;
            this.context = context;
            this.client = client;
        }
    }

    /**
     * Private so instances come only from create().
     */
    private CmdPackageTool() {
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static CmdPackageTool create() {
        if (instance == null) {
            instance = new CmdPackageTool();
        }
        return instance;
    }

    /**
     * Exits with status 1 even though only usage was printed; main relies on this to stop before
     * reading args[0] on an empty command line.
     */
    private void helpAndExit() {
        help();
        System.exit(1);
    }

    /**
     * Prints usage only; -h and --help reach it through main, which then returns without
     * packaging.
     */
    private void help() {
        System.out
                .println("Command line tool for creating server and client packages ready for deploy.");
        System.out.println();

        System.out.println("server package creation");
        System.out.println();

        System.out
                .println(" WaspPackager -p package name -o output file [option]*");
        System.out.println();

        System.out.println("client package creation");
        System.out.println();
        System.out.println(" WaspPackager -C -p package name -o output file [option]*");
        System.out.println();

        System.out.println(" -p   - name of created package");
        System.out.println(" -C   - client package");
        System.out.println(" -o   - output jar file");
        System.out.println(" --of - output jar file (force to overwrite)");

        System.out.println();
        System.out.println("options:");
        System.out.println();

        System.out.println("Add new service definition to package");
        System.out.println();
        System.out
                .println(" [-n service name -u service path -c service class");
        System.out.println("  [-w wsdl file [-S wsdl service]]|[--sbs style] [--ses style]]*");
        System.out.println(" [--protocol protocol] -s class directory(where to look for classes to pack)");
        System.out.println();
        System.out.println(" -n         - name of packed service");
        System.out.println(" -u         - service path on server");
        System.out.println(" -c         - full name of service class(including package)");
        System.out.println(" -w         - wsdl file made by yourself");
        System.out.println(" -S         - wsdl service name");
        System.out
                .println(" --sbs      - SOAP Binding style. Can be either \"rpc\" or \"document\"");
        System.out.println("              [Default is \"document\".]");
        System.out
                .println(" --ses      - SOAP Encoding style. Can be either \"literal\" or \"encoded\"");
        System.out.println("              [Default is \"literal\".]");
        System.out
                .println(" --protocol - Specifies SOAP version protocol. Supported protocols are \"soap11\"");
        System.out.println("              for SOAP 1.1 and \"soap12\" for SOAP 1.2.");
        System.out.println("              [Default is \"soap11\".]");
        System.out.println(" -S         - wsdl service name");
        System.out
                .println(" -s         - class directory (where to look for classes to pack)");
        System.out.println();

        System.out.println("Add additional files or directories to package");
        System.out.println();
        System.out.println(" [-a other file source [-x context]]* [-l library name]*");
        System.out.println();
        System.out.println(" -a - additional file source (where to look for other files to pack)");
        System.out
                .println(" -x - context of additional file source in generated file [default=\"\"]");
        System.out.println(" -l - library name - additional class archive(jar,zip)");
        System.out.println();

        System.out.println("Add own deployment descriptor");
        System.out.println();
        System.out
                .println(" [--dd descriptor] [-g [--ses style] [--sbs style] [--protocol protocol]]");
        System.out
                .println(" [-w other wsdl_file]* [-s class directory]");
        System.out.println("");
        System.out
                .println(" -s         - class directory (where to look for classes to pack)");
        System.out.println(" --dd       - deployment descriptor made by yourself");
        System.out.println(" -g         - generate wsdl for services in descriptor");
        System.out
                .println(" --sbs      - SOAP Binding style. Can be either \"rpc\" or \"document\"");
        System.out.println("              [Default is \"document\".]");
        System.out
                .println(" --ses      - SOAP Encoding style. Can be either \"literal\" or \"encoded\"");
        System.out.println("              [Default is \"literal\".]");
        System.out
                .println(" --protocol - Specifies SOAP version protocol. Supported protocols are \"soap11\"");
        System.out.println("              for SOAP 1.1 and \"soap12\" for SOAP 1.2.");
        System.out.println("              [Default is \"soap11\".]");
        System.out.println(" -w         - wsdl file made by yourself");
        System.out
                .println(" -s         - class directory (where to look for classes to pack)");
        System.out.println();

        System.out.println("Define package parameters");
        System.out.println();
        System.out
                .println(" [--library] [--tns targetNamespace] [--pversion version] [--license license]");
        System.out.println(" [--depends package_qname --minversion version]*");
        System.out.println();
        System.out.println(" --library              - this package is shared library [default=false]");
        System.out.println(" --tns targetNamespace  - package target namespace [default=http://my.org]");
        System.out.println(" --pversion version     - version of this package [default=1.0]");
        System.out.println(" --license license      - license of this package [default=http://my.org]");
        System.out.println(" --depends package      - package qname, this package depends on");
        System.out
                .println(" --minversion version   - minimum version of package, this package depends on");
        System.out.println();

        System.out.println();
        System.out.println("Other");
        System.out.println();

        System.out.println(" --help    - this help screen");
        System.out.println(" --version - version of this tool");
    }

    /**
     * Letters followed by ':' take an argument, while C, h and g take none. The leading '-' makes
     * Getopt return non-option words as code 1, which main treats as an ordering error. -v is not
     * listed, so the version is reached only through --version.
     */
    private String createShortOpts() {
        String shortopts =

                "-:"
                + "p:"
                + "o:"
                + "t:"
                + "n:"
                + "u:"
                + "c:"
                + "s:"
                + "l:"
                + "w:"
                + "C"
                + "h"
                + "a:"
                + "g"
                + "x:"
                + "S:";
        return shortopts;
    }

    /**
     * Maps each long option to the code main's switch handles; --help shares 'h' with -h, and
     * --protocol maps to 10, which has no short form. serverURL, overviewURL, hasClient, package,
     * config, desc and client are accepted, and main only prints a warning for them.
     */
    private LongOpt[] createLongOpts() {
        // argument kinds: 0 = no argument, 2 = optional argument
        LongOpt[] longopts =
                {
                 new LongOpt("of", 2, null, 'f'),
                 new LongOpt("help", 0, null, 'h'),
                 new LongOpt("version", 0, null, 'v'),

                 new LongOpt("dd", 2, null, 'D'),

                 new LongOpt("pversion", 2, null, 'V'),
                 new LongOpt("license", 2, null, 'R'),
                 new LongOpt("tns", 2, null, 'Q'),
                 new LongOpt("library", 0, null, 'L'),
                 new LongOpt("client", 2, null, 'K'),

                 new LongOpt("serverURL", 2, null, '3'),
                 new LongOpt("overviewURL", 2, null, '4'),
                 new LongOpt("hasClient", 0, null, '5'),
                 new LongOpt("package", 2, null, '6'),
                 new LongOpt("config", 2, null, '7'),
                 new LongOpt("desc", 2, null, '8'),
                 new LongOpt("depends", 2, null, 'd'),
                 new LongOpt("minversion", 2, null, 'M'),
                 new LongOpt("ses", 2, null, '['), // SOAP encoding style
                 new LongOpt("sbs", 2, null, ']'), // SOAP binding style
                 new LongOpt("protocol",2,null,10)
                                   // soap protocol version 
                };
        return longopts;
    }

    /**
     * Called for --version; main returns right after, so no package is built even if other options
     * came before it.
     */
    private static void printVersion() {
        // display version info
        System.out.println("");
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    /**
     * Builds and writes one package from a holder. The order matters: the overwrite question comes
     * first so a refusal stops before any content work, then the content is assembled, and only
     * then is a missing output file reported. A null holder does nothing.
     */
    private void doItAll(InputArgsHolder iah) throws PackageMakerException {

        // Both helper and creator are obtained before the null check; the helper is used only for
        // server packages.
        PackageContentHelper pch = PackageContentHelperImpl.create();
        PackageCreator pc = PackageCreatorFactoryImpl.instance().create();
        if (iah != null) {
            // Built for both package kinds, though only the server path uses it, for service
            // classes and preparePackageContent.
            ClassLoader loader = createLoader(iah);

            PackageContent pack = null;
            ClientPackageContent clientPack = null;
            if (iah.jarFile != null) {
                try {
                    // The question is asked only when the file already exists and --of was not
                    // given; with --of the existing file is simply replaced.
                    if (iah.jarFile.exists() && !iah.forceOverwrite) {
                        String answer = "";
                        boolean answered = false;

                        // The answer is recognised by its line ending, so the platform separator
                        // is used: on Windows "yes" arrives as y, e, s, CR, LF, and the last two
                        // characters are stripped before comparing.
                        String lineSeparator = System.getProperty("line.separator");
                        while (!answered) {

                            System.out
                                    .println("Output file of specified name already exists. Overwrite? (yes or no)");
                            int ch = -1;
                            StringBuffer stringBuffer = new StringBuffer();
                            // Reads one character at a time until the buffer ends with the
                            // separator or input ends. If input ends early, a later attempt finds
                            // an empty buffer, the substring below throws, and the catch turns
                            // that into a PackageMakerException.
                            while ((ch = System.in.read()) != -1) {
                                stringBuffer.append((char) ch);
                                if (stringBuffer.toString().endsWith(lineSeparator)) {
                                    break;
                                }

                            }

                            answer =
                                    stringBuffer.toString().substring(0,
                                            stringBuffer.length() - lineSeparator.length());

                            // Anything other than yes or no, in any letter case, prints a blank
                            // line and asks again.
                            if (!answer.equalsIgnoreCase("yes") && !answer.equalsIgnoreCase("no")) {
                                System.out.println("");

                            } else {
                                answered = true;
                            }
                        }
                        // Only an explicit no stops here; yes falls through and the file is
                        // replaced when the jar stream is opened.
                        if (answer.equalsIgnoreCase("no")) {
                            throw new PackageMakerException(
                                    "Unable to create package: existing output file forbidden to be overwritten.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new PackageMakerException("Unable to create package:" + e.getMessage());
                }
            }

            // A server package needs -p or --dd; with only --dd the package name is taken from the
            // descriptor's name.
            if (!iah.clientPackage) {
                //server package
                if (iah.pp.packageName == null && iah.deploymentDescriptor == null) {
                    throw new PackageMakerException("Package name or deployment descriptor must be specified.");
                } else if (iah.pp.packageName == null && iah.deploymentDescriptor != null) {
                    iah.pp.packageName = readDeploymentDescriptor(iah.deploymentDescriptor).getName();
                }
                // Content is built before setWSDLParams runs, but both work on the same
                // ServiceInfoHolder objects, which preparePackageContent receives next.
                pack = transformHolderToPackageContent(iah, loader);

                // For each service that brought its own WSDL, this switches off WSDL generation
                // and fixes the WSDL service QName.
                setWSDLParams(iah.serviceInfos);

                try {
                    // A --dd descriptor without a name leaves packageName null, which is caught
                    // here before the QName is built.
                    if (iah.pp.packageName == null) {
                        throw new PackageMakerException("Package name must be specified");
                    }
                    // The package QName pairs --tns with the package name; the -g flag and the
                    // package-wide binding, encoding and SOAP version are passed on unchanged.
                    pack = pch.preparePackageContent(pack, iah.serviceInfos, loader, new QName(iah.pp.tns,
                            iah.pp.packageName), iah.generateWSDL, iah.gBidStyle, iah.gEncStyle, iah.soapType);
                } catch (PackageContentException e) {
                    throw new PackageMakerException("Unable to create package:" + e.getMessage());
                }

            } else {
                //client package
                clientPack = transformHolderToClientPackageContent(iah);

            }

            // The output file is checked only after content is built, so content errors are
            // reported first.
            if (iah.jarFile != null) {
                //output file specified
                try {
                    // FileOutputStream truncates an existing file at this point, after the
                    // overwrite question has been settled.
                    JarOutputStream jos = new JarOutputStream(new FileOutputStream(iah.jarFile));
                    if (!iah.clientPackage) {
                        pc.makePackage(jos, pack, null);
                    } else {
                        pc.makeClientPackage(jos, clientPack, null);
                    }
                    // Closing completes the jar archive, so it has to follow makePackage or
                    // makeClientPackage.
                    jos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new PackageMakerException("Unable to create package:" + e.getMessage());
                }

            } else {
                throw new PackageMakerException("Output file wasn't specified");
            }
            System.out.println("Package successfully created");
        }
    }

    /**
     * Class directories come first and libraries after them, so a class present in both is loaded
     * from the directory. With two -s directories and one -l archive the array has three slots and
     * the archive goes to index 2. Directories are made canonical before conversion; libraries are
     * converted as given. The system class loader is the parent, so classes it can see take
     * precedence over both.
     */
    private ClassLoader createLoader(InputArgsHolder iah) throws PackageMakerException {
        URL[] urls = new URL[iah.inputDirs.size() + iah.libs.size()];
        try {
            for (int i = 0; i < iah.inputDirs.size(); i++) {
                urls[i] = ((File) iah.inputDirs.elementAt(i)).getCanonicalFile().toURL();
            }
            for (int i = 0; i < iah.libs.size(); i++) {
                urls[i + iah.inputDirs.size()] = ((File) iah.libs.elementAt(i)).toURL();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new PackageMakerException("Unable to create classloader:" + e.getMessage());
        }
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        return loader;
    }

    /**
     * Splits an -a value at File.pathSeparator into one FileSource per element, each with the same
     * context. A separator is appended first so the last element is also closed by one: on Unix
     * "docs:img" becomes "docs:img:", giving "docs" and then "img". Two separators in a row yield
     * an empty element.
     */
    private Vector processFileSource(FileSource fs) {
        Vector retList = new Vector();
        String line = fs.files;
        int pos = 0;
        int prev = 0;
        if (!line.endsWith(File.pathSeparator)) {
            line = line + File.pathSeparator;
        }
        pos = line.indexOf(File.pathSeparator);
        while (pos < line.length() && pos > -1) {
            String element = line.substring(prev, pos);
            // prev marks the start of the next element, one past the separator just found.
            prev = pos + 1;
            pos = line.indexOf(File.pathSeparator, pos + 1);
            retList.add(
                    new FileSource(
                            element,
                            fs.context,
                            false));
        }

        return retList;
    }

    /**
     * Splits like processFileSource, but each element becomes a File appended to inputList, which
     * is also returned; main stores the result back into the same field, so repeated -s or -l
     * options accumulate.
     */
    private Vector processSeparatedInput(String line, Vector inputList) {
        Vector sourceList = inputList;
        int pos = 0;
        int prev = 0;
        if (!line.endsWith(File.pathSeparator)) {
            line = line + File.pathSeparator;
        }
        pos = line.indexOf(File.pathSeparator);
        while (pos < line.length() && pos > -1) {
            String element = line.substring(prev, pos);
            prev = pos + 1;
            pos = line.indexOf(File.pathSeparator, pos + 1);
            sourceList.add(new File(element));
        }
        return sourceList;
    }

    /**
     * Reads a descriptor file through a builder with resolving turned off, passing the file's URL
     * string. Builder creation errors and read errors are reported with different messages.
     */
    private DeploymentDescriptor readDeploymentDescriptor(File source) throws PackageMakerException {
        Builder b = null;
        try {
            b = (new BuilderImpl.BuilderFactoryImpl()).createBuilder();
            b.setResolvingMode(Builder.RESOLVING_OFF);
        } catch (DeploymentException e) {
            throw new PackageMakerException("Unable to create new deployment descriptor:" + e.getMessage());
        }
        try {
            DeploymentDescriptor dd = b.read(source.toURL().toString());
            return dd;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackageMakerException("Unable to read deployment descriptor:" + e.getMessage());
        }

    }

    /**
     * Builds client content: a descriptor from --dd or a new one from -p, then package options
     * override it and the package is marked as a client package. Only class directories and -a
     * files are packed; libraries, WSDL files and dependencies are not used here.
     */
    private ClientPackageContent transformHolderToClientPackageContent(InputArgsHolder iah)
            throws PackageMakerException {
        ClientPackageContent pc = ClientPackageContentFactoryImpl.instance().create();
        if (iah.deploymentDescriptor != null) {
            pc.setDeploymentDescriptor(readDeploymentDescriptor(iah.deploymentDescriptor));
        } else {
            try {
                Builder b = (new BuilderImpl.BuilderFactoryImpl()).createBuilder();
                // Without a descriptor, a client package needs -p; the version defaults to
                // DEF_VERSION and the namespace to DEFAULT_PACKAGE_TNS.
                if (iah.pp.packageName == null) {
                    throw new PackageMakerException("Package name has to be specified");
                }
                DeploymentDescriptor dd;
                if (iah.pp.version != null) {
                    dd = b.create(iah.pp.packageName, iah.pp.tns == null ? DEFAULT_PACKAGE_TNS : iah.pp.tns, iah.pp.version);
                } else {
                    dd = b.create(iah.pp.packageName, iah.pp.tns == null ? DEFAULT_PACKAGE_TNS : iah.pp.tns, DEF_VERSION);
                }
                pc.setDeploymentDescriptor(dd);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackageMakerException("Exception while creating deployment descriptor");
            }
        }
        // From here the same steps apply whether the descriptor was read or created.
        DeploymentDescriptor dd = pc.getDeploymentDescriptor();

        try {
            // Values given on the command line take precedence over those in a --dd descriptor;
            // --library can only switch the library flag on, never off.
            if (iah.pp.packageName != null) {
                dd.setName(iah.pp.packageName);
            }
            if (iah.pp.library) {
                dd.setLibrary(iah.pp.library);
            }
            if (iah.pp.tns != null) {
                dd.setTargetNamespace(iah.pp.tns);
            }
            if (iah.pp.license != null) {
                dd.setLicense(new Endpoint(iah.pp.license));
            }
            if (iah.pp.version != null) {
                dd.setVersion(iah.pp.version);
            }
            
            // Set unconditionally, so even a server descriptor read with --dd becomes a client
            // package here.
            dd.setClientPackage(true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackageMakerException("Exception while setting parameters of package");
        }

        // Each class directory is packed whole with the pattern "*".
        Iterator it = iah.inputDirs.iterator();
        while (it.hasNext()) {
            File classSource = (File) it.next();
            pc.addClass(
                    FileContentItemFactoryImpl.instance().create(
                            classSource.getAbsolutePath(),
                            null,
                            null,
                            null,
                            "*",
                            true));
        }

        File file;
        String context;
        it = iah.otherDirs.iterator();
        while (it.hasNext()) {
            FileSource fileSource = (FileSource) it.next();
            file = new File(fileSource.files);
            // A directory's context gains the directory's own name: -a build/web -x docs gives
            // docs/web on Unix, and without -x just web. The conditional binds more weakly than +,
            // so the separator and name are appended to the context only in the -x case.
            if (file.isDirectory()) {
                context =
                        fileSource.context == null ? file.getName() : fileSource.context
                        + File.separator + file.getName();
                pc.addOtherFile(FileContentItemFactoryImpl.instance().create(
                        file.getAbsolutePath(),
                        context,
                        null,
                        null,
                        null,
                        true));
            } else {
                // A single file keeps the -x context as given, which may be null.
                pc.addOtherFile(FileContentItemFactoryImpl.instance().create(
                        file.getAbsolutePath(),
                        fileSource.context,
                        null,
                        null,
                        null,
                        true));
            }
        }

        return pc;
    }

    /**
     * Builds server content in this order: descriptor, package options, dependencies, WSDL files,
     * service class files, class directories, extra files, libraries.
     */
    private PackageContent transformHolderToPackageContent(InputArgsHolder iah, ClassLoader loader)
            throws PackageMakerException {
        PackageContent pc = PackageContentFactoryImpl.instance().create();
        if (iah.deploymentDescriptor != null) {
            pc.setDeploymentDescriptor(readDeploymentDescriptor(iah.deploymentDescriptor));
        } else {
            try {
                // Unlike the client path, there is no namespace default here, so without --tns a
                // null namespace reaches Builder.create.
                Builder b = (new BuilderImpl.BuilderFactoryImpl()).createBuilder();
                DeploymentDescriptor dd;
                if (iah.pp.version != null) {
                    dd = b.create(iah.pp.packageName, iah.pp.tns, iah.pp.version);
                } else {
                    dd = b.create(iah.pp.packageName, iah.pp.tns, DEF_VERSION);
                }
                pc.setDeploymentDescriptor(dd);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackageMakerException("Exception while creating deployment descriptor");
            }
        }
        DeploymentDescriptor dd = pc.getDeploymentDescriptor();

        try {
            // Command-line values override the descriptor; the library and client flags can only
            // be turned on.
            if (iah.pp.packageName != null) {
                dd.setName(iah.pp.packageName);
            }
            if (iah.pp.library) {
                dd.setLibrary(iah.pp.library);
            }
            if (iah.pp.tns != null) {
                dd.setTargetNamespace(iah.pp.tns);
            }
            if (iah.pp.license != null) {
                dd.setLicense(new Endpoint(iah.pp.license));
            }
            if (iah.pp.version != null) {
                dd.setVersion(iah.pp.version);
            }
            if (iah.pp.clientPackage) {
                dd.setClientPackage(iah.pp.clientPackage);
            }

            Iterator it = iah.pp.dependencies.iterator();

            while (it.hasNext()) {
                Dependency dep = (Dependency) it.next();
                String pname = dep.packageName;
                // The minimum version is checked before the name, so a --depends without a
                // --minversion fails here.
                if (dep.minversion == null) {
                    throw new PackageMakerException("Minimum version for each dependency has to be specified.");
                }
                if (pname == null) {
                    throw new PackageMakerException("Package name for each dependency has to be specified.");
                }
                QName qname;
                // A name containing colons splits at the last one: "urn:pkgs:core" gives namespace
                // "urn:pkgs" and local part "core"; a name with no colon becomes a QName with only
                // a local part.
                if (pname.indexOf(":") < 0) {
                    qname = new QName(pname);
                } else {
                    qname =
                            new QName(
                                    pname.substring(0, pname.lastIndexOf(":")),
                                    pname.substring(pname.lastIndexOf(":") + 1));
                }

                dd.addDependency(qname, dep.minversion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackageMakerException("Exception while setting parameters of package");
        }
        // Every -w file is parsed again here and added as a separate WSDL entry named after its
        // file name, including files already attached to a service in main.
        File wsdlFile;
        Iterator it = iah.wsdls.iterator();
        while (it.hasNext()) {
            wsdlFile = (File) it.next();
            pc.addWSDL(DefinitionContentItemFactoryImpl.instance().create(null, readWSDL(wsdlFile), wsdlFile.getName()));

        }
        it = iah.serviceInfos.values().iterator();
        PackageContentHelper.ServiceInfoHolder si;
        String pathInPackage;
        String serviceClass;

        while (it.hasNext()) {

            si = (PackageContentHelper.ServiceInfoHolder) it.next();
            serviceClass = si.getServiceClass();
            // A service opened by -n without a -c stops packaging.
            if (serviceClass == null) {
                throw new PackageMakerException("No service class supplied for service:" + si.getServiceName());
            }
            // The class name becomes a resource path, so com.example.Echo gives
            // com/example/Echo.class, loaded through the tool's class loader so that it can come
            // from an -s directory or an -l archive.
            pathInPackage = serviceClass.replace('.', '/');
            serviceClass = pathInPackage + ".class";

            pc.addClass(new ResourceContentItemImpl(serviceClass, serviceClass, null, loader));
            
        }
        File classSource;
        it = iah.inputDirs.iterator();

        // Each class directory is packed whole with the pattern "*", as on the client path.
        while (it.hasNext()) {
            classSource = (File) it.next();
            pc.addClass(
                    FileContentItemFactoryImpl.instance().create(
                            classSource.getAbsolutePath(),
                            null,
                            null,
                            null,
                            "*",
                            true));
        }

        File file;
        String context;
        it = iah.otherDirs.iterator();

        while (it.hasNext()) {
            FileSource fileSource = (FileSource) it.next();
            file = new File(fileSource.files);
            // Same context rule as for client packages: a directory's name is appended to its -x
            // context, or stands alone without one.
            if (file.isDirectory()) {
                context =
                        fileSource.context == null ? file.getName() : fileSource.context
                        + File.separator + file.getName();
                pc.addOtherFile(FileContentItemFactoryImpl.instance().create(
                        file.getAbsolutePath(),
                        context,
                        null,
                        null,
                        null,
                        true));
            } else {
                pc.addOtherFile(FileContentItemFactoryImpl.instance().create(
                        file.getAbsolutePath(),
                        fileSource.context,
                        null,
                        null,
                        null,
                        true));
            }
        }

        File lib;
        it = iah.libs.iterator();
        while (it.hasNext()) {
            lib = (File) it.next();
            // Each -l archive is packed as a library entry by its absolute path.
            pc.addLib(FileContentItemFactoryImpl.instance().create(
                    lib.getAbsolutePath(),
                    null,
                    null,
                    null));
        }

        return pc;
    }

    /**
     * Visits every collected service; those given a WSDL through -w stop asking for a generated
     * WSDL and get their WSDL service name resolved to the WSDL's target namespace plus the
     * matched local name. Services without a WSDL are left for generation.
     */
    private void setWSDLParams(Map serviceInfos) throws PackageMakerException {
        Iterator it = serviceInfos.keySet().iterator();
        while (it.hasNext()) {
            String serviceName = (String) it.next();
            PackageContentHelper.ServiceInfoHolder sih =
                    (PackageContentHelper.ServiceInfoHolder) serviceInfos.get(serviceName);
            if (sih.getWsdl() != null) {
                sih.setCreateWSDL(false);
                WSDLParams wp = getWSDLParams(sih);
                // Any namespace carried over from -S is replaced by the WSDL's target namespace.
                sih.setWsdlServiceName(new QName(wp.tns, wp.serviceName));
            }
        }
    }

    /**
     * Picks the service within a supplied WSDL: with -S it matches by local name only; without -S
     * it accepts the WSDL only when it has exactly one service. Several services without -S, or no
     * services at all, throw.
     */
    private WSDLParams getWSDLParams(PackageContentHelper.ServiceInfoHolder sih) throws PackageMakerException {
        Definition def = sih.getWsdl();
        WSDLParams wp = new WSDLParams();

        wp.tns = def.getTargetNamespace();

        Service wsdlService = null;

        Map wsdlServiceMap = def.getServices();
        Iterator it = wsdlServiceMap.values().iterator();

        if (sih.getWsdlServiceName() != null) {
            // wsdlService is reset after each miss, so it is null after the loop unless a match
            // broke out early.
            while (it.hasNext()) {
                wsdlService = (Service) it.next();
                if (wsdlService.getQName().getLocalPart().equals(sih.getWsdlServiceName().getLocalPart())) {
                    break;
                }
                wsdlService = null;
            }
            if (wsdlService == null) {
                throw new PackageMakerException("Unable to find service in supplied wsdl:"
                        + sih.getWsdlServiceName());
            }

            wp.serviceName = wsdlService.getQName().getLocalPart();

            return wp;
        } else if (wsdlServiceMap.size() == 1) {
            // one service info in wsdl => use it
            wsdlService = (Service) wsdlServiceMap.get(sih.getWsdlServiceName());
            if (wsdlService == null) {
                wsdlService = (Service) it.next();
            }

            wp.serviceName = wsdlService.getQName().getLocalPart();

            return wp;
        } else if (wsdlServiceMap.size() > 1) {
            throw new PackageMakerException("Unable to state service name due to more than one service in wsdl");
        }
        // Reached only when the WSDL has no services and no -S was given; with -S the first branch
        // has already returned or thrown.
        throw new PackageMakerException("Supplied wsdl doesn't contain any service definition");

    }

    /**
     * Turns the file into a canonical URL and parses it with WSDLUtil with no context; path and
     * parse failures both become PackageMakerException.
     */
    private Definition readWSDL(File wsdlFile) throws PackageMakerException {
        String fileURL;
        String context;
        try {
            fileURL = wsdlFile.getCanonicalFile().toURL().toString();
            context = null;
        } catch (Exception e) {
            throw new PackageMakerException("Unable to read supplied wsdl:" + e.getMessage());
        }

        try {
            Definition def = WSDLUtil.readWSDL(context, fileURL);

            return def;
        } catch (Exception mue) {
            throw new PackageMakerException("Unable to read supplied wsdl:" + mue.getMessage());
        }
    }

    /**
     * Parses all options in one pass, then packages. Ordering rules: service options must follow
     * their -n, --minversion must follow its --depends, -x must follow its -a, and most options
     * after -C belong to the client package. When the very first argument is -C only a client
     * package is built; when -C appears later both are built, server first.
     */
    public static void main(String[] args) {
        try {
            CmdPackageTool tool = CmdPackageTool.create();

            // helpAndExit terminates the process, so args[0] below is read only when there is at
            // least one argument.
            if (args == null || args.length == 0) {
                tool.helpAndExit();
            }

            // True only for an exact first argument of -C; a -C further along leaves this false
            // and both packages are built.
            boolean clientOnly = args[0].equals("-C");

            Getopt g =
                    new Getopt(TOOLNAME, args, tool.createShortOpts(), tool.createLongOpts());
            args = g.includeArgFiles();

            int getopt;
            String toolParam;

            // The service, file source and dependency currently being built; each is committed
            // when the next of its kind starts or after the loop.
            PackageContentHelper.ServiceInfoHolder sih = null;
            FileSource fileSource = null;

            InputArgsHolder server_iah = new InputArgsHolder();
            InputArgsHolder client_iah = new InputArgsHolder();
            // Marks the holder so doItAll takes the client branch.
            client_iah.clientPackage = true;

            // Set by --dd; from then on -w only lists files for the package and no longer attaches
            // a WSDL to the current service.
            boolean after_desc = false;
            Dependency dep = null;
            // Turned on by -C; from that point most options fill client_iah instead of server_iah.
            boolean clientPack = false;
            while ((getopt = g.getopt()) != -1) {
                switch (getopt) {
                    // --protocol. After --dd it needs an earlier -g and sets the package-wide SOAP
                    // version, warning and keeping soap11 on unknown values; without --dd it sets
                    // the current service's version, where anything other than soap12 means soap11
                    // with no warning.
                    case 10:
                        if (clientPack) {
                            throw new PackageMakerException(
                                    "Option --protocol has no meaning while creating client package!");
                        }
                        String protocol = g.getOptarg();
                        if (server_iah.deploymentDescriptor != null) {
                            if (!server_iah.generateWSDL) {
                                throw new PackageMakerException("Option --protocol must be preceded by -g if used after --dd option.");
                            }
                            if (protocol.equals("soap12")) {
                                server_iah.soapType = Java2WSDL.PROTOCOL_SOAP12;
                            } else if (!protocol.equals("soap11")) {
                                System.out.println(
                                        "WARNING:Invalid SOAP protocol type specified. Default value(\"soap11\") used.");
                            }
                            break;
                        }

                        if (sih == null) {
                            throw new PackageMakerException("Incorrect order of arguments: service name(-n) "
                                    + "must be specified before service protocol(--protocol):" + protocol);
                        }
                        if (protocol.equals("soap12")) {
                            sih.protocol = Java2WSDL.PROTOCOL_SOAP12;
                        } else {
                            sih.protocol = Java2WSDL.PROTOCOL_SOAP11;
                        }
                        break;
                    // Codes 51 to 56 are the characters '3' to '8' mapped in createLongOpts; they
                    // only print a warning.
                    case 51:
                        System.err.println("Warning: Option \"--serverURL\" is not supported anymore.");
                        break;
                    case 52:
                        System.err.println("Warning: Option \"--overviewURL\" is not supported anymore.");
                        break;
                    // 67 is 'C': routes the options that follow to the client holder.
                    case 67:
                        clientPack = true;
                        break;
                    // Exits with status 1 without printing usage.
                    case 1:
                        // non-option argument
                        System.err.println("Arguments are not in order.\n");

                        System.exit(1);
                        break;
                    case 63:
                        // unknown option or missing argument
                        System.exit(1);
                        break;
                    case 53:
                        System.err.println("Warning: Option \"--hasClient\" is not supported anymore.");
                        break;
                    case 54:
                        System.err.println("Warning: Option \"--package\" is not supported anymore.");
                        break;
                    case 55:
                        System.err.println("Warning: Option \"--config\" is not supported anymore.");
                        break;
                    case 56:
                        System.err.println("Warning: Option \"--desc\" is not supported anymore.");
                        break;
                    // 68 is 'D' from --dd: the descriptor goes to whichever holder is active.
                    case 68:
                        if (!clientPack) {
                            server_iah.deploymentDescriptor = new File(g.getOptarg());
                        } else {
                            client_iah.deploymentDescriptor = new File(g.getOptarg());
                        }
                        after_desc = true;
                        break;
                    // 115 is 's': class directories, path-separated, added to the active holder.
                    case 115:
                        toolParam = g.getOptarg();

                        if (!clientPack) {
                            server_iah.inputDirs =
                                    tool.processSeparatedInput(toolParam, server_iah.inputDirs);
                        } else {
                            client_iah.inputDirs =
                                    tool.processSeparatedInput(toolParam, client_iah.inputDirs);
                        }
                        break;
                    case 75:
                        System.err.println("Warning: Option \"--client\" is not supported anymore.");
                        break;
                    // 76 is 'L' from --library.
                    case 76:
                        if (!clientPack) {
                            server_iah.pp.library = true;
                        } else {
                            client_iah.pp.library = true;
                        }
                        break;
                    // 99 is 'c': for a server package it needs an open -n service that has no
                    // class yet; in client mode the class name is only collected.
                    case 99:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            if (sih == null) {
                                throw new PackageMakerException("Incorrect order of arguments(classes): "
                                        + "service name(-n) must be specified before service class(-c):"
                                        + toolParam);
                            }
                            if (sih.getServiceClass() != null) {
                                throw new PackageMakerException("Incorrect order of arguments(classes):"
                                        + "more than one classes(-c) defined for one service:"
                                        + sih.getServiceName());
                            }
                            server_iah.serviceClasses.add(toolParam);
                            sih.setServiceClass(toolParam);

                        } else {
                            client_iah.serviceClasses.add(g.getOptarg());
                        }
                        break;
                    // 117 is 'u': endpoint of the current service, at most one per service;
                    // ignored after -C.
                    case 117:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            if (sih == null) {
                                throw new PackageMakerException("Incorrect order of arguments(endpoint): "
                                        + "service name(-n) must be specified before uri(-u). See help for mor details.");
                            }
                            if (sih.getEndpoint() != null) {
                                throw new PackageMakerException("Incorrect order of arguments(endpoint): only one uri (-u) "
                                        + "can be defined for one service:" + sih.getServiceName());
                            }
                            sih.setEndpoint(toolParam);
                        }
                        break;
                    // 110 is 'n': closes the current service into the map and opens a new one that
                    // asks for generated WSDL until a -w supplies one. Ignored after -C, so later
                    // -S or -w options still land on the last server service.
                    case 110:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            if (sih != null) {
                                server_iah.serviceInfos.put(sih.getServiceName(), sih);
                            }
                            sih = new PackageContentHelper.ServiceInfoHolder();
                            sih.setServiceName(toolParam);
                            sih.setCreateWSDL(true);
                        }
                        break;
                    // 119 is 'w': attached to the current service only before any --dd and only if
                    // that service has no WSDL yet; the file is listed for the server package in
                    // every case, even after -C.
                    case 119:
                        toolParam = g.getOptarg();
                        File wsdlFile = new File(toolParam);
                        if (!after_desc) {
                            if (sih != null && sih.getWsdl() == null) {
                                sih.setWsdl(tool.readWSDL(wsdlFile));
                                sih.setWsdlURI(wsdlFile.getName());
                            }
                        }
                        server_iah.wsdls.add(wsdlFile);
                        break;
                    // 112 is 'p': one per holder; a second -p for the same side throws.
                    case 112:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            if (server_iah.pp.packageName != null) {
                                throw new PackageMakerException("Incorrect number of arguments: -p was used twice.");
                            }
                            server_iah.pp.packageName = toolParam;
                        } else {
                            if (client_iah.pp.packageName != null) {
                                throw new PackageMakerException("Incorrect number of arguments: -p was used twice.");
                            }
                            client_iah.pp.packageName = toolParam;
                        }
                        break;
                    // 111 is 'o': a later -o or --of replaces the earlier file.
                    case 111:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            server_iah.jarFile = new File(toolParam);
                        } else {
                            client_iah.jarFile = new File(toolParam);
                        }
                        break;
                    // 108 is 'l': libraries, path-separated.
                    case 108:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            server_iah.libs = tool.processSeparatedInput(toolParam, server_iah.libs);
                        } else {
                            client_iah.libs = tool.processSeparatedInput(toolParam, client_iah.libs);
                        }
                        break;
                    // 102 is 'f' from --of.
                    case 102:
                        // file forced to be overwritten
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            server_iah.jarFile = new File(toolParam);
                            server_iah.forceOverwrite = true;
                        } else {
                            client_iah.jarFile = new File(toolParam);
                            client_iah.forceOverwrite = true;
                        }
                        break;
                    // 118 is 'v' from --version: prints and returns, building nothing.
                    case 118:
                        // --version

                        printVersion();

                        return;
                    // 97 is 'a': commits the previous -a to the holder it was opened for, then
                    // opens a new one marked by the current mode.
                    case 97:
                        toolParam = g.getOptarg();
                        if (fileSource != null) {
                            if (!fileSource.client) {
                                server_iah.otherDirs.addAll(tool.processFileSource(fileSource));
                            } else {
                                client_iah.otherDirs.addAll(tool.processFileSource(fileSource));
                            }
                        }
                        fileSource = new FileSource();
                        if (clientPack) {
                            fileSource.client = true;
                        }
                        fileSource.files = toolParam;
                        break;
                    // 120 is 'x': sets the context of the latest -a only once; an -x before any
                    // -a, or a second -x, is ignored.
                    case 120:
                        // -x
                        toolParam = g.getOptarg();
                        if (fileSource != null) {
                            if (fileSource.context == null) {
                                fileSource.context = toolParam;
                            }
                        }
                        break;
                    // 100 is 'd' from --depends: commits the previous dependency and opens a new
                    // one; ignored after -C.
                    case 100:
                        toolParam = g.getOptarg();

                        if (!clientPack) {
                            if (dep != null) {
                                server_iah.pp.dependencies.add(dep);
                            }

                            dep = new Dependency();
                            dep.packageName = toolParam;
                        }
                        break;
                    // 77 is 'M' from --minversion: fills the open dependency once; a second value
                    // for it throws, and with no open dependency the value is dropped.
                    case 77: {
                        toolParam = g.getOptarg();

                        if (!clientPack) {
                            if (dep != null) {
                                if (dep.minversion == null) {
                                    dep.minversion = toolParam;
                                } else {
                                    throw new PackageMakerException("Incorrect order of arguments:"
                                            + "minimum version(--minversion) has to be after dependency package(--depends)");
                                }
                            }
                        }
                        break;
                    }

                    // 81 is 'Q' from --tns: applies to both holders regardless of -C.
                    case 81: {
                        toolParam = g.getOptarg();
                        server_iah.pp.tns = toolParam;
                        client_iah.pp.tns = toolParam;
                        break;
                    }

                    // 82 is 'R' from --license; kept as text and turned into an Endpoint when the
                    // descriptor is filled.
                    case 82:
                        if (!clientPack) {
                            toolParam = g.getOptarg();
                            server_iah.pp.license = toolParam;
                        } else {
                            toolParam = g.getOptarg();
                            client_iah.pp.license = toolParam;
                        }
                        break;

                    // 83 is 'S': WSDL service name for the current service, stored with no
                    // namespace until setWSDLParams resolves it; a second -S for one service
                    // throws.
                    case 83: {
                        toolParam = g.getOptarg();

                        if (sih == null) {
                            throw new PackageMakerException("Incorrect order of arguments:"
                                    + "service name(-n) must be specified before wsdl service name(-S):"
                                    + toolParam);
                        }
                        if (sih.getWsdlServiceName() == null) {
                            sih.setWsdlServiceName(new QName("", toolParam));
                        } else {
                            throw new PackageMakerException("Incorrect order of arguments: "
                                    + "more than one wsdl service name specified for service:" + sih.getServiceName());
                        }
                        break;
                    }

                    // 86 is 'V' from --pversion.
                    case 86:
                        if (!clientPack) {
                            server_iah.pp.version = g.getOptarg();
                        } else {
                            client_iah.pp.version = g.getOptarg();
                        }
                        break;
                    // 91 is '[' from --ses: without --dd it sets the current service's encoding
                    // and requires an -n; after --dd it sets the package-wide style. Letter case
                    // is ignored, and unknown values fall back to literal with a warning. Ignored
                    // after -C.
                    case 91:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            if (server_iah.deploymentDescriptor == null) {
                                if (sih != null) {

                                    if (toolParam.equalsIgnoreCase("ENCODED")) {
                                        sih.setEncodingStyle(Java2WSDL.SOAP_USE_ENCODED);
                                    } else if (toolParam.equalsIgnoreCase("LITERAL")) {
                                        sih.setEncodingStyle(Java2WSDL.SOAP_USE_LITERAL);
                                    } else {
                                        sih.setEncodingStyle(Java2WSDL.SOAP_USE_LITERAL);
                                        System.out.println(
                                                "WARNING:Invalid SOAP encoding style specified."
                                                + "Default value(\"literal\") used.");
                                    }

                                } else {
                                    throw new PackageMakerException(
                                            "Incorrect order of arguments: service name(-n) "
                                            + "must be specified before soap encoding style(--ses). See help for mor details.");
                                }
                            } else {
                                if (toolParam.equalsIgnoreCase("ENCODED")) {
                                    server_iah.gEncStyle = Java2WSDL.SOAP_USE_ENCODED;
                                } else if (toolParam.equalsIgnoreCase("LITERAL")) {
                                    server_iah.gEncStyle = Java2WSDL.SOAP_USE_LITERAL;
                                } else {
                                    server_iah.gEncStyle = Java2WSDL.SOAP_USE_LITERAL;
                                    System.out.println(
                                            "WARNING:Invalid SOAP encoding style specified."
                                            + "Default value(\"literal\") used.");
                                }
                            }
                        }
                        break;
                    // 93 is ']' from --sbs: same routing as --ses, with document as the fallback
                    // binding.
                    case 93:
                        toolParam = g.getOptarg();
                        if (!clientPack) {
                            if (server_iah.deploymentDescriptor == null) {
                                if (sih != null) {
                                    if (toolParam.equalsIgnoreCase("RPC")) {
                                        sih.setBindingStyle(Java2WSDL.BINDING_STYLE_RPC);
                                    } else if (toolParam.equalsIgnoreCase("DOCUMENT")) {
                                        sih.setBindingStyle(Java2WSDL.BINDING_STYLE_DOCUMENT);
                                    } else {
                                        sih.setBindingStyle(Java2WSDL.BINDING_STYLE_DOCUMENT);
                                        System.out.println(
                                                "WARNING:Invalid SOAP binding style specified."
                                                + "Default value(\"document\") used.");
                                    }

                                } else {
                                    throw new PackageMakerException(
                                            "Incorrect order of arguments: service name(-n) "
                                            + "must be specified before soap binding style style(--sbs). See help for mor details.");
                                }

                            } else {
                                if (toolParam.equalsIgnoreCase("RPC")) {
                                    server_iah.gBidStyle = Java2WSDL.BINDING_STYLE_RPC;
                                } else if (toolParam.equalsIgnoreCase("DOCUMENT")) {
                                    server_iah.gBidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
                                } else {
                                    server_iah.gBidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
                                    System.out.println(
                                            "WARNING:Invalid SOAP binding style specified."
                                            + "Default value(\"document\") used.");
                                }
                            }
                        }
                        break;

                    // 103 is 'g': asks for WSDL generation for the services of a --dd descriptor;
                    // always set on the server holder.
                    case 103:
                        server_iah.generateWSDL = true;
                        break;
                    // 116 is 't': only prints a warning.
                    case 116:
                        System.err.println("Warning: Option \"-t\" is not supported anymore.");
                        break;

                    // 104 is 'h' from -h or --help: prints usage and returns without packaging.
                    case 104:
                        tool.help();

                        return;

                    // Any other code returns quietly without building anything.
                    default:
                        return;
                }
            }

            // Commits the last service, file source and dependency, which no later option closed.
            if (sih != null) {
                server_iah.serviceInfos.put(sih.getServiceName(), sih);
            }
            if (fileSource != null) {
                if (fileSource.client) {
                    client_iah.otherDirs.addAll(tool.processFileSource(fileSource));
                } else {
                    server_iah.otherDirs.addAll(tool.processFileSource(fileSource));
                }
            }
            if (dep != null) {
                server_iah.pp.dependencies.add(dep);
            }

            //create package or packages
            if (clientOnly) {
                // Only the client holder is packaged; server-side options given in the same
                // command are dropped.
                tool.doItAll(client_iah);
            } else if (clientPack) {
                // When -C came later, the client package borrows the server's -p name if it has
                // none of its own, and the server package is built first, so a server failure
                // leaves no client jar.
                if (client_iah.pp.packageName == null) {
                    client_iah.pp.packageName = server_iah.pp.packageName;
                }
                tool.doItAll(server_iah);
                tool.doItAll(client_iah);
            } else {
                tool.doItAll(server_iah);
            }

        } catch (PackageMakerException e) {
            // Both parsing and packaging errors end here with status 1.
            e.printStackTrace();
            System.exit(1);
        }

    }
}
