package com.garnetor.wasp.tools.common.util;

import java.io.File;
import java.net.MalformedURLException;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Reads deployment descriptor files for the tools.
 */
public class DDUtil {

    /**
     * Reads the deployment descriptor in the given file through the Builder of the runtime.
     */
    public static DeploymentDescriptor parseDDFile(String fileName) throws DeploymentException {
        String url;
        try {
            url = new File(fileName).toURI().toURL().toExternalForm();
        } catch (MalformedURLException e) {
            throw new DeploymentException("Bad deployment descriptor file name: " + fileName, e);
        }
        DeploymentDescriptor dd = Builder.createBuilder().read(url);
        if (dd == null)
            throw new DeploymentException("No deployment descriptor in " + fileName);
        return dd;
    }
}
