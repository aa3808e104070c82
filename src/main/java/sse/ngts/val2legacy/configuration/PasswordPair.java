/*
 * Holds one user's local and database passwords and renders them as an encrypted file line: the
 * username, local password and database password, separated by commas and ending with the platform
 * line separator.
 */
package sse.ngts.val2legacy.configuration;

import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.security.SecurityMan;

class PasswordPair {
	private String username = "";
	private String localPwd = "";
	private String localDBPwd = "";

	public PasswordPair(String username, String localPwd, String localDBPwd) {
		this.username = username;
		this.localPwd = localPwd;
		this.localDBPwd = localDBPwd;
	}

	public String getLocalPwd() {
		return localPwd;
	}

	public String getLocalDBPwd() {
		return localDBPwd;
	}

	public String toString() {
		String encryptedUsername = "";
		String encryptedPwd = "";
		String encryptedDBPwd = "";
		try {
			encryptedUsername = SecurityMan.getInstance().encrypt(username)
					.toString().trim();
			encryptedPwd = SecurityMan.getInstance().encrypt(localPwd).toString()
					.trim();
			encryptedDBPwd = SecurityMan.getInstance().encrypt(localDBPwd)
					.toString().trim();
		} catch (Exception e) {
			VSLogger.writeLocalLog(
					VSLogger.VS_LOGGER_WARN, 
					"密码储存失败", null, username);
			// If any field fails to encrypt, a warning is logged and an empty string is returned,
			// so save writes nothing for that user.
			return "";
		}
		String ls = System.getProperty("line.separator");
		return encryptedUsername + "," + encryptedPwd + "," + encryptedDBPwd
				+ ls;
	}
}
