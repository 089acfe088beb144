package com.ixretia.wasp.admin.old;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.MessageAttachment;
import org.ixretia.wasp.admin.DeployException;

public class DeployService {

	public final static String PACKAGE_NAME = "package.xml";
	public final static String CONFIG_NAME = "config.xml";
	
	/**
	 * Deploys a package in the old format from the given jar attachment.
	 *
	 * The attachment is converted into a new jar file in the current
	 * package format, which is then installed through the package repository.
	 */
	public void deployPackage(String packageContext, org.garnetor.wasp.MessageAttachment attachment) throws org.ixretia.wasp.admin.DeployException {
		// Declared outside try so that finally can delete both temporary files on any failure.
		java.io.File oldJar = null, newJar = null;
		java.io.InputStream newPackageStream = null;
		JarOutputStream newPackageJar = null;
		try {
			// jar file
			oldJar = prepareAttach(attachment);

			// create another file
			newJar = File.createTempFile("new_wasp_install_", ".jar");
			// Closed right after conversion, so the jar is complete before it is reopened for
			// installation.
			newPackageJar = new JarOutputStream(new FileOutputStream(newJar));

	        // convert package from old format to new format
	        PackageConverter.convertPackageFromJar(oldJar, newPackageJar);

			// close output stream
			newPackageJar.close();

			// open input stream
			newPackageStream = new FileInputStream(newJar);

			// do package deploying
			getPackageRepository().installPackage(
					"",
					null,
					false,
					newPackageStream);
		} catch (IOException e) {
			// wrap I/O failure
			throw new DeployException("Cannot deploy package", e);
		} catch (org.ixretia.wasp.admin.PackageException ex) {
			// wrap package failure
			throw new DeployException("Cannot deploy package", ex);
		} finally {
			// A close failure here is thrown as DeployException, which replaces any exception
			// already propagating. newJar is then not deleted.
			try {
				// delete old file
				if (oldJar != null) {
					oldJar.delete();
				}

				// close input stream, delete new file
				if (newPackageStream != null) {
					// The stream is closed before delete because an open file may not be deletable
					// on some platforms.
					newPackageStream.close();
				}
				
				if (newJar != null)
					newJar.delete();

			} catch (IOException e) {
				// cannot close stream
				throw new DeployException("Cannot deploy package", e);
			}
		}
	}
	
	/**
	 * Performs package undeployment using the package repository.
	 */	
	public void undeployPackage(boolean ignoreDependencies, String packageName) throws org.ixretia.wasp.admin.DeployException {
		try {
	        // create package with given name in wasp package name space
			org.ixretia.wasp.admin.Package  pckg = new org.ixretia.wasp.admin.Package("", "http://ixretia.com/wasp/app/3.0", packageName);

			// undeploy package
			getPackageRepository().uninstallPackage(pckg, ignoreDependencies);
		} catch (org.ixretia.wasp.admin.PackageException ex) {
			// The repository message is passed through unchanged.
			throw new org.ixretia.wasp.admin.DeployException(
					ex.getMessage(), ex);
		}
	}
	
	private org.ixretia.wasp.admin.PackageRepository getPackageRepository() {
			return (org.ixretia.wasp.admin.PackageRepository) org.garnetor.wasp.Context.
				getInstance("org.ixretia.wasp.admin.PackageRepository");
	}
	
	/**
	 * Prepare attachment for deploying.
	 *
	 * This method writes the content of the attachment to
	 * a temporary file. This file will be deployed later on.
	 */
	private File prepareAttach(MessageAttachment attachment) throws IOException {
		// file for deploying
		File deployFile = null;

		// handlers to opened streams
		InputStream attachInputStream = null;
		FileOutputStream deployFileStream = null;
		
		try {
			// A null attachment is reported as an IOException, which deployPackage wraps in a
			// DeployException.
			if ( attachment == null)
				throw new IOException("Attachment parameter is null");
				
			attachInputStream = attachment.getData();
			deployFile = File.createTempFile("old_wasp_install_", ".jar");
			// This is a fallback only. deployPackage deletes the file explicitly once deployment
			// finishes.
			deployFile.deleteOnExit();

			deployFileStream = new FileOutputStream(deployFile);

			/**
			 * copy content of attach to the temporary file
			 */
			byte [] buffer = new byte[1024];
			int length = -1;
			// Copying stops at end of stream (-1) and also on a read of 0 bytes.
			while ((length = attachInputStream.read(buffer)) > 0) {
				deployFileStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			// Rethrown unchanged. The finally block still closes the output stream.
			throw e;
		} finally {
			if (deployFileStream != null)
				deployFileStream.close();
		}

		// The caller owns the temporary file and must delete it.
		return deployFile;
	}		
}
