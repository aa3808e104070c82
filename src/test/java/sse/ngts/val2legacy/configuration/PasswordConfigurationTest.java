/*
 * Checks that operator and database passwords saved through PasswordConfiguration read back equal
 * after the singleton is rebuilt, and that the saved file does not hold them as plain text. Each
 * test keeps the file's bytes beforehand, creating the parent directory if needed. Afterwards it
 * writes them back or deletes the file, removes the directory only if it created it, and resets
 * the singleton so it reflects the restored file.
 */
package sse.ngts.val2legacy.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sse.ngts.val2legacy.data.bean.UserInfo;

public class PasswordConfigurationTest {
    private File pwdFile;
    private boolean createdDir;
    private byte[] saved;

    @Before
    public void keepPasswordFile() throws Exception {
        pwdFile = new File(Configuration.getInstance().getPwdFile());
        // mkdirs returns true only when it created the directory, so an existing directory gives
        // false and is never removed in cleanup.
        createdDir = pwdFile.getParentFile().mkdirs();
        // Null records that no password file existed, so cleanup deletes rather than rewrites it.
        saved = pwdFile.exists() ? Files.readAllBytes(pwdFile.toPath()) : null;
    }

    @After
    public void restorePasswordFile() throws Exception {
        if (saved != null) {
            Files.write(pwdFile.toPath(), saved);
        } else {
            pwdFile.delete();
        }
        if (createdDir) {
            pwdFile.getParentFile().delete();
        }
        reload();
    }

    /** A fresh instance reads the file again, as a restart would. */
    private static PasswordConfiguration reload() throws Exception {
        // Clearing the static field named pc by reflection makes getInstance build a new instance;
        // renaming that field breaks this helper.
        Field pc = PasswordConfiguration.class.getDeclaredField("pc");
        pc.setAccessible(true);
        pc.set(null, null);
        return PasswordConfiguration.getInstance();
    }

    private static UserInfo user() {
        UserInfo ui = new UserInfo(0);
        ui.setPbu("12345");
        ui.setOperCode("000007");
        return ui;
    }

    @Test
    public void savedPasswordsReadBackEqualAndAreNotStoredPlain() throws Exception {
        PasswordConfiguration pc = reload();
        UserInfo ui = user();
        ui.setLocalPwd("op,Pwd1");
        ui.setLocalDBPwd("db-Pwd2");
        pc.synchronize(new UserInfo[] { ui });
        pc.update(ui);
        pc.save();

        String text = new String(Files.readAllBytes(pwdFile.toPath()));
        // Both passwords contain "Pwd", so this fails if either is written unchanged.
        assertFalse(text.contains("Pwd"));

        UserInfo again = user();
        // A fresh user with no passwords is filled in by synchronize from the reread file.
        reload().synchronize(new UserInfo[] { again });
        assertEquals("op,Pwd1", again.getLocalPwd());
        assertEquals("db-Pwd2", again.getLocalDBPwd());
    }
}
