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
			InvalidKeyException, CertificateException {
		// This must be Base64 of a PKCS#8 encoded RSA private key, or generatePrivate throws
		// InvalidKeySpecException.
		String pkcs8Key = "";
		pkcs8Key = pkcs8Key
				+ "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCeSDPxTf9/Gn6Z";
		pkcs8Key = pkcs8Key
				+ "9SCv1jvFzoc0idlcXV79PHYo5+C2xd4U59Km0QHPJCoisXiDZfxLbgkNuTyCdFZr";
		pkcs8Key = pkcs8Key
				+ "JwllolxyNli+P+V8gZPcHpqMxGQ99JUg684aTj74Rf358AS9QbXN9Ana6nFJa4Tf";
		pkcs8Key = pkcs8Key
				+ "baKtaraZXI4aV6H6pVmfuo4gbS/iUX+6/83F+p5w9tXisx2DsbPDfhhpdeeFchsE";
		pkcs8Key = pkcs8Key
				+ "2w1gF3TzSND/tQYBryGPzALYCMrM6sNTFmc8EuJyHXf60Rp0XfKxJwcCDNs+Chif";
		pkcs8Key = pkcs8Key
				+ "wmtSiClLSALX4Bm457rQEH0j4wn2aKUc4Fg+b/F0gJO1TfzKnLL3L6GqO/ZODb0k";
		pkcs8Key = pkcs8Key
				+ "MXqmNKmhAgMBAAECggEADEEm1F3nlB2nA6B44WRCyHPPAABUNdR80DpoI46gVUZI";
		pkcs8Key = pkcs8Key
				+ "hXHVW1j/PNxd7sWywOmaePSR+uAGkUsUjcM99QJ3CdivUjt8NwGJQxeTe6aQ5EMV";
		pkcs8Key = pkcs8Key
				+ "cLERCfRY57vzh/BPTZ/SxZlJUguorbiHVw0T9T032fPShLOYNOGsaLN24YfSl0D8";
		pkcs8Key = pkcs8Key
				+ "4TEclUtj+0JekQPWooy6g2xm3HoLVM1glNwmzx5GG3tCt3arH1Y9kRIHp8HPxC/F";
		pkcs8Key = pkcs8Key
				+ "JHMw9+0zUBW8rF2F5nxYd52oiMcqJpICTarrmVdcjX7XeAwbwoeaid965VdD8bqd";
		pkcs8Key = pkcs8Key
				+ "IMOp4OhfYSR2msgdpGrm2cJRUxNsLLynz+v+AO38YQKBgQDSfppJNSUNc4gyP2FI";
		pkcs8Key = pkcs8Key
				+ "5dnETxctD/PfBoSgvFtw0zNFQceO3zJUa+FV8qfRIBmCI1SFhkY+RMYdY5UrSD3Y";
		pkcs8Key = pkcs8Key
				+ "ZelYYagczS3oZdsK5Iokuoe6Cc9mgjMEGN9RDu0khmvwno7f4rNPb5AuGLkTmQ0J";
		pkcs8Key = pkcs8Key
				+ "8V20WlVBB2Nuk/q7iGJesm/MZQKBgQDAgAEgi/33LPEE8WaijB21htJe1+XwvXQ4";
		pkcs8Key = pkcs8Key
				+ "E5YhYViSFvKq1NySZ57t2x5OFYCDMDg69qwqbFfOk/qWqCwEZvAqTmEjzVseJZIz";
		pkcs8Key = pkcs8Key
				+ "YsOQV+CnhLSZ+A5ePuRV5vojMbBZXmGl+kMZu0kYWKi8l2yeqmXhathn1MHDWsbL";
		pkcs8Key = pkcs8Key
				+ "SrCjoARejQKBgBMxqC/0wKQxXMH4NY7IJstXyu04/yvfFEjz5AKtv4cZMHE+uQAp";
		pkcs8Key = pkcs8Key
				+ "tip4LgVLwAe14Qcr70vOSaJ0ai3AMKOC53w/q2y06PLAFvEvVclzmNzF+DuIs84z";
		pkcs8Key = pkcs8Key
				+ "1mk1yzoBZ+ZRDwYrTd54ddU+O+IlmqLFd53yfsOnQNHcfIiNLysjaj5hAoGAb2Mi";
		pkcs8Key = pkcs8Key
				+ "Q9T9laM5q6SLwQ7Wug1TeXHwKcdWkoQy4QnVGGOS82rMXyL6gaPC+2fRvxeN0gCe";
		pkcs8Key = pkcs8Key
				+ "SsX6YRybacXSApIV8kT8TJ0tVlpjKLzDcKiI5CYT4uv4VGyL73EB2I+N/YhxdHtF";
		pkcs8Key = pkcs8Key
				+ "jIQknaPfr5DnV0A+R5ttsVcY75N9aHDFmUikfpkCgYBuBM9hvXip73mjcRG5N70o";
		pkcs8Key = pkcs8Key
				+ "TsmzduAAjDmeG2tlNXRDqBo7YJGKYmIrYqvxgFr9NYS80Gk0kyOP69joG4go0hys";
		pkcs8Key = pkcs8Key
				+ "e9xxdCzFssLIFocL1apBd7hRRil5veWQwvMqTuTd60jnUOuur0imkkFjxMlAjpC2";
		pkcs8Key = pkcs8Key + "/l2zmlkt32V8mwjMeq2ohg==";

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
				+ "MIIDWzCCAkOgAwIBAgIUQlP2QPh4hYjicZ61wrl4rF7Q1ogwDQYJKoZIhvcNAQEL";
		x509Key = x509Key
				+ "BQAwPDEVMBMGA1UEAwwMUGFzc3dvcmQgS2V5MRMwEQYDVQQLDApPcGVyYXRpb25z";
		x509Key = x509Key
				+ "MQ4wDAYDVQQKDAVMb2NhbDAgFw0yNjEyMTcxNzA2MTBaGA8yMDU2MTIwOTE3MDYx";
		x509Key = x509Key
				+ "MFowPDEVMBMGA1UEAwwMUGFzc3dvcmQgS2V5MRMwEQYDVQQLDApPcGVyYXRpb25z";
		x509Key = x509Key
				+ "MQ4wDAYDVQQKDAVMb2NhbDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB";
		x509Key = x509Key
				+ "AJ5IM/FN/38afpn1IK/WO8XOhzSJ2VxdXv08dijn4LbF3hTn0qbRAc8kKiKxeINl";
		x509Key = x509Key
				+ "/EtuCQ25PIJ0VmsnCWWiXHI2WL4/5XyBk9wemozEZD30lSDrzhpOPvhF/fnwBL1B";
		x509Key = x509Key
				+ "tc30CdrqcUlrhN9toq1qtplcjhpXofqlWZ+6jiBtL+JRf7r/zcX6nnD21eKzHYOx";
		x509Key = x509Key
				+ "s8N+GGl154VyGwTbDWAXdPNI0P+1BgGvIY/MAtgIyszqw1MWZzwS4nIdd/rRGnRd";
		x509Key = x509Key
				+ "8rEnBwIM2z4KGJ/Ca1KIKUtIAtfgGbjnutAQfSPjCfZopRzgWD5v8XSAk7VN/Mqc";
		x509Key = x509Key
				+ "svcvoao79k4NvSQxeqY0qaECAwEAAaNTMFEwHQYDVR0OBBYEFCFCpD1CsivdIsyZ";
		x509Key = x509Key
				+ "KPQnW2QkiGaRMB8GA1UdIwQYMBaAFCFCpD1CsivdIsyZKPQnW2QkiGaRMA8GA1Ud";
		x509Key = x509Key
				+ "EwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAJWFxDHqisje2w/Eej4xt8lQ";
		x509Key = x509Key
				+ "XbnBRfaUOePxv7LktNvuLqYP7vDNNoJ0zE0xdQQXJsVqtDm5AJ4uNZ1RA1iCWQNo";
		x509Key = x509Key
				+ "CMgEAJIg7VVpA5Yy6U2Fu4ZZCZa6ynZF9lXktKDFkFCuHRY7hhdGITsKdymLub3P";
		x509Key = x509Key
				+ "J7153WTJsH3H0QDlk2Kle8v9gPdat2bA2c0sDC5ePfYvRWv9oRLoWOziiRUD0BEY";
		x509Key = x509Key
				+ "FtFKkqgsmn7ak8n8cj+T7/JUmI93i2vGZEQIlFiFAPXpq+wqQ7br6L6hp0D6zEmu";
		x509Key = x509Key + "8Y3WwqMfmDQG3rxmtcDb3srANzlZNz0mArXWtM3wsg2/BQ5+6KCjBio5rohPO+s=";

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
