/*
 * Both encrypt forms and decrypt go through crypt, so the key shaping and block padding happen in
 * one place. Only decrypt takes the padding back off.
 */
package com.obmerex.util.crypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密解密 (DES/ECB/NoPadding).
 * 密钥取前8个字节, 不足补0; 数据补0到8字节的整数倍, 解密后去掉末尾的0.
 */
public class Des {

    public byte[] encrypt(byte[] key, byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }

    public byte[] encrypt(String key, byte[] data) {
        // The no-argument getBytes uses the platform default charset, so a non-ASCII key can give
        // different key bytes on different platforms.
        return encrypt(key.getBytes(), data);
    }

    public byte[] decrypt(String key, byte[] data) {
        byte[] buf = crypt(Cipher.DECRYPT_MODE, key.getBytes(), data);
        int len = buf.length;
        // All trailing zero bytes are dropped, so plaintext that itself ended in zero bytes comes
        // back shorter than it went in.
        while (len > 0 && buf[len - 1] == 0) {
            len--;
        }
        byte[] result = new byte[len];
        System.arraycopy(buf, 0, result, 0, len);
        return result;
    }

    private byte[] crypt(int mode, byte[] key, byte[] data) {
        byte[] desKey = new byte[8];
        System.arraycopy(key, 0, desKey, 0, key.length < 8 ? key.length : 8);
        // Rounds the length up to a multiple of 8: 13 bytes gives (13+7)/8*8 = 16, 16 stays 16,
        // and 0 gives 0.
        byte[] buf = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, buf, 0, data.length);
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(desKey, "DES"));
            return cipher.doFinal(buf);
        }
        catch (GeneralSecurityException e) {
            // Checked JCE failures become an unchecked exception that carries only the message
            // text.
            throw new IllegalStateException(e.toString());
        }
    }
}
