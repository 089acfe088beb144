/*
 * Command-line tool that deploys, undeploys or lists packages on a WASP server. main parses the
 * arguments with Getopt into a DeployParams object held in the static deployParams field. doIt
 * then picks one action and hands off to doDeploy, doUndeploy or doListing. Each of these first
 * sets credentials on the shared static deployer and then calls it with the server URL. A deploy
 * sends either a jar stream opened while parsing -j or a package built from a service class; an
 * undeploy names the package directly or reads its name from a jar's descriptor. Failures surface
 * as DeployException, which main turns into a message and exit status 1.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.packagemaker.PackageContentHelper;
import com.garnetor.wasp.tools.deployment.packagemaker.PackageContentHelperImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.ixretia.getopt.Getopt;
import org.ixretia.getopt.LongOpt;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;

public class CmdDeployTool {

    private static final Category cat = Category.getCategory("com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool");

    private static final String DEF_PACK_TNS = "http://my.org";

    /**
     * Jar entry that getPackageName searches for; it must match the entry name exactly, including
     * case and the forward slash.
     */
    private static final String DD_FILENAME = "WASP-INF/package.xml";

    /**
     * Cast to the implementation so this class can set its provider field and call
     * checkAnRequirements; setCredentials stores the chosen provider here, so later server calls
     * use it.
     */
    static DeployToolImpl deployer = (DeployToolImpl) DeployToolImpl.create();

    /**
     * Starts with an instance so main's catch and finally can read verbose and jarInputStream even
     * when Getopt fails before main assigns a fresh object.
     */
    static DeployParams deployParams = new DeployParams();

    //resource bundle
    private static ResourceBundle bundles =
        ResourceBundle.getBundle("com/garnetor/wasp/tools/deployment/deploytool/MessagesBundle", Locale.getDefault());

    private CmdDeployTool() {
    }

    public static void main(String[] args) {
        try {

            // No arguments at all prints the help text and exits with status 1, before Getopt is
            // built.
            if (args == null || args.length == 0) {
                help();
                System.exit(1);
            }

            Getopt g = new Getopt("deployTool", args, createShortOpts(), createLongOpts());
            args = g.includeArgFiles();
            // The private helpers read this static field rather than their dp argument, so doIt
            // must receive this same object, as it does here, for both views to agree.
            deployParams = new DeployParams();

            //get comand line options
            getOptions(g, deployParams);

            doIt(deployParams);
        } catch (Exception e) {
            // With --verbose the full stack trace is printed; otherwise only the message, for
            // example "Error during deploying. Service uri has to be specified".
            if (deployParams.verbose) {
                e.printStackTrace();
            } else {
                System.err.println(e.getMessage());
            }
            System.exit(1);
        } finally {
            // The stream opened by -j in getOptions stays open through the whole action and is
            // closed only here.
            if (deployParams.jarInputStream != null) {
                try {
                    deployParams.jarInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    //do stuff according to given deployParams object - deploying, undeploying...
    public static void doIt(DeployParams dp) throws DeployException {

        // Do nothing if needed
        if (dp.noAction) return;

        // Deploy tool can not work without an URL.
        if (dp.url == null) {
            throw new DeployException("Server URL is not specified. Please use '-t' option. ");
        }

        // The first set flag wins, in the order deploy, undeploy, list. -d and -w clear each
        // other, so the last of them on the command line decides.
        if (dp.deploy) {
            // Deploy and undeploy default the context to the empty string, but a listing leaves it
            // null, which printOutPackages reads as no context filter.
            if (dp.packageContext == null) {
                // setup default packag context parameter
                dp.packageContext = "";
            }

            doDeploy(dp);
        } else if (dp.undeploy) {
            if (dp.packageContext == null) {
                // setup default packag context parameter
                dp.packageContext = "";
            }

            doUndeploy(dp);
        } else if (dp.list) {
            doListing(dp);
        } else {
            System.out.println("Wrong action specified");
        }
    }

    /**
     * An explicit --secprovider always wins; otherwise the deployer reports what the URL requires,
     * and the provider is set only when that list is non-empty. With no provider and no
     * requirements, deployer.provider keeps any earlier value.
     */
    private static void setCredentials(DeployParams dp) throws DeployException {
        if (dp.provider != null) {
            deployer.provider = ToolsSetup.setCredentials(new String[] { dp.provider }, dp.userName, dp.password);
        } else {
            String[] reqs = deployer.checkAnRequirements(dp.url);
            if (reqs.length > 0) {
                deployer.provider = ToolsSetup.setCredentials(reqs, dp.userName, dp.password);
            }
        }

        if (deployer.provider != null) {
            System.out.println("  using security provider:" + deployer.provider);
        }

    }

    private static void doDeploy(DeployParams dp) throws DeployException {

        File tmpPackageFile = null;

        try {

            // At least one package source must be given: a -j stream, a -c class name or a preset
            // service class. Otherwise the deploy fails with this message before any server call.
            if ((deployParams.jarFile != null) || (deployParams.className != null) || (deployParams.serviceClass != null)
                || (deployParams.jarInputStream != null)) {
                if (deployParams.url == null) {
                    throw new DeployException("Package jar name or className" + " or destination url is not specified");
                }
            } else {
                throw new DeployException("Package jar name or className" + " or destination url is not specified");
            }

            // set credentials 
            setCredentials(deployParams);

            org.ixretia.wasp.admin.Package p = null;

            // With no class given, the jar stream from -j is sent as is. When called through doIt
            // the context is never null here, so the four-argument deploy is the one used.
            if (deployParams.className == null && deployParams.serviceClass == null) {
                // deploying of the jar package

                if (deployParams.packageContext != null) {
                    p =
                        deployer.deploy(
                            deployParams.jarInputStream,
                            deployParams.url,
                            deployParams.packageContext,
                            deployParams.disabled);
                } else {
                    p = deployer.deploy(deployParams.jarInputStream, deployParams.url, deployParams.disabled);
                }

            } else {
                // create package from the class
                Class serviceClass = deployParams.serviceClass;

                ClassLoader customClassLoader = null;
                // --classpath makes the class load through a URL class loader whose parent is this
                // tool's loader. Without it, Class.forName uses this class's own loader.
                if (deployParams.classPath != null) {
                    customClassLoader = getCustomClassLoader(deployParams.classPath);
                }

                // try to load class
                try {
                    // A service class already set on DeployParams takes precedence over -c, and is
                    // used without reloading.
                    if (serviceClass == null) {
                        if (customClassLoader == null) {
                            serviceClass = Class.forName(deployParams.className);
                        } else {
                            serviceClass = Class.forName(deployParams.className, true, customClassLoader);
                        }
                    }
                } catch (ClassNotFoundException exc) {
                    throw new DeployException("Cannot load class " + deployParams.className);
                }

                if (serviceClass == null) {
                    throw new DeployException("Cannot load class " + deployParams.className);
                }

                // Deploying from a class requires the -u endpoint. The binding style, encoding and
                // protocol default to document, literal and SOAP 1.1 unless --sbs, --ses or
                // --protocol change them.
                if (deployParams.uri == null) {
                    throw new DeployException("Service uri has to be specified");
                }

                PackageContentHelper pch = PackageContentHelperImpl.create();

                PackageContentHelper.ServiceInfoHolder sholder = new PackageContentHelper.ServiceInfoHolder();
                sholder.setServiceClass(serviceClass.getName());
                sholder.setEndpoint(deployParams.uri);
                sholder.setBindingStyle(deployParams.bidStyle);
                sholder.setEncodingStyle(deployParams.encStyle);
                sholder.setProtocol(deployParams.protocol);
                sholder.setCreateWSDL(true);

                //note: using of an URL class loader is not necessary because of the parameter serviceClass,
                //which is already loaded by the customClassLoader

                PackageContent pc =
                    pch.preparePackageContent(sholder, serviceClass.getClassLoader(), deployParams.packageName);

                if (deployParams.packageContext != null) {
                    p = deployer.deploy(pc, deployParams.url, deployParams.packageContext, deployParams.disabled);
                } else {
                    p = deployer.deploy(pc, deployParams.url, "", deployParams.disabled);
                }
            }
            if (p != null) {
                System.out.println("Succesfully deployed.");
            }
        } catch (Exception e) {
            // Every failure in the block, including the DeployExceptions thrown above, is
            // rewrapped with this prefix and keeps the original as its cause.
            throw new DeployException("Error during deploying. " + (e.getMessage() != null ? e.getMessage() : ""), e);
        } finally {
            if (tmpPackageFile != null) {
                deployParams.jarFile = null;
                tmpPackageFile.delete();
            }
        }
    }

    private static void doUndeploy(DeployParams dp) throws DeployException {
        try {

            // An undeploy needs the package's qualified name, given by -p or read from the
            // descriptor inside the -j jar; -p wins when both are present.
            if (deployParams.packageName == null && deployParams.jarFile == null) {
                throw new DeployException("Package jar file name or package name is not specified");
            }

            // set credentials 
            setCredentials(deployParams);

            if (deployParams.packageName == null) {

                try {
                    deployParams.packageName = getPackageName(deployParams.jarFile);
                } catch (Exception e) {
                    // Appending the exception puts its toString, class name included, into the
                    // message, which the outer catch then prefixes again.
                    throw new DeployException("Cannot get package name from the given JAR file." + e);
                }

                if (deployParams.packageName == null) {
                    throw new DeployException("Cannot get package name from the given JAR file.");
                }
            }

            // The server identifies the package by context plus qualified name; the context is the
            // empty string unless -C was given.
            org.ixretia.wasp.admin.Package pack =
                new org.ixretia.wasp.admin.Package(
                    deployParams.packageContext,
                    dp.packageName.getNamespaceURI(),
                    dp.packageName.getLocalPart());

            // force comes from -f; its effect on the server side is left to the deployer.
            deployer.undeploy(deployParams.url, pack, deployParams.force);

        } catch (Exception e) {
            throw new DeployException(
                "Error occurs during undeploying. " + (e.getMessage() != null ? e.getMessage() : ""),
                e);
        }

        // Reached only when undeploy returned without throwing, since every failure above leaves
        // through the catch.
        System.out.println(bundles.getString("deploytool.undeployend"));
    }

    private static void doListing(DeployParams dp) throws DeployException {

        // Already checked in doIt, but this keeps the method usable on its own; here a missing URL
        // exits with status 1 instead of throwing.
        if (dp.url == null) {
            System.err.println("URL of WASP Server must be set.");
            System.exit(1);
        }

        // set credentials 
        setCredentials(deployParams);

        try {
            PackageInfo[] infos = deployer.getDeployedPackages(dp.url);
            printOutPackages(infos, dp);
        } catch (Exception e) {
            throw new DeployException("Error occurs during listing of packages. " + (e.getMessage() != null ? e.getMessage() : ""), e);
        }
    }

    /**
     * Sorts the server's array in place, then prints only packages whose context equals -C
     * exactly, or all of them when no context was given, and counts what it printed.
     */
    private static void printOutPackages(PackageInfo[] infos, DeployParams dp) {

        Arrays.sort(infos, new PackageInfoComparator());

        int count = 0;
        System.out.println("context, {target namespace}package name, version");
        System.out.println("-----------------------------------------------------");

        for (int i = 0; i < infos.length; i++) {
            StringBuffer sb = new StringBuffer();
            if (dp.packageContext == null || dp.packageContext.equals(infos[i].pckg.context)) {
                sb.append("/" + infos[i].pckg.context + ", ");
                sb.append("{" + infos[i].pckg.targetNamespace + "}");
                sb.append(infos[i].pckg.name + ", ");
                sb.append(infos[i].version);
                System.out.println(sb.toString());
                count++;
            }

        }

        System.out.println("");

        StringBuffer summary = new StringBuffer();
        summary.append(count);
        // Only a count of exactly one takes the singular: 0 gives "0 packages", 1 gives "1
        // package".
        summary.append((count != 1) ? " packages " : " package ");
        summary.append("on the server ");
        summary.append(dp.url);
        // With -C ctx the summary ends " in the context ctx."; without it, it ends with " .".
        summary.append(
            (dp.packageContext != null)
                ? (" in the context " + dp.packageContext + ".")
                : " .");

        System.out.println(summary.toString());
        System.out.println("");
    }

    private static void getOptions(Getopt g, DeployParams dp) throws Exception {
        int c;

        // Long options are mapped onto the same codes as short ones, so this single switch handles
        // both forms. Flags such as -d, -w, -l, -U and -S exist only in long form because
        // createShortOpts omits them.
        while ((c = g.getopt()) != -1) {
            switch (c) {
                // The leading '-' in the short option string makes getopt return 1 for each
                // non-option argument, which ends the run with status 1.
                case 1 :
                    System.err.println("Arguments are not in order.\n");
                    System.exit(1);
                    break;
                case 'h' :
                    help();
                    dp.noAction = true;
                    return;
                case 'v' :
                    printVersion();
                    dp.noAction = true;
                    return;
                case 'd' :
                    dp.deploy = true;
                    dp.undeploy = false;
                    break;
                case 'w' :
                    dp.undeploy = true;
                    dp.deploy = false;
                    break;
                case 'U' :
                    dp.userName = g.getOptarg().trim();
                    break;
                case 'P' :
                    dp.password = g.getOptarg().trim();
                    break;
                case 'S' :
                    dp.provider = g.getOptarg().trim();
                    break;
                case 'T' :
                    dp.classPath = g.getOptarg().trim();
                    break;
                case 'c' :
                    dp.className = g.getOptarg().trim();
                    break;
                case 'f' :
                    dp.force = true;
                    break;
                case 'j' :
                    // The file is opened while parsing, so a missing file throws
                    // FileNotFoundException straight out to main's catch and no action runs.
                    dp.jarFile = new File(g.getOptarg().trim());
                    FileInputStream fis = new FileInputStream(dp.jarFile);
                    if (fis != null) {
                        dp.jarInputStream = fis;
                    } else {
                        throw new DeployException("Cannot open stream from file " + dp.jarFile);
                    }
                    break;
                case 'C' :
                    dp.packageContext = g.getOptarg().trim();
                    break;
                case 'p' :

                    String s = g.getOptarg().trim();
                    int index = s.lastIndexOf(':');

                    if (index == -1) {
                        dp.packageName = new QName(DEF_PACK_TNS, s);
                    } else {
                        String tns = s.substring(0, index);
                        String localPart = s.substring(index + 1, s.length());
                        dp.packageName = new QName(tns, localPart);
                    }

                    break;
                case 't' :
                    dp.url = g.getOptarg().trim();
                    // remove the '/' character on the end
                    if (dp.url.endsWith("/")) {
                        dp.url = dp.url.substring(0, dp.url.length() - 1);
                    }
                    break;
                case 'u' :
                    dp.uri = g.getOptarg().trim();
                    break;
                case 'l' :
                    dp.list = true;
                    break;
                case 'D' :
                    dp.disabled = true;
                    break;
                // --protocol has no short letter, so it uses code 10. Only the exact,
                // case-sensitive value "soap12" changes the protocol; any other value keeps SOAP
                // 1.1.
                case 10 :
                    String protocol = g.getOptarg();
                    if (protocol.equals("soap12")) {
                        dp.protocol = Java2WSDL.PROTOCOL_SOAP12;
                    }
                    break;
                // Any --sbs value other than RPC, in any case, selects document style, so a
                // misspelt value falls back to document rather than failing.
                case ']' :
                    String bidStyle = g.getOptarg();
                    if (bidStyle.equalsIgnoreCase("RPC")) {
                        dp.bidStyle = Java2WSDL.BINDING_STYLE_RPC;
                    } else {
                        dp.bidStyle = Java2WSDL.BINDING_STYLE_DOCUMENT;
                    }
                    break;
                // Likewise, any --ses value other than ENCODED, in any case, selects literal.
                case '[' :
                    String encStyle = g.getOptarg();
                    if (encStyle.equalsIgnoreCase("ENCODED")) {
                        dp.encStyle = Java2WSDL.SOAP_USE_ENCODED;
                    } else {
                        dp.encStyle = Java2WSDL.SOAP_USE_LITERAL;
                    }
                    break;
                case 'V' :
                    dp.verbose = true;
                    break;
                // getopt returns '?' for an unrecognised option; the tool exits with status 1
                // without printing help.
                case '?' :
                    System.exit(1);
                    break;
                case ':' :
                default :
                    {

                        // The ':' right after '-' in the short option string makes getopt report a
                        // missing value as ':'. This break leaves only the switch, so the
                        // remaining options are still parsed, but noAction stops every action.
                        if (c == ':') {
                            System.out.println("Value is required for option " + (char) g.getOptopt());
                            dp.noAction = true;
                            break;
                        }

                        help();
                        dp.noAction = true;
                        return;
                    }
            }
        }

    }

    private static LongOpt[] createLongOpts() {

        // The array size must equal the number of entries filled below; each entry's last argument
        // is the code that getOptions switches on.
        LongOpt[] longopts = new LongOpt[15];

        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        longopts[1] = new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v');

        longopts[2] = new LongOpt("deploy", LongOpt.NO_ARGUMENT, null, 'd');
        longopts[3] = new LongOpt("undeploy", LongOpt.NO_ARGUMENT, null, 'w');
        longopts[4] = new LongOpt("list", LongOpt.NO_ARGUMENT, null, 'l');

        longopts[5] = new LongOpt("force", LongOpt.NO_ARGUMENT, null, 'f');

        longopts[6] = new LongOpt("username", LongOpt.REQUIRED_ARGUMENT, null, 'U');
        longopts[7] = new LongOpt("password", LongOpt.REQUIRED_ARGUMENT, null, 'P');
        longopts[8] = new LongOpt("secprovider", LongOpt.REQUIRED_ARGUMENT, null, 'S');
        longopts[9] = new LongOpt("classpath", LongOpt.REQUIRED_ARGUMENT, null, 'T');

        longopts[10] = new LongOpt("disabled", LongOpt.NO_ARGUMENT, null, 'D');

        // '[' and ']' serve as codes for these long-only options because they are not letters in
        // the short option string.
        longopts[11] = new LongOpt("ses", LongOpt.REQUIRED_ARGUMENT, null, '['); //service encoding style
        longopts[12] = new LongOpt("sbs", LongOpt.REQUIRED_ARGUMENT, null, ']'); //service binding style

        longopts[13] = new LongOpt("verbose", LongOpt.NO_ARGUMENT, null, 'V');
        longopts[14] = new LongOpt("protocol", LongOpt.REQUIRED_ARGUMENT, null, 10);
        return longopts;
    }

    private static String createShortOpts() {
        // A letter followed by ':' takes a value. The leading "-:" selects in-order return of
        // non-options and the ':' code for missing values.
        return "-:p:n:t:C:u:c:fhj:";
    }

    private static void help() {
        System.out.println(bundles.getString("deploytool.help"));
    }

    private static void printVersion() {
        System.out.println("");
        System.out.println(Version.getVersionDescription());
        System.out.println(Version.getCopyright());
    }

    /**
     * Copies the package descriptor out of the jar into a temporary file and parses it, returning
     * {target namespace}name. A jar with no entries returns null, which doUndeploy reports as a
     * failure to get the package name.
     */
    private static QName getPackageName(File jarFile) throws Exception {
        if (jarFile == null) {
            System.err.println("JAR file must be set.");
            throw new IllegalArgumentException("JAR file must be set.");
        }
        FileInputStream fis = new FileInputStream(jarFile);
        if (fis == null) {
            System.err.println("Cannot open stream from file " + jarFile);
            return null;
        }
        try {
            JarInputStream jis = new JarInputStream(fis);
            ZipEntry entry = jis.getNextEntry();
            if (entry == null) {
                cat.warn("jar input stream has no entry...");
                return null;
            }

            // After this loop the stream sits on the descriptor entry, so the reads below return
            // only that entry's bytes.
            while ((entry != null) && !entry.getName().equals(DD_FILENAME)) {
                entry = jis.getNextEntry();
            }

            byte[] buff = new byte[1024];

            // create temporary file and copy there the content of the 
            // package.xml form the stream

            File f = File.createTempFile("package", ".xml");
            try {
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    int read;
                    while ((read = jis.read(buff)) >= 0) {
                        fos.write(buff, 0, read);
                    }
                } finally {
                    fos.close();
                }

                // The descriptor is parsed from the temporary file's URL, which the inner finally
                // then deletes whether or not parsing succeeds.
                DeploymentDescriptor dd = Builder.createBuilder().read(f.toURL().toString());
                QName ret = new QName(dd.getTargetNamespace(), dd.getName());

                return ret;
            } finally {
                f.delete();
            }
        } finally {
            fis.close();
        }
    } // getPackageName()

    /**
     * Creates a classloader from the classpath param, with this class's loader as parent.
     */
    public static ClassLoader getCustomClassLoader(String classpath) {
        // The parent loader comes from this class, which is looked up by name once and cached in
        // cmdDeployToolClass for later calls.
        ClassLoader parent = (cmdDeployToolClass == null ? (cmdDeployToolClass = classForName("com.garnetor.wasp.tools.deployment.deploytool.CmdDeployTool"))
        : cmdDeployToolClass).getClassLoader();
        ClassLoader loader = null;
        try {
            loader = UtilFactory.createURLClassLoader(parent, classpath);
        } catch (MalformedURLException exc) {
            // A class path that cannot be turned into URLs becomes an unchecked exception, which
            // doDeploy's catch still wraps as a DeployException.
            throw new RuntimeException("ERROR: cannot create URLClassLoader : " + exc.toString());
        }
        return loader;
    }

    static Class cmdDeployToolClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    /**
     * Orders packages by context, then target namespace, then name; all three must be non-null.
     * Version is not compared, so two entries that differ only in version compare equal and keep
     * the server's order, since Arrays.sort on objects is stable.
     */
    private static class PackageInfoComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PackageInfo pi1 = (PackageInfo) o1;
            PackageInfo pi2 = (PackageInfo) o2;

            int i = pi1.pckg.context.compareTo(pi2.pckg.context);

            if (i != 0) {
                return i;
            }

            i = pi1.pckg.targetNamespace.compareTo(pi2.pckg.targetNamespace);

            if (i != 0) {
                return i;
            }

            i = pi1.pckg.name.compareTo(pi2.pckg.name);

            return i;

        }

        public boolean equals(Object o) {
            return (((PackageInfo) o).equals(this));
        }

    }
}
