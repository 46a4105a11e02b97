/*
 * Seals strings with AES-GCM under one 256-bit key kept in a file in the app's no-backup
 * directory; key() creates that file on first use and reads it back on every call. encrypt draws a
 * fresh 12-byte IV each time, puts it in front of the ciphertext and tag, and Base64-encodes the
 * result without line breaks. decrypt splits that same layout apart again. Both methods turn any
 * exception into an empty string, so a sealed empty string also decrypts to "".
 */
package crypto;

import android.util.Base64;

import com.weltaza.app.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM，随机 IV；输出为 Base64(IV + 密文)。密钥首次使用时生成，存于应用的 no-backup 目录，重启后沿用。 */
public abstract class StringCipher {
    /**
     * GCM's 96-bit nonce length; decrypt treats exactly this many leading bytes as the IV, so both
     * methods must use the same value.
     */
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The key kept in the app's private storage; made and stored on first use. */
    private static synchronized SecretKey key() throws Exception {
        File file = new File(MainActivity.application.getNoBackupFilesDir(), "string_cipher.key");
        if (!file.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(generator.generateKey().getEncoded());
            }
        }
        byte[] raw = new byte[32];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully throws if the file holds fewer than 32 bytes, and encrypt or decrypt then
            // returns "".
            in.readFully(raw);
        }
        return new SecretKeySpec(raw, "AES");
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is 12 IV bytes, then the ciphertext with its 16-byte tag; e.g. a 5-byte UTF-8
            // input gives 12 + 5 + 16 = 33 bytes before Base64.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** "" for anything this class did not make. */
    public static String decrypt(String encoded) {
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from data[0..12); input shorter than that makes this call or doFinal
            // throw, which gives "".
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_BYTES));
            // doFinal verifies the 128-bit tag, so altered input, or input sealed under another
            // key, throws and returns "".
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
