package org.garnetor.wasp.tools.deployment.deploytool;

import java.io.InputStream;
import java.util.jar.JarInputStream;

import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.PackageInfo;

/**
 * Every operation takes a context string naming where packages are deployed. The deploy overloads
 * differ only in the optional package name and debug flag.
 */
public interface DeployTool {
  /**
   * Deploy the package to a given context.
   */
  public org.ixretia.wasp.admin.Package deploy(
    InputStream in,
    String context)
    throws DeployException;
  /**
   * Deploy the updated package to a given context.
   */
  public org.ixretia.wasp.admin.Package deploy(
    InputStream in,
    String context,
    String name)
    throws DeployException;
  /**
   * Deploy the updated package to a given context.
   */
  public org.ixretia.wasp.admin.Package deploy(
    InputStream in,
    String context,
    boolean debug)
    throws DeployException;
  /**
   * Deploy the updated package to a given context.
   */
  public org.ixretia.wasp.admin.Package deploy(
    InputStream in,
    String context,
    String name,
    boolean debug)
    throws DeployException;
  /**
   * Undeploy the package pkg.
   */
  public void undeploy(String context, org.ixretia.wasp.admin.Package pkg)
    throws DeployException;
  /**
   * Undeploy the package pkg.
   */
  public void undeploy(String context, org.ixretia.wasp.admin.Package pkg, boolean debug)
    throws DeployException;
  /**
   * Get the information about currently deployed packages.
   */
  public PackageInfo[] getDeployedPackages(String context)
    throws DeployException;

  /**
   * Returns the deployed package's content as a jar stream for the given context. Failures are
   * reported as DeployException, not IOException.
   */
  public JarInputStream getPackageAsJar(org.ixretia.wasp.admin.Package pkg, String context) throws DeployException;
}
