/*
 * Tests turning license strings into License objects through HPCrypto in three modes used here: 0
 * reads the string as plain text, 1 decrypts AES with a Base64 symmetric key, and 2 decrypts RSA
 * with a public key read from a stream. Each decrypted text has the form
 * "featureID:featureVersion". The helpers encrypt the way an issuer would. Every refusal surfaces
 * as InvalidLicenseException, and FloatingLicense parses the same text format without decryption.
 */
package com.hp.autopassj.services.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.autopassj.core.license.License;
import com.hp.autopassj.core.license.server.FloatingLicense;
import com.hp.autopassj.exception.license.InvalidLicenseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

public class HPCryptoTest {

	/** Encrypts a license text as an issuer does. */
	public static String encrypt(String text, String transformation, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Output is Base64 of the ciphertext, so an encrypted license is carried as a string like
		// a plain one.
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// With PKCS#1 padding a 2048-bit key encrypts at most 245 bytes, far above these short
		// texts.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * The raw license must stay the exact input string, i.e. the ciphertext when encrypted, not
	 * the decrypted text.
	 */
	static void assertLicense(License license, String raw, int featureID, String featureVersion) {
		assertEquals(raw, license.getRawLicense());
		assertEquals(featureID, license.getFeatureID());
		assertEquals(featureVersion, license.getFeatureVersion());
	}

	@Test
	void cryptoOffReadsTheRawStringAsText() throws Exception {
		assertLicense(HPCrypto.decryptLicense("12:1.0", 0), "12:1.0", 12, "1.0");
	}

	@Test
	void symmetricKeyDecryptsAes() throws Exception {
		SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
		String raw = encrypt("7:2.0", "AES", aes);
		String symmetricKey = Base64.getEncoder().encodeToString(aes.getEncoded());
		assertLicense(HPCrypto.decryptLicense(raw, 1, symmetricKey, null), raw, 7, "2.0");
	}

	@Test
	void publicKeyDecryptsRsaAlsoAfterTheStreamWasRead() throws Exception {
		KeyPair issuer = rsaKeyPair();
		// Encrypting with the private key means only the matching public key can decrypt it.
		String raw = encrypt("42:3.1", "RSA/ECB/PKCS1Padding", issuer.getPrivate());
		InputStream publicKey = new ByteArrayInputStream(issuer.getPublic().getEncoded());
		assertLicense(HPCrypto.decryptLicense(raw, 2, null, publicKey), raw, 42, "3.1");
		// Reuses the stream the first call already consumed; decryption must still succeed.
		assertLicense(HPCrypto.decryptLicense(raw, 2, null, publicKey), raw, 42, "3.1");
	}

	@Test
	void wrongOrMissingKeyIsRefused() throws Exception {
		String raw = encrypt("42:3.1", "RSA/ECB/PKCS1Padding", rsaKeyPair().getPrivate());
		InputStream otherKey = new ByteArrayInputStream(rsaKeyPair().getPublic().getEncoded());
		// Key from a different pair, no key at all, and a symmetric key that is not Base64.
		assertThrows(InvalidLicenseException.class, () -> HPCrypto.decryptLicense(raw, 2, null, otherKey));
		assertThrows(InvalidLicenseException.class, () -> HPCrypto.decryptLicense(raw, 2));
		assertThrows(InvalidLicenseException.class, () -> HPCrypto.decryptLicense(raw, 1, "not base64!", null));
	}

	@Test
	void textThatDoesNotParseIsRefused() {
		// These lack, in turn, the colon, a numeric ID, the version, and the ID.
		for (String text : new String[] { "12", "x:1.0", "12:", ":1.0" }) {
			assertThrows(InvalidLicenseException.class, () -> HPCrypto.decryptLicense(text, 0), text);
		}
	}

	@Test
	void floatingLicenseIsPlainText() throws Exception {
		assertLicense(new FloatingLicense("5:3.1"), "5:3.1", 5, "3.1");
		assertThrows(InvalidLicenseException.class, () -> new FloatingLicense(null));
		assertThrows(InvalidLicenseException.class, () -> new FloatingLicense("floating"));
	}
}
