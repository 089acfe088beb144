package com.garnetor.wasp.tools.deployment.deploytool;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;
import com.garnetor.wasp.tools.deployment.jarpackagerimpl.PackageCreatorFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.wasp.SecurityHelper;
import org.garnetor.wasp.tools.deployment.deploytool.DeployTool;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;

/**
 * Implementation of the DeployTool interface using webservices. Obtains
 * stub of the DeployService and makes the server side manipulation with deployment
 * of packages.
 */

public class DeployToolImpl implements DeployTool {

    private static final String DEPLOY_SERVICE_CONTEXT = "/admin/DeployService/wsdl";
    /**
     * Endpoint path handed to the security helper when asking what the deploy service requires.
     * Unlike the lookup path, it has no "/wsdl" suffix.
     */
    private static final String DEPLOY_SERVICE_SEC_CONTEXT = "/admin/DeployService";

    /**
     * Content type put on every outgoing package attachment.
     */
    private static final String CONTENT_TYPE = "application/binary";

    /**
     * Relative, with no leading slash, because checkAnRequirements inserts the separator itself
     * when the server URL lacks a trailing one.
     */
    private static final String SEC_INFO_URI = "admin/DefaultSecurityInfo";

    /**
     * The one shared object returned by create(), so a provider set on it affects every caller.
     */
    private static DeployToolImpl instance;

    /**
     * Security provider name applied to each stub right after lookup. When null, no provider is
     * set on the stub.
     */
    String provider;

    /**
     * DeployService class, loaded by name on the first lookup and reused by later lookups.
     */
    static Class deployServiceClass;

    /**
     * Private so that objects come only from create().
     */
    private DeployToolImpl() {
    }

    /**
     * Returns the instance of the DeployTool implementation.
     *
     * @return The instance of the DeployTool.
     */
    public static DeployTool create() {
        // Created on the first call; every later call returns the same object.
        if (instance == null)
            instance = new DeployToolImpl();
        return instance;
    }

