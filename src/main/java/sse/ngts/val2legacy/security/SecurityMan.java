package sse.ngts.val2legacy.security;

import java.io.ByteArrayInputStream;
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
	private static SecurityMan instance = null;
	private Cipher privateCipher = null;
	private Cipher publicCipher = null;

	private SecurityMan() {
	}

	/**
	 * The first call builds the instance and runs init to load both keys; later calls return that
	 * same object.
	 */
	public static SecurityMan getInstance() throws Exception {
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
			InvalidKeyException, CertificateException {
		// This must be Base64 of a PKCS#8 encoded RSA private key, or generatePrivate throws
		// InvalidKeySpecException.
		String pkcs8Key = "";
		pkcs8Key = pkcs8Key + "PKCS8_PRIVATE_KEY_BASE64_PLACEHOLDER";

		byte[] pkcs8KeyBytes = Base64.base64ToByteArray(pkcs8Key);
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8KeyBytes);
		KeyFactory kfac = KeyFactory.getInstance("RSA");
		PrivateKey pk = kfac.generatePrivate(spec);

		// 用于解密
		privateCipher = Cipher.getInstance("RSA");
		privateCipher.init(Cipher.DECRYPT_MODE, pk);

		// This is Base64 of a DER encoded X.509 certificate split over several lines; only its
		// public key is kept, for encryption.
		String x509Key = "";
		x509Key = x509Key
				+ "MIICzjCCAjegAwIBAgIBMDANBgkqhkiG9w0BAQQFADBBMQswCQYDVQQGEwJDTjEM";
		x509Key = x509Key
				+ "MAoGA1UEChMDU1NFMQ0wCwYDVQQLEwROR1RTMRUwEwYDVQQDEwxDQSBBdXRob3Jp";
		x509Key = x509Key
				+ "dHkwHhcNMDYwMjIxMTAxMDI2WhcNMDcwMjIxMTAxMDI2WjB1MQswCQYDVQQGEwJD";
		x509Key = x509Key
				+ "TjERMA8GA1UECBMIc2hhbmdoYWkxETAPBgNVBAcTCHNoYW5naGFpMQwwCgYDVQQK";
		x509Key = x509Key
				+ "EwNTU0UxDDAKBgNVBAsTA1NTRTEMMAoGA1UEAxMDU1NFMRYwFAYJKoZIhvcNAQkB";
		x509Key = x509Key
				+ "FgdTU0VAU1NFMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/EpgdEny/G4Kn";
		x509Key = x509Key
				+ "c4X6yOqU0NnwRt4w/eler4JZG3cgSbLghXPwN9uD6tR2mWRMwrs/5qdCYTvsIh68";
		x509Key = x509Key
				+ "HJq+JzJFXMT20Q/4NG7wTTFMNKYJwnQpwe3k9eGISKOd1xwDTH7e8yUMpoXuP2jr";
		x509Key = x509Key
				+ "Rg1G8ZXzh4EfQcbaAIMFYqs2RCWh0QIDAQABo4GhMIGeMCgGCWCGSAGG+EIBDQQb";
		x509Key = x509Key
				+ "FhlTU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBRD7Q3W9+OMjOXH";
		x509Key = x509Key
				+ "xGeqrwMB4UOlPzBTBgNVHSMETDBKoUWkQzBBMQswCQYDVQQGEwJDTjEMMAoGA1UE";
		x509Key = x509Key
				+ "ChMDU1NFMQ0wCwYDVQQLEwROR1RTMRUwEwYDVQQDEwxDQSBBdXRob3JpdHmCAQAw";
		x509Key = x509Key
				+ "DQYJKoZIhvcNAQEEBQADgYEAenanmFBCaJwZn4yYfWu5ItdKzThdzG5OpYm/e+DK";
		x509Key = x509Key
				+ "Ixfn0HC8Lp1wCyaBU8XOe8WvyD4Ll/8kfkjJwiLN1dGllqCkP20HjNHKB1vGVhtq";
		x509Key = x509Key
				+ "SqjI7H3ANIEJnOFPuatrdJdeL0PKmCjP3jto5drKh79gGCuSe0KbV2b/IPKD8Cl1";
		x509Key = x509Key + "rp4=";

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
