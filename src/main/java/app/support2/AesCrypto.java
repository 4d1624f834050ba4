/*
 * AES/CBC helpers that pass every byte value around as an uppercase hex string. encrypt puts a
 * fresh random 16-byte IV in front of the ciphertext, and decrypt splits it off again. sign
 * derives a key from the password and a fresh 20-byte salt, encrypts an MD5 digest of the text and
 * emits salt, IV and ciphertext together. verify rebuilds that ciphertext from the stored salt and
 * IV and compares the hex.
 */
package app.support2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
   public static String decrypt(SecretKey key, String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
      // The first 32 hex characters are the IV written by encrypt; input shorter than that throws
      // StringIndexOutOfBoundsException.
      String ivHex = data.substring(0, 32);
      String cipherHex = data.substring(32);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(hexToBytes(ivHex)));
      byte[] plain = cipher.doFinal(hexToBytes(cipherHex));
      return new String(plain, "UTF-8");
   }

   public static String encrypt(SecretKey key, String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      // A new IV for each call makes two encryptions of the same text differ.
      byte[] iv = generateIv();
      String ivHex = bytesToHex(iv);
      IvParameterSpec spec = new IvParameterSpec(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      // The output has 32 IV characters plus 2 per ciphertext byte, and PKCS5 pads to 16-byte
      // blocks: a 5-byte text gives 16 bytes, so 32 + 32 = 64 characters.
      return ivHex + bytesToHex(cipher.doFinal(text.getBytes("UTF-8")));
   }

   private static byte[] generateIv() throws NoSuchAlgorithmException {
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      return iv;
   }

   public static String generateSalt() throws NoSuchAlgorithmException {
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      byte[] salt = new byte[20];
      random.nextBytes(salt);
      return bytesToHex(salt);
   }

   public static SecretKey deriveKey(String password, String saltHex) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
      // 100 iterations and a 256-bit key length, using the hex-decoded salt.
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), hexToBytes(saltHex), 100, 256);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY", "BC");
      Key key = factory.generateSecret(spec);
      // Wraps the derived bytes as an AES key so that the AES cipher accepts it.
      return new SecretKeySpec(key.getEncoded(), "AES");
   }

   public static String sign(String password, String text) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      byte[] iv = generateIv();
      String ivHex = bytesToHex(iv);
      // A fresh salt each time gives a different key per signature; verify reads the salt back out
      // of the signature.
      String saltHex = generateSalt();
      SecretKey key = deriveKey(password, saltHex);
      IvParameterSpec spec = new IvParameterSpec(iv);
      MessageDigest digest = MessageDigest.getInstance("MD5");
      // getBytes() uses the platform default charset; verify makes the same call, so the two agree
      // when they run under the same default.
      digest.update(text.getBytes());
      byte[] hash = digest.digest();
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
      // The 16-byte MD5 digest fills one whole block, so padding adds a second one, giving 32
      // bytes or 64 hex characters and a 136-character signature in all.
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      // result layout: 40 hex chars salt, 32 hex chars IV, then the encrypted hash
      return saltHex + ivHex + bytesToHex(cipher.doFinal(hash));
   }

   public static byte[] hexToBytes(String hex) {
      int length = hex.length();
      // An odd-length input drops its last character because length / 2 truncates; "ABC" yields
      // the single byte 0xAB.
      byte[] bytes = new byte[length / 2];

      for(int index = 0; index < length / 2; ++index) {
         // Each pair parses as 0 to 255, and byteValue wraps values above 127 to negative, so "FF"
         // becomes -1.
         bytes[index] = Integer.valueOf(hex.substring(2 * index, 2 + 2 * index), 16).byteValue();
      }

      return bytes;
   }

   public static String bytesToHex(byte[] bytes) {
      // A null array gives an empty string rather than an exception.
      if (bytes == null) {
         return "";
      } else {
         StringBuffer buffer = new StringBuffer(bytes.length * 2);

         for(int index = 0; index < bytes.length; ++index) {
            appendHexByte(buffer, bytes[index]);
         }

         return buffer.toString();
      }
   }

   private static void appendHexByte(StringBuffer buffer, byte value) {
      // value >> 4 sign-extends negative bytes, so the & 15 mask keeps the index in 0 to 15; for
      // -1 both nibbles are 15, giving "FF".
      buffer.append("0123456789ABCDEF".charAt(value >> 4 & 15));
      buffer.append("0123456789ABCDEF".charAt(value & 15));
   }

   public static Boolean verify(String password, String text, String signature) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      // Characters 0 to 39 are the salt and 40 to 71 the IV, matching sign's layout; a shorter
      // signature throws StringIndexOutOfBoundsException.
      byte[] iv = hexToBytes(signature.substring(40, 72));
      SecretKey key = deriveKey(password, signature.substring(0, 40));
      IvParameterSpec spec = new IvParameterSpec(iv);
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(text.getBytes());
      byte[] hash = digest.digest();
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
      // Verification reruns sign's encryption with the same key and IV and compares the
      // ciphertexts instead of decrypting.
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      byte[] encrypted = cipher.doFinal(hash);
      String encryptedHex = bytesToHex(encrypted);
      // The comparison is case-sensitive, and bytesToHex always produces uppercase.
      return signature.substring(72).equals(encryptedHex);
   }
}
