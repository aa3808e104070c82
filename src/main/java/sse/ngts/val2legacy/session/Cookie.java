package sse.ngts.val2legacy.session;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.exception.CookieException;

/**
 * The MD login cookie of each user, kept as one file named after the user in the cookie
 * directory, and only while cookie.keep is true; otherwise cookies are dropped.
 */
public class Cookie {
	private static Logger log = Logger.getLogger("Cookie");

	private Cookie() {
	}

	/**
	 * The cookie kept for the user, or null when none is kept.
	 */
	public static byte[] readCookie(String user) throws CookieException {
		if (!Configuration.getInstance().keepCookie()) {
			return null;
		}
		File file = getCookieFile(user);
		if (!file.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			log.error("Fail to read cookie of " + user, e);
			throw new CookieException(e);
		}
	}

	/**
	 * Keeps the cookie for the user, replacing the one kept before.
	 */
	public static void writeCookie(String user, byte[] cookie) throws CookieException {
		if (!Configuration.getInstance().keepCookie()) {
			return;
		}
		File file = getCookieFile(user);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), cookie);
		} catch (IOException e) {
			log.error("Fail to write cookie of " + user, e);
			throw new CookieException(e);
		}
	}

	private static File getCookieFile(String user) {
		return new File(Configuration.getInstance().getCookieDir(), user);
	}
}
