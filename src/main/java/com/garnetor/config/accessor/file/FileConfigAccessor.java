/*
 * Watches a local application directory tree for configuration files found at fixed relative paths
 * and tells listeners when they are added, changed or removed. init accepts only file: URLs,
 * records the root directory and the patterns, and can run the first scan at once. Each update
 * rescans the tree, recording new files with their modification times in configFiles, then
 * compares the stored times with the files on disk. Every event goes first to the global listeners
 * and then to those registered for that exact file. Methods that change this shared state are
 * synchronized.
 */
package com.garnetor.config.accessor.file;

import com.garnetor.config.accessor.ConfigAccessor;
import com.garnetor.config.accessor.ConfigAccessorEvent;
import com.garnetor.config.accessor.ConfigAccessorListener;
import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;

/*
 *  <code>FileConfigAccessor</code>. Reads the configuration from the specified
 *  source.
 */
public class FileConfigAccessor
    implements ConfigAccessor {
  private static final IndentCategory cat = new IndentCategory(Category.
      getCategory(
      "com.garnetor.config.accessor.file.FileConfigAccessor"));
  /**
   * Root of every scan. Its canonical path is used to turn an event's directory into a path
   * relative to the root.
   */
  File applicationDirectory;
  String waspAppDirectoryCanonicalPath;

  /**
   * Maps each known config File to its last-modified time, stored as a Long. These entries drive
   * change and removal detection.
   */
  HashMap configFiles = new HashMap();
  ArrayList globalListeners = new ArrayList();
  /**
   * Maps a single config File to the ArrayList of listeners that receive events only for that
   * file.
   */
  HashMap localListeners = new HashMap();
  /**
   * Relative paths that are joined with each scanned directory.
   */
  String[] configFilePatterns;

  /**
   *  Initializes the <code>FileConfigAccessor</code> object.
   *
   * @param  wApp                 URL of the <code>WaspApplication</code>'s
   *      web-application directory.
   * @param  configFilePatterns   relative paths of the configuration files.
   * @exception  IOException  From method.
   */
  public void init(URL wApp, String[] configFilePatterns) throws IOException {
    init(wApp, configFilePatterns, true);
  }

  public void init(URL wApp, String[] configFilePatterns, boolean doProcess) throws IOException {
    if (!wApp.getProtocol().equals("file")) {
      throw new RuntimeException(
          "Trying to use FileAccessor to access general URLs");
    }
    applicationDirectory = new File(wApp.getFile());
    waspAppDirectoryCanonicalPath = applicationDirectory.getCanonicalPath();
    this.configFilePatterns = configFilePatterns;

    for (int i = 0; i < configFilePatterns.length; i++) {
    }

    // With doProcess false, nothing is recorded until update() or addWatchedFile is called, so the
    // "added" events fire on the first later scan.
    if (doProcess) {
      update();
    }
  }

  /**
   *  Adds the <code>ConfigAccessorListener</code>.
   */
  public synchronized void addConfigAccessorListener(ConfigAccessorListener l,
      URL config) {
    File fileConfig = null;
    if (config != null) {
      if (!config.getProtocol().equals("file")) {
        throw new RuntimeException(
            "Trying to use FileAccessor to access general URLs");
      }
      fileConfig = new File(config.getFile());
    }
    // A null URL registers a global listener, which receives events for every file. The ArrayList
    // accepts the same listener twice, and it is then notified twice.
    if (fileConfig == null) {
      globalListeners.add(l);
    }
    else {
      ArrayList localListeners;
      // Events are matched by File.equals against files built as directory plus pattern, which
      // compares path strings. The URL path must therefore match that form exactly.
      localListeners = (ArrayList) this.localListeners.get(fileConfig);
      if (localListeners == null) {
        localListeners = new ArrayList();
        this.localListeners.put(fileConfig, localListeners);
      }
      localListeners.add(l);
    }
  }

  /**
   *  Removes the <code>ConfigAccessorListener</code>
   */
  public synchronized void removeConfigAccessorListener(ConfigAccessorListener
      l, URL config) {
    File fileConfig = null;
    if (config != null) {
      if (!config.getProtocol().equals("file")) {
        throw new RuntimeException(
            "Trying to use FileAccessor to access general URLs");
      }
      fileConfig = new File(config.getFile());
    }
    if (fileConfig == null) {
      // ArrayList.remove drops only the first occurrence of the listener.
      globalListeners.remove(l);
    }
    else {
      ArrayList localListeners;
      localListeners = (ArrayList) this.localListeners.get(fileConfig);
      if (localListeners == null) {
        return;
      }
      localListeners.remove(l);
    }

  }

  /**
   *  All configuration files the <code>FileConfigAccessor</code> manages.
   */
  public Iterator getConfigFiles() {
    return configFiles.keySet().iterator();
  }

  /**
   *  Updates the configuration.
   *
   * @exception  IOException  From method.
   */
  public synchronized void update() throws IOException {
    processConfigFiles();

  }

  private HashMap changedMap = new HashMap();

  /**
   *  Processes all configuration files.
   *
   * @exception  IOException             Any IO Error.
   */
  public synchronized void processConfigFiles()
      throws IOException {
    // The scan adds new files first; the loop below then detects files that have disappeared or
    // changed.
    processConfigFilesInternal(applicationDirectory);

    // Files added by the scan above already carry their current times, so they fire no change
    // event in the same pass.
    Map.Entry entry;
    Iterator i = configFiles.entrySet().iterator();
    while (i.hasNext()) {
      entry = (Map.Entry) i.next();
      File f = (File) entry.getKey();
      long t = ( (Long) entry.getValue()).longValue();
      // A removal is checked before a change, so a deleted file fires only event 3.
      if (!f.exists()) {
        // Removing through the iterator keeps the entry-set iteration valid.
        i.remove();
        // 3 = config removed
        fireConfigAccessorEvent(3, f,
            guessAppDir(f));
        continue;
      }
      // For example, a stored time of 1000 and a file time of 2000 stores 2000 and fires event 2
      // once.
      if (t != f.lastModified()) {
        entry.setValue(new Long(f.lastModified()));
        // 2 = config changed
        fireConfigAccessorEvent(2, f, guessAppDir(f));
      }
    }

  }

  /**
   * Records the file without firing any event. Later scans report its changes and removal, and do
   * not report it as added if its path matches a scanned one.
   */
  public synchronized void addWatchedFile(URL configURL) {
    File configFile = new File(configURL.getFile());
    configFiles.put(configFile, new Long(configFile.lastModified()));
  }

  private synchronized void processConfigFilesInternal(File directory) throws
      IOException {

    for (int i = 0; i < configFilePatterns.length; i++) {
      // For example, directory /srv/app/mod with pattern conf/x.xml gives /srv/app/mod/conf/x.xml.
      File configFile = new File(directory, configFilePatterns[i]);

      // The containsKey check keeps a known file from firing "added" again on every scan.
      if (configFile.isFile() && !configFiles.containsKey(configFile)) {
        configFiles.put(configFile, new Long(configFile.lastModified()));
        // 1 = config added
        fireConfigAccessorEvent(1, configFile,
            directory.getCanonicalPath());
      }
    }
    //subdirs
    File subdirs[] = directory.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read.
    if (subdirs == null) {
      return;
    }
    for (int i = 0; i < subdirs.length; i++) {

      // Recurses depth-first into every subdirectory, so patterns are tried at every level of the
      // tree.
      if (subdirs[i].isDirectory()) {
        processConfigFilesInternal(subdirs[i]);
      }
    }
  }

  private void fireConfigAccessorEvent(int action, File configFile,
                                       String appDir) {

    try {
      if (appDir != null) {
        // Strips one trailing separator, such as the one left by guessAppDir, before computing the
        // relative path.
        if (appDir.endsWith("/") || appDir.endsWith("\\")) {
          appDir = appDir.substring(0, appDir.length() - 1);
        }
      }

      ConfigAccessorEvent evt = new ConfigAccessorEvent(action,
          configFile.toURL(),
          getConfigRelativePath(appDir));

      // action: 1 = added, 2 = changed, 3 = removed
      int s;
      s = globalListeners.size();
      for (int i = 0; i < s; i++) {
        // Action codes other than 1 to 3 notify no listener.
        switch (action) {
          case 1:
            ( (ConfigAccessorListener) globalListeners.get(i)).configAdded(evt);
            break;
          case 2:
            ( (ConfigAccessorListener) globalListeners.get(i)).configChanged(evt);
            break;
          case 3:
            ( (ConfigAccessorListener) globalListeners.get(i)).
                configRemoved(evt);
            break;
        }
      }
      // Per-file listeners are notified only after all global ones.
      ArrayList localListeners = (ArrayList) this.localListeners.get(
          configFile);
      if (localListeners == null) {
        return;
      }
      s = localListeners.size();
      for (int i = 0; i < s; i++) {
        switch (action) {
          case 1:
            ( (ConfigAccessorListener) localListeners.get(i)).configAdded(evt);
            break;
          case 2:
            ( (ConfigAccessorListener) localListeners.get(i)).
                configChanged(evt);
            break;
          case 3:
            ( (ConfigAccessorListener) localListeners.get(i)).
                configRemoved(evt);
            break;
        }
      }

    }
    catch (Exception e) {
      // Any failure, including one thrown by a listener, stops the remaining notifications and is
      // wrapped with the file name.
      throw new RuntimeWrappedException(
          "Exception during parsing config file " + configFile, e);
    }
  }

  private String getConfigRelativePath(String configCanonical) throws
      IOException {
    String configRelativePath = null;
    if (configCanonical == null) {
      return null;
    }
    // For example, with root /srv/app and appDir /srv/app/mod, the result is "mod". If appDir
    // equals the root, the result is "". If appDir lies outside the root, the result is null.
    if (configCanonical.startsWith(waspAppDirectoryCanonicalPath)) {
      configRelativePath = configCanonical.substring(
          waspAppDirectoryCanonicalPath.length());
      if (configRelativePath.startsWith("/") ||
          configRelativePath.startsWith("\\")) {
        configRelativePath = configRelativePath.substring(1);
      }
    }
    return configRelativePath;
  }

  private String guessAppDir(File f) throws IOException {
    String path = f.getCanonicalPath();
    // Uses the first pattern that the canonical path ends with and cuts it off. For example,
    // /srv/app/mod/conf/x.xml with pattern conf/x.xml gives "/srv/app/mod/". If no pattern
    // matches, the result is null.
    for (int i = 0; i < configFilePatterns.length; i++) {
      if (path.endsWith( (configFilePatterns[i]))) {
        return path.substring(0,
                              path.length() - (configFilePatterns[i]).length());
      }
    }
    return null;
  }

}
