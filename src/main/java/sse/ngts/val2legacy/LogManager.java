/*
 * Configures log4j from a properties file. init resolves the name, using log4j.properties when
 * none is given, loads it from the file system or else from the system classpath, and passes the
 * result to PropertyConfigurator. When no source is found or reading fails, init does nothing and
 * log4j keeps its current setup. resetLog4jLevel changes the root logger's level at run time.
 */
package sse.ngts.val2legacy;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;

/**
 *  Log manager which is used for init and reset log4j level
 *  
 */

public class LogManager {
    private static final String defaultSetting = "log4j.properties";

    public static void init() {
        init(defaultSetting);
    }
    
    public static void init(String fileName) {
        String f = (fileName == null) ? defaultSetting : fileName;
        Properties p = getLog4jProperties(f);
        init(p);
    }

    public static void init(Properties p) {
        if (p == null) {
            return;
        }

        PropertyConfigurator.configure(p);
    }

    public static void resetLog4jLevel(String level) {
        // Level.toLevel maps an unrecognised name to DEBUG. Only the root logger changes, so
        // loggers with their own level keep it.
        if (level == null) return;

        Logger.getRootLogger().setLevel(Level.toLevel(level));

        System.out.println(" ****  The Log4j level has changed to " + level
            + " ******");
    }

    /**
     * Loads log4j properties from the given file, or from the classpath if no such file exists.
     */
    private static Properties getLog4jProperties(String fileName) {
        URL log4jUrl = null;
        
        File file = new File(fileName);
        // A file path, resolved against the working directory, takes precedence over a classpath
        // resource with the same name.
        if (file.exists()) {
            try {
                log4jUrl = file.toURI().toURL();
            } catch (MalformedURLException ex) {
            }
        }
        
        if (log4jUrl == null) {
            log4jUrl = ClassLoader.getSystemResource(fileName);
        }
        
        // A null result makes init(Properties) return without configuring anything.
        if (log4jUrl == null) {
            return null;
        }
        
        System.out.println("Loading log4j configuration: " + log4jUrl.getPath());

        Properties props = new Properties();
        LogLog.debug("Reading configuration from URL " + log4jUrl);
        InputStream istream = null;
        try {
            istream = log4jUrl.openStream();
            props.load(istream);
        } catch (Exception e) {
            LogLog.error("Could not read configuration file from URL [" + log4jUrl
                + "].", e);
            LogLog.error("Ignoring configuration file [" + log4jUrl + "].");
            // Returning null on any read error means a partly loaded file is never applied.
            return null;
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (Exception ignore) {
                }
            }
        }
        
        return props;
    }
}
