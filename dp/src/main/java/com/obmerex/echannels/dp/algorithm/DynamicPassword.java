/*
 * Produces and checks eight-character one-time passwords from a key, a counter and the current
 * minute. getPassword packs the minute and the counter into an 8-byte block and encrypts it with
 * Des under privateKey. getDigitalString then reduces the result to characters. validatePassword
 * repeats this over a window of counters and nearby minutes, and moves counter past a match. The
 * key must be set before either call, and counter is unsynchronized instance state.
 */
package com.obmerex.echannels.dp.algorithm;

import com.obmerex.echannels.dp.server.DynamicPasswordClient;
import com.obmerex.util.crypt.Des;

import java.security.SecureRandom;
import java.util.Random;

public class DynamicPassword {
    private byte[] privateKey;

    /**
     * The next counter expected.
     */
    private int counter;
    /**
     * Holds the value counter had at the start of the latest validatePassword call.
     */
    private int lastCounter;
    private int passwordLength = 8;
    /**
     * A match is refused if it moves counter forward by this much or more.
     */
    private int validCounterStep = 16;
    private int tryCount = 100;
    /**
     * Minutes tolerated on either side of the current minute.
     */
    private int timeOffset = 2;
    private Random random = new SecureRandom();

    public void setValidCounterStep(int value) {
        this.validCounterStep = value;
    }

    public void setTryCount(int value) {
        this.tryCount = value;
    }

    public void setPrivateKey(String key) {
        this.privateKey = key.getBytes();
    }

    public void setPrivateKey(byte[] key) {
        this.privateKey = key;
    }

    public void setCounter(int value) {
        this.counter = value;
    }

    /**
     * 获取Counter
     * @return int
     */
    public int getCounter() {
        return this.counter;
    }

    /**
     *  用当前分钟数和counter经DES加密生成密码,每次调用后counter加一.
     *
     * @return String
     */
    public String getPassword() {
        Des des = new Des();

        byte[] src = new byte[8];
        // Whole minutes since the epoch, cast to int.
        int curTime = (int) (System.currentTimeMillis() / (1000 * 60));
        this.getIntBytebuf(curTime, src, 0);
        // The counter goes into bytes 4-7 before it is incremented, so the first password uses the
        // value passed to setCounter.
        getIntBytebuf(this.counter, src, 4);
        counter++;
        byte[] value = des.encrypt(this.privateKey, src);

        return this.getDigitalString(value);
    }

    public boolean validatePassword(String pass) {
        this.lastCounter = this.counter;
        Des des = new Des();

        boolean isOk = false;
        System.out.println(System.currentTimeMillis());
        byte[] src = new byte[8];
        int curTime = (int) (System.currentTimeMillis() / (1000 * 60));
        int i = 0;
        // Tries tryCount counters starting at counter. For each one it tries the current minute,
        // then minute-1, minute+1, minute-2 and minute+2; bytes 4-7 keep i while only bytes 0-3
        // change. With defaults that is up to 100 × 5 = 500 encryptions.
        for (i = this.counter; i < this.counter + this.tryCount; i++) {
            getIntBytebuf(curTime, src, 0);
            getIntBytebuf(i, src, 4);
            byte[] value = des.encrypt(this.privateKey, src);
            String passStr = this.getDigitalString(value);

            if (passStr.equals(pass)) {
                isOk = true;
                break;
            }
            for (int k = 1; k <= this.timeOffset; k++) {
                getIntBytebuf(curTime - k, src, 0);
                value = des.encrypt(this.privateKey, src);
                passStr = this.getDigitalString(value);

                if (passStr.equals(pass)) {
                    isOk = true;
                    break;
                }

                getIntBytebuf(curTime + k, src, 0);
                value = des.encrypt(this.privateKey, src);
                passStr = this.getDigitalString(value);

                if (passStr.equals(pass)) {
                    isOk = true;
                    break;
                }
            }
            if (isOk) {
                break;
            }
        }
        System.out.println(System.currentTimeMillis());
        if (!isOk) {
            System.out.println("Invalid password!");
        }
        else {
            System.out.println("OK password!");
            // i still holds the matching counter, because both loops break as soon as a match is
            // found.
            this.counter = i + 1;
        }
        // counter前进过多时视为无效
        if (this.counter - this.lastCounter < this.validCounterStep) {
            // Example: with counter 100, a match at 120 sets counter to 121. Since 121 - 100 = 21
            // is not below 16, false is returned, yet counter stays at 121.
            return isOk;
        }
        else {
            return false;
        }
    }

    /**
     * Splits each byte into two hex nibbles. Values 0-9 become digits in order, and values 10-15
     * become '0'-'5' in a second list. The result is the digits followed by those converted
     * values, cut to passwordLength. Example: byte 0xA3 yields digit '3' and converted value '0'.
     * This needs 2 × src.length to be at least passwordLength.
     */
    private String getDigitalString(byte[] src) {
        int len = src.length;
        char[] digitalChr = new char[2 * len];
        char[] charChr = new char[2 * len];
        int idx1 = 0;
        int idx2 = 0;
        for (int i = 0; i < len; i++) {
            int val = 0xff & src[i]; // 获取src[i]的无符号值

            int hi = val / 16;
            int low = val % 16;
            if (hi >= 10) {
                hi = hi - 10;
                charChr[idx2++] = (char)('0' + hi);
            }
            else {
                digitalChr[idx1++] = (char)('0' + hi);
            }
            if (low >= 10) {
                low = low - 10;
                charChr[idx2++] = (char)('0' + low);
            }
            else {
                digitalChr[idx1++] = (char)('0' + low);
            }
        }
        for (int i = idx1; i < this.passwordLength; i++) {
            digitalChr[i] = charChr[i - idx1];
        }
        return new String(digitalChr, 0, this.passwordLength);
    }

    /**
     * Writes value big-endian: 0x01020304 at offset 4 fills bytes 4-7 with 01 02 03 04. Each step
     * keeps only the low 8 bits, so the sign-extending shift has no effect on the stored bytes.
     */
    private void getIntBytebuf(int value, byte[] buf, int offset) {
        for (int i = 0; i < 4; i++) {
            buf[3 + offset - i] = (byte) value;
            value = value >> 8;
        }
    }

    /**
     * Reads four bytes big-endian from offset; this is the inverse of getIntBytebuf.
     */
    private int getIntValue(byte[] src, int offset) {
        int value = 0;
        for (int i = offset; i < offset + 4; i++) {
            value = value * 256 + (src[i] & 0xff);
        }
        return value;
    }

    /**
     * Picks a key in 0..99999998 and a counter in 0..999998 from the SecureRandom.
     */
    public DynamicPasswordClient generateClient() {
        DynamicPasswordClient client = new DynamicPasswordClient();
        client.privateKey = this.random.nextInt(99999999);
        client.counter = this.random.nextInt(999999);
        return client;
    }

    public String toString() {
        return new StringBuffer("PrivateKey:\t").append(this.privateKey).append(
                "\nCounter:\t").append(
                this.counter).toString();
    }

    /**
     * Demo that prints one password for a fixed key and counter.
     */
    public static void main(String[] args) {
        DynamicPassword dp = new DynamicPassword();
        dp.setPrivateKey("66116416");
        dp.setCounter(229660);
        System.out.println(new StringBuffer("Password:").append(dp.getPassword()).toString());
    }
}
