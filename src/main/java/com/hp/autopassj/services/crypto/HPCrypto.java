package com.hp.autopassj.services.crypto;

import com.hp.autopassj.core.license.License;
import com.hp.autopassj.exception.license.InvalidLicenseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts raw license strings. enableCryptoType 0: the raw string is the license text. 1: it is
 * the Base64 of the text encrypted with AES under the symmetric key, itself the Base64 of an AES
 * key. 2: it is the Base64 of the text encrypted with the issuer's RSA private key, decrypted with
 * the public key that the stream holds (X.509, DER).
 */
public class HPCrypto {

	/**
	 * The same public key stream is handed to every call, from several threads at once, so each
	 * stream is read once and its key kept here.
	 */
	private static final Map<InputStream, PublicKey> PUBLIC_KEYS = new WeakHashMap<InputStream, PublicKey>();

	public static License decryptLicense(String rawLicense, int enableCryptoType) throws InvalidLicenseException {
		return decryptLicense(rawLicense, enableCryptoType, null, null);
	}

	public static License decryptLicense(String rawLicense, int enableCryptoType, String symmetricKey,
			InputStream publicKey) throws InvalidLicenseException {
		if (rawLicense == null) {
			throw new InvalidLicenseException("No license to decrypt");
		}
		try {
			if (enableCryptoType == 0) {
				return new License(rawLicense, rawLicense);
			} else if (enableCryptoType == 1 && symmetricKey != null) {
				return decrypt(rawLicense, "AES", new SecretKeySpec(Base64.getDecoder().decode(symmetricKey), "AES"));
			} else if (enableCryptoType == 2 && publicKey != null) {
				return decrypt(rawLicense, "RSA/ECB/PKCS1Padding", readPublicKey(publicKey));
			}
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			throw new InvalidLicenseException("License could not be decrypted: " + e, e);
		}
		throw new InvalidLicenseException("No key for crypto type " + enableCryptoType);
	}

	private static License decrypt(String rawLicense, String transformation, Key key)
			throws GeneralSecurityException, InvalidLicenseException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] text = cipher.doFinal(Base64.getDecoder().decode(rawLicense));
		return new License(rawLicense, new String(text, StandardCharsets.UTF_8));
	}

	private static PublicKey readPublicKey(InputStream publicKey) throws IOException, GeneralSecurityException {
		synchronized (PUBLIC_KEYS) {
			PublicKey key = PUBLIC_KEYS.get(publicKey);
			if (key == null) {
				ByteArrayOutputStream der = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int read; (read = publicKey.read(buffer)) > 0;) {
					der.write(buffer, 0, read);
				}
				key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der.toByteArray()));
				PUBLIC_KEYS.put(publicKey, key);
			}
			return key;
		}
	}
}
