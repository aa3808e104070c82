/*
 * Keeps each user's local and database passwords in a singleton, loaded from an encrypted
 * comma-separated file whose path comes from Configuration. synchronize must run before save,
 * because save iterates the users array that synchronize stores. update changes only the in-memory
 * map, and save rewrites the whole file with one line per synchronized user.
 */
package sse.ngts.val2legacy.configuration;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.security.SecurityMan;
import sse.ngts.val2legacy.ui.UIUtil;

public class PasswordConfiguration {
	private String pwdfileName;
	private HashMap<String, PasswordPair> hashPwd = new HashMap<String, PasswordPair>();
	private UserInfo[] users;
	private static Logger log = Logger.getLogger("PasswordConfiguration");
	private static PasswordConfiguration pc = null;

	/**
	 * 获取对象实例
	 * 
	 * @return 返回对象实例
	 */
	public static synchronized PasswordConfiguration getInstance() {
		if (pc == null)
			try {
				// Any failure while building the instance, including one from Configuration, shows
				// an alert and ends the process, so a caller never receives null.
				pc = new PasswordConfiguration();
			} catch (Throwable e) {
				log.fatal("Unable to load the PasswordConfiguration file: "
						+ e.getMessage());
				UIUtil.alertNewFrame(e.getMessage());
				System.exit(TechConstant.EXIT_FAILURE);
			}
		return pc;
	}

	/**
	 * 构造函数
	 */
	private PasswordConfiguration() throws IOException {
		pwdfileName = Configuration.getInstance().getPwdFile();
		loadpwd();
	}

	private void loadpwd() throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(this.pwdfileName));
		} catch (FileNotFoundException e) {
			// 密码文件不存在时不加载任何密码
			return;
		}
		String line = "";
		int index = 0;
		// Each line must hold three encrypted fields separated by commas; a line that fails to
		// split or decrypt is logged with its 1-based number and skipped, and the remaining lines
		// still load.
		while (br.ready()) {
			try {
				line = br.readLine();
				index++;
				int bePos = line.indexOf(",");
				int dbPos = line.indexOf(",", bePos + 1);
				String username = line.substring(0, bePos).trim(); // 用户名
				String localPwd = line.substring(bePos + 1, dbPos).trim(); // 本地密码
				String localDBPwd = line.substring(dbPos + 1).trim(); // 数据库密码

				username = SecurityMan.getInstance().decrypt(username).toString()
						.trim();
				localPwd = SecurityMan.getInstance().decrypt(localPwd).toString()
						.trim();
				localDBPwd = SecurityMan.getInstance().decrypt(localDBPwd).toString()
						.trim();
				// A repeated username overwrites the earlier entry, so the last such line in the
				// file wins.
				hashPwd.put(username, new PasswordPair(username, localPwd,
						localDBPwd));
			} catch (Throwable e) {
				log.error("密码读取失败 PBU序号：" + index);
				continue;
			}
		}

		br.close();
	}

	/**
	 * 保存至配置文件。
	 * 
	 * @throws IOException
	 *             读写错误。
	 */
	public void save() throws IOException {
		FileWriter fw = new FileWriter(pwdfileName, false);
		try {
			for (int i = 0; i < users.length; i++) {
				String username = users[i].getUserName();
				if (!hashPwd.containsKey(username))
					hashPwd.put(username, new PasswordPair(username, "", ""));
				PasswordPair pwdPair = hashPwd.get(username);
				fw.write(pwdPair.toString());
			}
			fw.flush();
		} catch (IOException ie) {
			throw ie;
		} finally {
			fw.close();
		}
	}

	public void update(UserInfo user) {
		String username = user.getUserName();
		if (hashPwd.containsKey(username)) {
			hashPwd.remove(username);
		}
		hashPwd.put(username, new PasswordPair(username, user.getLocalPwd(),
				user.getLocalDBPwd()));

	}

	public void synchronize(UserInfo[] users) {
		this.users = users;
		for (int i = 0; i < users.length; i++) {
			String username = users[i].getUserName();
			if (hashPwd.containsKey(username)) {
				PasswordPair pwdPair = hashPwd.get(username);
				// Users missing from the file keep whatever passwords their objects already hold.
				users[i].setLocalPwd(pwdPair.getLocalPwd());
				users[i].setLocalDBPwd(pwdPair.getLocalDBPwd());
			}
		}
	}

}
