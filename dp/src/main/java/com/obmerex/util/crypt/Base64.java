/*
 * Wraps the JDK Base64 coders: encoding uses the plain encoder, and decoding uses the MIME
 * decoder, which skips bytes outside the alphabet.
 */
package com.obmerex.util.crypt;

/**
 * Base64编码解码.
 */
public class Base64 {

    public byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * 忽略编码表以外的字符, 如CHAR字段补齐的空格.
     */
    public byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
