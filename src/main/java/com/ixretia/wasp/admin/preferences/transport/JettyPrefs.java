/*
 * Holds the port, thread-count and read-time settings of an HTTP server transport on top of
 * ServerTransportPrefs. Values come from a TaggedStructure, an HttpServerConfig or explicit
 * arguments. Each of those constructors passes them through checkAllValues, which calls the four
 * per-field checks, and the setters call the same checks one at a time. toTaggedStructure writes
 * the four values under the templates the TaggedStructure constructor reads, and JettysPrefs
 * builds on this class and reuses its checks.
 */
package com.ixretia.wasp.admin.preferences.transport;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.utils.ComparsionHelper;

import org.garnetor.transport.config.HttpServerConfig;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class JettyPrefs extends ServerTransportPrefs {
    /**
     * All four templates are INT, which matches the Integer casts in the TaggedStructure
     * constructor.
     */
    public static final TaggedValueTempl tvPORT = new TaggedValueTempl("port", TaggedValue.INT, "Port", true);
    public static final TaggedValueTempl tvMIN_THREADS = new TaggedValueTempl("minThreads", TaggedValue.INT, "Minimal Number of Threads", true);
    public static final TaggedValueTempl tvMAX_THREADS = new TaggedValueTempl("maxThreads", TaggedValue.INT, "Maximal Number of Threads", true);
    public static final TaggedValueTempl tvMAX_READ_TIME = new TaggedValueTempl("maxReadTime", TaggedValue.INT, "Maximal Read Time", true);

    public static final String INV_VALUE_PREFIX = "Http server transport - ";

    Integer port = null;
    Integer minThreads = null;
    Integer maxThreads = null;
    Integer maxReadTime = null;

    /**
     * Leaves all four values null and runs no checks.
     */
    public JettyPrefs() {
    }

    /**
     * Reads the superclass values, then the four integers, and checks them together only after all
     * have been read.
     */
    public JettyPrefs(TaggedStructure prefs) throws PreferencesException {
        super(prefs);
        port = (Integer) prefs.readValue(tvPORT);
        minThreads = (Integer) prefs.readValue(tvMIN_THREADS);
        maxThreads = (Integer) prefs.readValue(tvMAX_THREADS);
        maxReadTime = (Integer) prefs.readValue(tvMAX_READ_TIME);

        checkAllValues(port, minThreads, maxThreads, maxReadTime);
    }

    /**
     * Each config getter has its own try block that swallows any exception and leaves that field
     * null. Whether checkAllValues then accepts a null is up to ConfigurationHelper's checkers.
     */
    public JettyPrefs(String key, HttpServerConfig config, boolean isStarted) throws PreferencesException {
        super(key, config, isStarted);
        try {
            port = new Integer(config.getPort());
        } catch (Exception e) {
        }
        try {
            minThreads = new Integer(config.getMinThreads());
        } catch (Exception e) {
        }
        try {
            maxThreads = new Integer(config.getMaxThreads());
        } catch (Exception e) {
        }
        try {
            maxReadTime = new Integer(config.getMaxReadTime());
        } catch (Exception e) {
        }

        checkAllValues(port, minThreads, maxThreads, maxReadTime);
    }

    /**
     * Here the checks run before the fields are assigned. The superclass receives the fixed string
     * "http" after classSpace.
     */
    public JettyPrefs(String key, String className, String classSpace, Integer port, Integer minThreads, 
                    Integer maxThreads, Integer maxReadTime, boolean isStarted) throws PreferencesException {
        super(key, className, classSpace, "http", isStarted);

        checkAllValues(port, minThreads, maxThreads, maxReadTime);
        
        this.port = port;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.maxReadTime = maxReadTime;
    }

    public Integer getPort() {
        return this.port;
    }

    /**
     * Checks and then assigns, so a rejected port keeps the previous value; the other three
     * setters follow the same order.
     */
    public void setPort(Integer port) throws PreferencesException {
        checkPort(port);
        this.port = port;
    }

    public Integer getMinThreads() {
        return this.minThreads;
    }

    public void setMinThreads(Integer minThreads) throws PreferencesException {
        checkMinThreads(minThreads);
        this.minThreads = minThreads;
    }

    public Integer getMaxThreads() {
        return this.maxThreads;
    }

    public void setMaxThreads(Integer maxThreads) throws PreferencesException {
        checkMaxThreads(maxThreads);
        this.maxThreads = maxThreads;
    }

    public Integer getMaxReadTime() {
        return this.maxReadTime;
    }

    public void setMaxReadTime(Integer maxReadTime) throws PreferencesException {
        checkMaxReadTime(maxReadTime);
        this.maxReadTime = maxReadTime;
    }

    /**
     * The superclass writes first, and the structure it returns then receives the four values.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        prefs = super.toTaggedStructure(prefs);

        prefs.writeValue(tvPORT, this.port);
        prefs.writeValue(tvMIN_THREADS, this.minThreads);
        prefs.writeValue(tvMAX_THREADS, this.maxThreads);
        prefs.writeValue(tvMAX_READ_TIME, this.maxReadTime);

        return prefs;
    }

    public String toString() {
        return "Jetty[" + super.toString() + 
               " port:" + this.port +
               " minT:" + this.minThreads + " maxT:" + this.maxThreads + " maxR:" + this.maxReadTime + "]";
    }

    /**
     * Requires a JettyPrefs instance and superclass equality, then compares the four values
     * through ComparsionHelper.equals.
     */
    public boolean equals(Object o) {
        if (o instanceof JettyPrefs) {        
            JettyPrefs tmp = (JettyPrefs) o;
            return super.equals(o) &&
                    ComparsionHelper.equals(tmp.getPort(), this.port) &&
                    ComparsionHelper.equals(tmp.getMinThreads(), this.minThreads) &&
                    ComparsionHelper.equals(tmp.getMaxThreads(), this.maxThreads) &&
                    ComparsionHelper.equals(tmp.getMaxReadTime(), this.maxReadTime);
        }
        return false;
    }

    /**
     * Adds the four integer values to the superclass hash, with null counting as 0. Example: port
     * 8080, minThreads 2, maxThreads 10 and a null maxReadTime add 8092.
     */
    public int hashCode() {
        return super.hashCode() + (port == null ? 0 : port.intValue()) +
                                  (minThreads == null ? 0 : minThreads.intValue()) +
                                  (maxReadTime == null ? 0 : maxReadTime.intValue()) +
                                  (maxThreads == null ? 0 : maxThreads.intValue());
    }

    /**
     * Checks port, then minThreads, then maxThreads, then maxReadTime, and stops at the first
     * rejection.
     */
    protected void checkAllValues(Integer port, Integer minThreads, Integer maxThreads, 
                                  Integer maxReadTime) throws PreferencesException {
        checkPort(port);
        checkMinThreads(minThreads);
        checkMaxThreads(maxThreads);
        checkMaxReadTime(maxReadTime);
    }

    /**
     * Delegates to ConfigurationHelper.portValueChecker; the message states the range 0 to 65535.
     */
    protected void checkPort(Integer port) throws PreferencesException {
        if (!ConfigurationHelper.portValueChecker.check(port))
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of server port must be between 0 and 65535: supplied value=\'" + port + "\'");
    }

    protected void checkMinThreads(Integer minThreads) throws PreferencesException {
        if (!ConfigurationHelper.positiveValueChecker.check(minThreads)) {
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of MinThreads must be positive: supplied value=\'" + minThreads + "\'");
        }
    }
    
    /**
     * Private, unlike checkPort and checkMinThreads, so a subclass cannot change the maxThreads or
     * maxReadTime rule. The message still uses the overridable prefix.
     */
    private void checkMaxThreads(Integer maxThreads) throws PreferencesException {
        if (!ConfigurationHelper.positiveValueChecker.check(maxThreads)) {
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of MaxThreads must be positive: supplied value=\'" + maxThreads + "\'");
        }
    }

    private void checkMaxReadTime(Integer maxReadTime) throws PreferencesException {
        if (!ConfigurationHelper.positiveValueChecker.check(maxReadTime)) {
            throw new PreferencesException(getInvalidValuePrefix() + 
                "value of MaxReadTime must be positive: supplied value=\'" + maxReadTime + "\'");
        }
    }

    /**
     * JettysPrefs overrides this, so checks that run for an HTTPS object report with that class's
     * prefix.
     */
    protected String getInvalidValuePrefix() {
        return INV_VALUE_PREFIX;
    }
    
}
