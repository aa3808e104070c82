/*
 * Reads the VERSION, START and FEVERSION attributes from the manifest of one jar on the class path
 * and logs them. instance creates the object lazily on its first call, so the manifest is read
 * only once. Attributes that cannot be found keep their empty-string defaults.
 */
package sse.ngts.val2legacy.configuration;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;


public class Version {

    private static Logger log = Logger.getLogger(Version.class.getSimpleName());

    private static Version instance = null;

    /**
     * Creates and caches the object on the first call; later calls return the same object.
     */
    public static Version instance() {
        if (instance == null) {
            instance = new Version();
        }
        return instance;
    }

    /**
     * Stays empty if no matching jar is found, the attribute is absent or reading fails.
     */
    private String versionAttr = "";

    private String startAttr = "";

    private String fEVersionAttr = "";

    private Version() {
        fetchJarVersionInfo();
        log.info("VERSION: " + getVersionAttr());
        log.info("START USING: " + getStartAttr());
        log.info("FEVersion: " + getFEVersion());
    }

    // reads the manifest of the first matching jar on the class path
    private void fetchJarVersionInfo() {
        String cp = System.getProperty("java.class.path");
        // Splits the class path with the platform's path separator.
        StringTokenizer tok = new StringTokenizer(cp, File.pathSeparator);
        String fileName = null;
        JarFile jar;
        Attributes attrs;
        String tmpVersionAttr = null;
        String tmpStartAttr = null;
        String tmpFEVersionAttr = null;

        try {
            while (tok.hasMoreTokens()) {
                fileName = tok.nextToken();
                // The name fragment is matched ignoring case, but the ".jar" suffix check is
                // case-sensitive.
                if (fileName.toLowerCase().contains("ezoes") && fileName.endsWith(".jar")) {
                    jar = new JarFile(fileName);
                    try {
                        Manifest manifest = jar.getManifest();
                        attrs = manifest.getMainAttributes();
                    } finally {
                        // Closing the jar before reading values is fine because the manifest
                        // attributes are already loaded into memory.
                        jar.close();
                    }

                    tmpVersionAttr = attrs.getValue("VERSION");
                    tmpStartAttr = attrs.getValue("START");
                    tmpFEVersionAttr = attrs.getValue("FEVERSION");
                    if (tmpVersionAttr != null) {
                        versionAttr = tmpVersionAttr;
                    }
                    if (tmpStartAttr != null) {
                        startAttr = tmpStartAttr;
                    }
                    if (tmpFEVersionAttr != null) {
                        fEVersionAttr = tmpFEVersionAttr;
                    }
                    // Stops at the first matching jar, even if it lacked some attributes.
                    break;
                }
            }
        } catch (IOException e) {
            // A read failure is logged with the jar's name, and the fields keep whatever values
            // they had.
            log.warn("Can't read file " + fileName + "!", e);
        }
    }

    public String getStartAttr() {
        return startAttr;
    }

    public String getVersionAttr() {
        return versionAttr;
    }

    public String getFEVersion() {
        return fEVersionAttr;
    }
}
