package se.brisatra.quizkampen.helpers;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helper for AES encrypting and decrypting strings with a password.
 */
public class FeoCryptHelper {

	/**
	 * Decrypts a Base64 encoded AES cipher text, returns an empty string on failure.
	 */
	public static String decrypt(String toDecrypt, String pass){

		SecretKeySpec secretKey = sks(pass);

		byte[] retval = null;

		try {

			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			retval = cipher.doFinal(Base64Helper.decode(toDecrypt.getBytes(), 0));

		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (Exception e) {

		}

		return retval != null ? new String(retval) : "";

	}

	/**
	 * Encrypts the given string with AES and returns it Base64 encoded.
	 */
	public static String encrypt(String toEncrypt, String pass){

		SecretKeySpec secretKey = sks(pass);

		byte[] retval = null;

		try {

			// Now we can instantiate a cipher object with the password
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			retval = cipher.doFinal(toEncrypt.getBytes());

		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (Exception ex) {

		}

		return Base64Helper.encodeToString(retval, 0);

	}

	/**
	 * Wraps the given string in a model together with a value computed by a fixed loop.
	 * @param str the string to wrap
	 * @return a model holding the computed value and the string
	 */
	public static FeoCryptObscureModel nofChars(String str){

		//operation that does not depend on the string
		long passwordChars = 0;
	    long upperBound = 100;
	    for(long i = 0; i < upperBound; i++) {
	    	passwordChars = (passwordChars*passwordChars) + (4 * passwordChars + 3);
	    }

		return new FeoCryptObscureModel(passwordChars, str);

	}

	public static SecretKeySpec sks(String pass) {

		SecretKeySpec retval = null;

		try {
			final int PASSWORD_SIZE = 128/8;//128 bits or 16 bytes
			byte[] passwordBytes = pass.getBytes();
			int len = passwordBytes.length;
			byte[] keyBytes = new byte[PASSWORD_SIZE];
			for(int j = 0; j < PASSWORD_SIZE; j++) {
				keyBytes[j] = (byte) ((passwordBytes[Math.abs((len - j)%len)] + j) % 256);
			}

			retval = new SecretKeySpec(keyBytes, "AES");
		} catch (Exception e) {

		}
		return retval;
	}
}
