package com.ixretia.wasp.admin;

import com.ixretia.wasp.dd.BuilderImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.ixretia.wasp.admin.Package;

/**
 * Finds the descriptors of the packages installed in one context for that context's Builder.
 */
class DDLoader implements BuilderImpl.Loader {

    private Map packageIDs;
    private String context;

    /**
     * @param packageIDs the repository's live map of Package to PackageInfoEx
     */
    DDLoader(Map packageIDs, String context) {
        this.packageIDs = packageIDs;
        this.context = context;
    }

    public String getLocation(QName packageName) {
        PackageInfoEx info = (PackageInfoEx) packageIDs.get(new Package(context, packageName.getNamespaceURI(), packageName.getLocalPart()));
        if (info == null) return null;
        try {
            return new File(info.directory, PackageHelper.DD_FILE_PATH).toURL().toExternalForm();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