    /**
     * Deploys package from input stream to the selected server.
     * Package is deployed to the context given by the name in the deployment descriptor.
     *
     * @param packageJar The package in jar format - InputStream.
     * @param serverURL  The server URL (including server port). The URL need not contain a
     *                   context of WASP deployment (but it may), the context used is the standard one
     *                   for the deploy service.
     * @param disabled   If set to true the package will be switched into the disable mode right after its deployment.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(InputStream packageJar, String serverURL, boolean disabled) throws DeployException {
        // An empty context means the context named in the deployment descriptor is used. Null
        // would be rejected by the four-argument overload.
        return deploy(packageJar, serverURL, "", disabled);
    }

    /**
     * Deploys package from input stream to selected server to given context.
     * The name of the context should start with / and has the following form:
     * /nameOfApp - for deployment on whole server.
     * or
     * /global/portalName/<portName> - for deployment to the portal.
     *
     * @param packageJar The package in jar format - InputStream.
     * @param serverURL  The server URL (including server port). The URL need not contain a
     *                   context of WASP deployment (but it may), the context used is the standard one
     *                   for the deploy service.
     * @param context    The context where the package will be deployed. In the form /nameOfApp.
     * @param disabled   If set to true the package will be switched into the disable mode right after its deployment.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(InputStream packageJar, String serverURL, String context, boolean disabled) throws DeployException {

        // All arguments are checked before the service lookup, so bad input never causes a network
        // call.
        if (packageJar == null) throw new DeployException("Given input stream is null!");
        if (serverURL == null) throw new DeployException("Server URL is null!");
        if (context == null) throw new DeployException("Context is null, please specify context!");

        DeployService ds = lookupDeployService(serverURL);

        MessageAttachment ma = createAttachment(packageJar);

        try {
            // A server-side PackageException is rethrown as a DeployException carrying only its
            // message text.
            return ds.deployPackage(context, null, disabled, ma);
        } catch (PackageException e) {
            throw new DeployException("Unable to deploy package:" + e.getMessage());
        }
    }

    /**
     * Deploys package from input stream to the selected server.
     * Package is deployed to the context given by the name in the deployment descriptor.
     *
     * @param packageJar The package in jar format - InputStream.
     * @param serverURL  The server URL (including server port). The URL need not contain a
     *                   context of WASP deployment (but it may), the context used is the standard one
     *                   for the deploy service.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(InputStream packageJar, String serverURL) throws DeployException {
        // Defaults to an enabled package and to the descriptor's context, by way of the
        // three-argument overload.
        return deploy(packageJar, serverURL, false);
    }

    /**
     * Deploys package from input stream to selected server to given context.
     * The name of the context should start with / and has the following form:
     * /nameOfApp - for deployment on whole server.
     * or
     * /global/portalName/<portName> - for deployment to the portal.
     *
     * @param packageJar The package in jar format - InputStream.
     * @param serverURL  The server URL (including server port). The URL need not contain a
     *                   context of WASP deployment (but it may), the context used is the standard one
     *                   for the deploy service.
     * @param context    The context where the package will be deployed. In the form /nameOfApp.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(InputStream packageJar, String serverURL, String context) throws DeployException {
        return deploy(packageJar, serverURL, context, false);
    }

    /**
     * Deploys package from PackageContent to the selected server.
     * Package is deployed to the context given by the name in the deployment descriptor.
     *
     * @param packageContent The PackageContent to be deployed.
     * @param serverURL      The server URL (including server port). The URL need not contain a
     *                       context of WASP deployment (but it may), the context used is the standard one
     *                       for the deploy service.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(PackageContent packageContent, String serverURL) throws DeployException {
        // Same defaults as the InputStream forms: empty context, not disabled.
        return deploy(packageContent, serverURL, "", false);
    }

    /**
     * Deploys package from PackageContent to the selected server to given context.
     * The name of the context should start with / and has the following form:
     * /nameOfApp - for deployment on whole server.
     * or
     * /global/portalName/<portName> - for deployment to the portal.
     *
     * @param packageContent The PackageContent to be deployed.
     * @param serverURL      The server URL (including server port). The URL need not contain a
     *                       context of WASP deployment (but it may), the context used is the standard one
     *                       for the deploy service.
     * @param context        The context where the package will be deployed. In the form /nameOfApp.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(PackageContent packageContent, String serverURL, String context) throws DeployException {
        return deploy(packageContent, serverURL, context, false);
    }


    /**
     * Deploys package from PackageContent to the selected server to given context.
     * The name of the context should start with / and has the following form:
     * /nameOfApp - for deployment on whole server.
     * or
     * /global/portalName/<portName> - for deployment to the portal.
     *
     * @param packageContent The PackageContent to be deployed.
     * @param serverURL      The server URL (including server port). The URL need not contain a
     *                       context of WASP deployment (but it may), the context used is the standard one
     *                       for the deploy service.
     * @param context        The context where the package will be deployed. In the form /nameOfApp.
     * @param disabled       If set to true the package will be switched into the disable mode right after its deployment.
     * @return The Package deployed on server.
     * @throws DeployException If there is a problem.
     */

