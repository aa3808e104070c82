package sse.ngts.val2legacy.security;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * 私钥解密公钥加密。
 * 
 */ 
public class SecurityMan {
	// The site's own key pair, kept out of the code in the working directory.
	private static final String PRIVATE_KEY_FILE = "./security/private.key";
	private static final String CERTIFICATE_FILE = "./security/public.crt";
	private static SecurityMan instance = null;
	private Cipher privateCipher = null;
	private Cipher publicCipher = null;

	private SecurityMan() {
	}

	/**
	 * The first call builds the instance and runs init to load both keys; later calls return that
	 * same object.
	 */
	public static synchronized SecurityMan getInstance() throws Exception {
		if (instance == null) {
			instance = new SecurityMan();
			instance.init();
		}

		return instance;
	}

	/**
	 * 获取RSA键和加解密器。
	 */
	private void init() throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException,
			InvalidKeyException, CertificateException, IOException {
		// The file must hold Base64 of a PKCS#8 encoded RSA private key, or generatePrivate throws
		// InvalidKeySpecException.
		String pkcs8Key = readBase64(PRIVATE_KEY_FILE);

		byte[] pkcs8KeyBytes = Base64.base64ToByteArray(pkcs8Key);
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8KeyBytes);
		KeyFactory kfac = KeyFactory.getInstance("RSA");
		PrivateKey pk = kfac.generatePrivate(spec);

		// 用于解密
		privateCipher = Cipher.getInstance("RSA");
		privateCipher.init(Cipher.DECRYPT_MODE, pk);

		// The file holds Base64 of a DER encoded X.509 certificate, over any number of lines; only
		// its public key is kept, for encryption.
		String x509Key = readBase64(CERTIFICATE_FILE);

		byte[] publicKeyBytes = Base64.base64ToByteArray(x509Key);
		ByteArrayInputStream din = new ByteArrayInputStream(publicKeyBytes);
		PublicKey publicKey = null;

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate x509cert = (X509Certificate) cf.generateCertificate(din);
		publicKey = x509cert.getPublicKey();

		// 用于加密
		publicCipher = Cipher.getInstance("RSA");
		publicCipher.init(Cipher.ENCRYPT_MODE, publicKey);
	}

	/**
	 * Reads a key file's Base64 lines as one line.
	 */
	private static String readBase64(String fileName) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				sb.append(line.trim());
			}
		} finally {
			br.close();
		}
		return sb.toString();
	}

	/**
	 * 用私钥解密字符串。
	 */
	synchronized public String decrypt(String encryptedStrInBase64) throws Exception {
		if (null == encryptedStrInBase64 || encryptedStrInBase64.equals("")) {
			return "";
		}

		byte[] encryptedBytes = Base64.base64ToByteArray(encryptedStrInBase64);
		// The decrypted bytes are read with the platform default charset, matching getBytes in
		// encrypt, so both sides must run with the same default.
		return new String(privateCipher.doFinal(encryptedBytes));
	}

	/**
	 * 用公钥加密字符串。
	 */
	synchronized public String encrypt(String vanillaString) throws Exception {
		if (null == vanillaString || vanillaString.equals("")) {
			return "";
		}

		// One doFinal call means the plaintext bytes must fit in a single RSA block, or doFinal
		// throws.
		byte[] encrypedBytes = publicCipher.doFinal(vanillaString.getBytes());
		return new String(
				Base64.byteArrayToBase64(encrypedBytes));
	}
}
