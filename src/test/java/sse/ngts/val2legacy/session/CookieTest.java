/*
 * Checks that Cookie stores a user's cookie in the configured cookie directory only while
 * cookie.keep is true. keep loads a one-line temporary ini into the Configuration singleton.
 * Cleanup deletes the cookie file, removes the directory if it did not exist before, and resets
 * keep to false.
 */
package sse.ngts.val2legacy.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import sse.ngts.val2legacy.configuration.Configuration;

public class CookieTest {
    private static final String USER = "12345000007";
    private final File dir = new File(Configuration.getInstance().getCookieDir());
    /**
     * Read when the test instance is built, before any write, so cleanup knows whether the
     * directory was there already.
     */
    private final boolean dirExisted = dir.exists();

    private static void keep(boolean keep) throws Exception {
        File ini = File.createTempFile("ezoes", ".ini");
        Files.write(ini.toPath(), ("cookie.keep=" + keep + "\n").getBytes());
        Configuration.getInstance().load(ini);
        ini.delete();
    }

    @After
    public void cleanUp() throws Exception {
        new File(dir, USER).delete();
        if (!dirExisted) {
            dir.delete();
        }
        keep(false);
    }

    @Test
    public void cookieIsKeptOnlyWhenConfigured() throws Exception {
        byte[] cookie = "AB12cd34".getBytes();
        keep(true);
        Cookie.writeCookie(USER, cookie);
        assertArrayEquals(cookie, Cookie.readCookie(USER));

        keep(false);
        // Removes the file from the first write, so the checks below see only what the write with
        // keep false did.
        new File(dir, USER).delete();
        Cookie.writeCookie(USER, cookie);
        assertFalse(new File(dir, USER).exists());
        assertNull(Cookie.readCookie(USER));
    }
}
