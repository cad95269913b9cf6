// Stand-in for the maker's crypt library: AES (CBC, PKCS5 padding, random IV stored before the cipher text) with a key kept in a local key file.
package it.smi.palmax.crypt.symmetric.aes;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes {

	/** The key file; the system property aes.key.file overrides it. It is made with a random key on first use. */
	private static final Path KEY_FILE = Paths.get(System.getProperty("aes.key.file",
			Paths.get(System.getProperty("user.home"), ".adex", "aes.key").toString()));
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKeySpec key;

	private Aes() {
	}

	public static byte[] encrypt(String plain) {
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] body = c.doFinal(plain.getBytes());
			byte[] out = Arrays.copyOf(iv, 16 + body.length);
			System.arraycopy(body, 0, out, 16, body.length);
			return out;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	/** An empty or missing value decrypts to no bytes. */
	public static byte[] decrypt(byte[] data) {
		if (data == null || data.length == 0)
			return new byte[0];
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
			return c.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			throw new IllegalStateException("AES decryption failed", e);
		}
	}

	private static synchronized SecretKeySpec key() throws IOException {
		if (key == null) {
			if (!Files.exists(KEY_FILE)) {
				byte[] k = new byte[16];
				RANDOM.nextBytes(k);
				Files.createDirectories(KEY_FILE.toAbsolutePath().getParent());
				try {
					Files.write(KEY_FILE, k, StandardOpenOption.CREATE_NEW);
				} catch (FileAlreadyExistsException e) {
					// another process made it first: use that one
				}
			}
			byte[] k = Files.readAllBytes(KEY_FILE);
			if (k.length != 16)
				throw new IOException("Bad AES key file " + KEY_FILE);
			key = new SecretKeySpec(k, "AES");
		}
		return key;
	}
}