    public Package deploy(PackageContent packageContent, String serverURL, String context, boolean disabled) throws DeployException {
        // Checked before the temporary jar is written, so invalid arguments never create a file.
        if (packageContent == null) throw new DeployException("PackageContent is null!");
        if (serverURL == null) throw new DeployException("Server URL is null!");
        if (context == null) throw new DeployException("Context is null, please specify context!");

        // The content is packed into a temporary jar, which is then streamed through the
        // InputStream overload.
        File tempFile = createTempFileFromPackageContent(packageContent);

        FileInputStream fis;
        try {
            fis = new FileInputStream(tempFile);
        } catch (FileNotFoundException e) {
            throw new DeployException(e.getMessage());
        }

        try {
            // The null checks repeated in the delegate always pass here, since the same arguments
            // were already checked.
            Package p = deploy(fis, serverURL, context, disabled);
            return p;
        } catch (DeployException de) {
            throw new DeployException(de.getMessage());
        } finally {
            try {
                // An open file cannot be deleted on some platforms, so the stream is closed first.
                // A close failure is only printed, so the delete still runs.
                fis.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // Runs whether deployment returned or threw.
            tempFile.delete();
        }
    }

    /**
     * Undeploys package deployed on selected server.
     *
     * @param serverURL The server URL (including server port). The URL need not contain a
     *                  context of WASP deployment (but it may), the context used is the standard one
     *                  for the deploy service.
     * @param pack      The Package to be undeployed.
     * @throws DeployException If there is a problem.
     */
    public void undeploy(String serverURL, Package pack) throws DeployException {
        // force defaults to false; the three-argument form is documented as reserved for special
        // purposes.
        undeploy(serverURL, pack, false);
    }


    /**
     * Undeploys package deployed on selected server.
     *
     * @param serverURL The server URL (including server port). The URL need not contain a
     *                  context of WASP deployment (but it may), the context used is the standard one
     *                  for the deploy service.
     * @param pack      The Package to be undeployed.
     * @param force     DO NOT USE !!! (This is only used for special purposes)
     * @throws DeployException If there is a problem.
     */
    public void undeploy(String serverURL, Package pack, boolean force) throws DeployException {
        if (serverURL == null) throw new DeployException("Server URL is null!");
        if (pack == null) throw new DeployException("Package is null!");

        DeployService ds = lookupDeployService(serverURL);
        try {
            ds.undeployPackage(pack, force);
        } catch (PackageException e) {
            throw new DeployException("Unable to undeploy package:" + e.getMessage());
        }
    }

    /**
     * Retrieves deployed package from selected server as a JarInputStream.
     *
     * @param pack      The Package to retrieve from the server.
     * @param serverURL The server URL (including server port). The URL need not contain a
     *                  context of WASP deployment (but it may), the context used is the standard one
     *                  for the deploy service.
     * @return JarInputStream A JarInputStream of the package jar.
     * @throws DeployException If there is a problem.
     */
    public JarInputStream getPackageAsJar(Package pack, String serverURL) throws DeployException {
        if (pack == null) throw new DeployException("Package is null!");
        if (serverURL == null) throw new DeployException("Server URL is null!");
        DeployService ds = lookupDeployService(serverURL);

        // Passed as an out-parameter; its data is read only after getPackage returns.
        MessageAttachment ma = new MessageAttachment();

        try {
            ds.getPackage(pack, ma);
        } catch (PackageException e) {
            throw new DeployException("Unable to get package jar: " + e.getMessage());
        }
        JarInputStream jis;
        try {
            // The returned stream wraps the attachment data and is not closed here, so closing it
            // is up to the caller. A jar header that cannot be read becomes a DeployException.
            jis = new JarInputStream(ma.getData());
        } catch (IOException e) {
            throw new DeployException("Unable to get input stream from message attachment:" + e.getMessage());
        }
        return jis;
    }

    /**
     * Gets PackageInfos for all deployed packages on selected server.
     *
     * @param serverURL The server URL (including server port). The URL need not contain a
     *                  context of WASP deployment (but it may), the context used is the standard one
     *                  for the deploy service.
     * @return An array of package infos.
     * @throws DeployException If there is a problem.
     */
    public PackageInfo[] getDeployedPackages(String serverURL) throws DeployException {
        if (serverURL == null) throw new DeployException("Server URL is null!");
        DeployService ds = lookupDeployService(serverURL);
        return ds.getAllPackages();
    }

    /**
     * Gets security requirements for deployService from the server's default security info.
     *
     * @param serverURL The server URL (including server port). The URL need not contain a
     *                  context of WASP deployment (but it may), the context used is the standard one
     *                  for the deploy service.
     * @return Array of strings containing alias names of all required certificates.
     * @throws DeployException In case of any error with connection to server or retrieving the requirements.
     */

    public String[] checkAnRequirements(String serverURL) throws DeployException {

        // append the context of the default security info
        if (serverURL.endsWith("/")) {
            serverURL = serverURL + SEC_INFO_URI;
        } else {
            serverURL = serverURL + "/" + SEC_INFO_URI;
        }

        try {
            // Asks the default security info endpoint about the deploy service path. The result
            // lists aliases of required certificates.
            return SecurityHelper.getAnRequirementsForEndpoint(serverURL, DEPLOY_SERVICE_SEC_CONTEXT);
        } catch (WebServiceLookupException e) {
            throw new DeployException("Unable to get security requirements for deploy service:" + e.getMessage());
        }
    }

    /**
     * Retrieves DeployService from server.
     *
     * @param url The server URL (including server port). The URL need not contain a
     *            context of WASP deployment (but it may), the context used is the standard one
     *            for the deploy service.
     * @return The stub representing the deploy service.
     * @throws DeployException If there is a problem.
     */
    private DeployService lookupDeployService(String url) throws DeployException {
        if (url == null) throw new DeployException("URL of the server must be specified.");

        // obtain the web service lookup
        WebServiceLookup wsLookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        try {
            //remove the last / if any
            if (url.endsWith("/")) {
                // Only a single trailing slash is removed, so that the leading slash of
                // DEPLOY_SERVICE_CONTEXT is not doubled.
                url = url.substring(0, url.length() - 1);
            }
            //lookup DeployService
            DeployService ds = (DeployService) wsLookup.lookup(url + DEPLOY_SERVICE_CONTEXT, deployServiceClass == null ? (deployServiceClass = loadClass("org.ixretia.wasp.admin.DeployService")) : deployServiceClass);
            //set Security provider on stub if exists
            if (provider != null) {
                try {
                    // Applied to each newly looked-up stub. An unknown provider name surfaces as a
                    // DeployException.
                    WebServiceHelper.setSecurityProvider(ds, provider);
                } catch (NoSuchProviderException e) {
                    throw new DeployException("Unable to set security provider on stub." + "No such provider:" + e.getMessage());
                }
            }
            return ds;
        } catch (WebServiceLookupException exc) {
            throw new DeployException("Unable to lookup deploy service:" + exc.getMessage());
        }
    }

    /**
     * Creates the attachment from the given input stream.
     *
     * @param is The input stream received as a parameter from the calling method.
     * @return A MessageAttachment containing the given input stream.
     * @throws DeployException If there is an error with creating the attachment.
     */

    private MessageAttachment createAttachment(InputStream is) throws DeployException {
        MessageAttachment attach = new MessageAttachment();
        try {
            attach.setData(is);
            // The data is set before the type. An IOException from either step becomes a
            // DeployException.
            attach.setContentType(CONTENT_TYPE);
        } catch (IOException e) {
            throw new DeployException("Unable to create message attachment:" + e.getMessage());
        }
        return attach;
    }

    /**
     * Creates a temporary file representing the package content.
     *
     * @param pc The PackageContent representing the package content.
     * @return The temporary File created from the package contet.
     */
    private File createTempFileFromPackageContent(PackageContent pc) throws DeployException {

        // A fresh creator is obtained for every temporary jar.
        PackageCreator creator = PackageCreatorFactoryImpl.instance().create();
        File retFile = null;
        JarOutputStream jos = null;
        try {
            // Unique file name starting with "package" and ending in ".jar", in the default
            // temporary directory.
            retFile = File.createTempFile("package", ".jar");
            jos = new JarOutputStream(new FileOutputStream(retFile));
            creator.makePackage(jos, pc, null);
            //null for no manifest, make sure to have it in the PackageContent
            jos.close();
            // A jar file is complete only after close writes its central directory, so the file is
            // returned only after that close.
            return retFile;
        } catch (Exception e) {
            // Any failure, including one from makePackage, is reported as a DeployException
            // carrying the message only.
            if (jos != null) {
                try {
                    jos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (retFile != null) retFile.delete();
            throw new DeployException("Unable to create temporary jar file: " + e.getMessage());
        }
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so lookupDeployService need not
     * declare or catch it.
     */
    static Class loadClass(String className) {
        try {
            // Resolved through the class loader that loaded DeployToolImpl.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
