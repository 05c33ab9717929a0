/*
 * Encrypts a string with AES in CTR mode under a caller-supplied key and returns Base64 text of a
 * random 16-byte IV followed by the ciphertext, and turns such text back into the string. A
 * command-line entry point reads exactly four arguments into static fields: a d or e flag followed
 * by its value, and k followed by a Base64 key. It then prints the result of the matching method.
 * Both methods encode text with the shared charset field and rethrow checked exceptions as
 * RuntimeException. Decrypting needs the same key and the IV-first layout that encrypting
 * produces.
 */
package net.weltalio.util.obfuscation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidStringObfuscator {

    private static String OBFUSCATION_CHARSET = "UTF-8";
    private static boolean DO_ENCRYPT = false;
    private static byte[] KEY;
    private static String VALUE;
    private static boolean HANDLE_D = false;
    private static boolean HANDLE_E = false;
    private static boolean HANDLE_KEY = false;

    private static void usage() {
        System.out.println("Usage: AndroidStringObfuscator <d|e> \"<string>\" k \"<string>\"");
    }

    public static void main(final String args[]) {

        // Any count other than four prints usage, so the value and the key are both required, for
        // example: e "hello" k "<Base64 key>".
        if (args.length == 4) {
            for (final String s : args) {
                // The pending-flag checks run before flag matching, so the argument after a flag
                // is always taken as that flag's value, even if it reads d, e or k.
                if (HANDLE_D) {
                    VALUE = s;
                    HANDLE_D = false;
                } else if (HANDLE_E) {
                    VALUE = s;
                    DO_ENCRYPT = true;
                    HANDLE_E = false;
                } else if (HANDLE_KEY) {
                    final byte [] k;
                    try {
                        k = s.getBytes(OBFUSCATION_CHARSET);
                    } catch (final UnsupportedEncodingException e) {
                        // Better not happen...
                        throw new RuntimeException(e);
                    }
                    // The key argument is Base64-encoded
                    KEY = android.util.Base64.decode(k, android.util.Base64.DEFAULT);
                    HANDLE_KEY = false;
                } else if (s.equalsIgnoreCase("d")) {
                    HANDLE_D = true;
                } else if (s.equalsIgnoreCase("e")) {
                    HANDLE_E = true;
                } else if (s.equalsIgnoreCase("k")) {
                    HANDLE_KEY = true;
                } else {
                    // An unknown flag stops here, as a wrong argument count does.
                    usage();
                    return;
                }
            }

            // DO_ENCRYPT starts false and only the e flag sets it, so a run with d decrypts.
            if (DO_ENCRYPT) {
                System.out.println(obfuscate(VALUE, KEY));
            } else {
                System.out.println(unobfuscate(VALUE, KEY));
            }

        } else {
            usage();
        }
    }

    /**
     * @param sToObfuscate Cleartext String invoking person wishes to hide
     * @return A base64 String
     */
    public static String obfuscate(final String sToObfuscate, final byte[] aesKey) {
        final byte[] byUTF8ToObfuscate;
        try {
            byUTF8ToObfuscate = sToObfuscate.getBytes(OBFUSCATION_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }

        final Cipher aesCipher;

        try {
            // CTR with NoPadding makes the ciphertext exactly as long as the plaintext; for
            // example, the 5 UTF-8 bytes of "hello" give 5 cipher bytes.
            aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }

        final SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");

        // 16 bytes is the AES block size, which is the IV length that CTR mode takes.
        final byte[] iv = new byte[16];
        final SecureRandom sr = new SecureRandom();

        // Random IV, prepended to the ciphertext below
        sr.nextBytes(iv);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, ivSpec);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }
        final byte[] byEncryptedCipherText;
        try {
            byEncryptedCipherText = aesCipher.doFinal(byUTF8ToObfuscate);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }
        // The layout is IV then ciphertext, which the decrypting method splits at the same 16-byte
        // offset; for "hello" the blob is 16 + 5 = 21 bytes.
        final byte[] byBlobToEncode = new byte[iv.length + byEncryptedCipherText.length];
        System.arraycopy(iv, 0, byBlobToEncode, 0, iv.length);
        System.arraycopy(byEncryptedCipherText, 0, byBlobToEncode, iv.length, byEncryptedCipherText.length);

        final byte[] byB64CipherText;

        // NO_WRAP keeps the output on one line with no line breaks; 21 bytes become 28 Base64
        // characters. Decoding with DEFAULT accepts this form.
        byB64CipherText = android.util.Base64.encode(byBlobToEncode, android.util.Base64.NO_WRAP);

        try {
            return new String(byB64CipherText, OBFUSCATION_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }
    }

    /**
     * @param sB64StringToUnobfuscate A
     *            Base64-encoded AES ciphertext which will unobfuscate to a clear-text String
     * @return The cleartext form of the payload
     */
    public static String unobfuscate(final String sB64StringToUnobfuscate, final byte[] aesKey) {
        final byte[] byUTF8StringToUnobfuscate;
        try {
            byUTF8StringToUnobfuscate = sB64StringToUnobfuscate.getBytes(OBFUSCATION_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }

        final byte[] byBinaryEncryptedWithIv;

        // The result should be the IV-first blob built by the encrypting method.
        byBinaryEncryptedWithIv = android.util.Base64.decode(byUTF8StringToUnobfuscate, android.util.Base64.DEFAULT);

        final Cipher aesCipher;

        try {
            aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }

        final SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");

        final byte[] iv = new byte[16];

        // The first 16 bytes are taken as the IV; a decoded blob shorter than 16 bytes makes
        // arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(byBinaryEncryptedWithIv, 0, iv, 0, iv.length);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Everything after the IV is ciphertext; a 21-byte blob leaves 5 bytes, and a blob of
        // exactly 16 bytes leaves 0 bytes, which decrypts to an empty string.
        final byte[] byEncryptedBlockToDecode = new byte[byBinaryEncryptedWithIv.length - iv.length];
        System.arraycopy(byBinaryEncryptedWithIv, iv.length, byEncryptedBlockToDecode, 0, byEncryptedBlockToDecode.length);

        try {
            aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec, ivSpec);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }
        final byte[] byDecryptedUtf8;
        try {
            // Because CTR has no padding, a wrong key or IV does not throw here; it yields the
            // same number of different bytes.
            byDecryptedUtf8 = aesCipher.doFinal(byEncryptedBlockToDecode);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }

        try {
            // The bytes are read back with the same charset used to encode the plaintext before
            // encryption.
            return new String(byDecryptedUtf8, OBFUSCATION_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // Better not happen...
            throw new RuntimeException(e);
        }
    }
}
