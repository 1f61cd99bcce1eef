/*
 * Provides hex encoding, a keyed HMAC-SHA256 digest, and AES in CBC mode with PKCS7 padding
 * through the Bouncy Castle provider. The static helpers need no state. The AES methods use the
 * instance fields: each call re-runs initKey on keyBytes, which rebuilds secretKey and cipher, and
 * then initialises the cipher with the fixed iv. Failures are logged or printed and become return
 * values instead of exceptions.
 */
package app.ble;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CipherHelper {
    /**
     * Produces lower-case hex, two characters per byte, and returns null rather than an empty
     * string for null or empty input. Example: {5, -1} gives 05 and then ff, so the result is
     * 05ff.
     */
    public static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder("");
        if (buf != null && buf.length > 0) {
            for (int i = 0; i < buf.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes ff rather than
                // ffffffff.
                String hex = Integer.toHexString(buf[i] & 0xFF);
                if (hex.length() < 2) {
                    result.append(0);
                }
                result.append(hex);
            }
            return result.toString();
        }

        return null;
    }

    /**
     * HMAC密钥（32字节）
     */
    public static final byte[] HMAC_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * 获取HMAC-SHA256
     */
    public static byte[] hmacSha256(byte[] data){
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(HMAC_KEY, mac.getAlgorithm());
            mac.init(secretKeySpec);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e("HMACTest", "Hash algorithm SHA-1 is not supported", e);
        } catch (InvalidKeyException e) {
            Log.e("HMACTest", "Invalid key", e);
        }
        // On failure the result is a one-byte array, not null, while a real digest is always 32
        // bytes long.
        return new byte[] { 0 };
    }
    
    public Key secretKey;
    public Cipher cipher;
    
    /**
     * The same 16-byte IV is used for every call, matching the AES block size that CBC needs.
     */
    public byte[] iv = { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
    
    public byte[] keyBytes = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '_'};

    /**
     * AES加密
     */
    public byte[] encrypt(byte[] content, byte[] password) {
        byte[] result = null;
        initKey(keyBytes);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            result = cipher.doFinal((content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] decrypt(byte[] content) {
        byte[] result = null;
        initKey(keyBytes);
        try {
            // Any failure, such as a wrong key or corrupt padding, is caught and leaves result
            // null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            result = cipher.doFinal((content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 初始化AES密钥
     */
    public void initKey(byte[] key) {
        byte[] rawKey = key;
        // A key whose length is not a multiple of 16 is padded with trailing zero bytes up to the
        // next multiple. A 20-byte key gives blockNum 2 and a 32-byte key, while a 16-byte key is
        // used unchanged.
        if(key.length%16 != 0) {
            int blockNum = (key.length/16) + ((key.length%16==0)?0:1);
            rawKey=new byte[16*blockNum];
            Arrays.fill(rawKey, (byte)00);
            System.arraycopy(key, 0, rawKey, 0, key.length);
        }

        // The provider must be registered before the lookup below asks for it by the name BC.
        Security.addProvider(new BouncyCastleProvider());
        this.secretKey = new SecretKeySpec(rawKey, "AES");
        try {
            // If the lookup fails, the error is only printed and cipher keeps its previous value,
            // which is null on first use. The following init in encrypt or decrypt then throws,
            // and that method returns null.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
    }
}
