/*
 * Generates cards of random characters and picks challenge cells from them. generateCard fills a
 * card with cardLength cells of lenPerUnit characters each, and can add a string of distinct row
 * and column labels. generateReqSerial keeps a per-user usage map in UserInfo.cardInfo, one '0' or
 * '1' per cell. It picks unitCount cells and encodes their indices as two-digit groups.
 * validatePassward later decodes those groups from UserInfo.lastSerial to build the expected
 * answer from UserInfo.cardString. Every method reads the layout fields directly, so the setters
 * must be called before any card or serial is produced.
 */
package com.obmerex.echannels.dp.algorithm;

import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.server.CardInfo;
import com.obmerex.echannels.dp.server.UserInfo;

import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Random;

public class DynamicCard {

    /**
     * Alphabet of 33 card characters; it leaves out 0, 1 and O.
     */
    public static  String chars = "23456789ABCDEFGHIJKLMNPQRSTUVWXYZ";
    /**
     * 30 label characters; generateCard draws distinct labels from it, so the label count must
     * stay at or below 30.
     */
    public static  String idxChars = "0123456789ABCDEFGHIJKLMNOPQRST";
    /**
     * Lock that guards lastSeed, which holds the last seed used by any instance.
     */
    private static Object synObj = new Object();
    private static long lastSeed;

    /**
     * The constructor replaces this generator.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Cell indices must stay below 100 to fit the two-digit groups written by
     * integerArrayToString.
     */
    private int cardLength = 80;
    private int lenPerUnit = 2;
    private int unitCount = 3;
    private int columnNum = 10;
    private boolean allowRepeat = false;
    private boolean needRadomIdx = false;

    /**
     * A seed equal to the previous one is bumped by one, so two instances made in the same
     * millisecond still get different seeds. The lock makes the read and update of lastSeed one
     * step across threads.
     */
    public DynamicCard() {
        synchronized (synObj) {
            long seed = System.currentTimeMillis();
            if (seed == lastSeed) {
                seed++;
            }
            lastSeed = seed;
            // 种子只作补充,卡片内容由安全随机数生成
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.setSeed(seed);
            this.random = secureRandom;
        }
    }

    /**
     * Draws cardLength * lenPerUnit characters independently, so repeats are allowed. With
     * defaults that is 160 characters, and cell n occupies positions 2n and 2n+1.
     */
    public CardInfo generateCard() {
        CardInfo card = new CardInfo();
        card.cardLength = cardLength;
        card.columnNum = columnNum;
        card.unit = this.lenPerUnit;

        StringBuffer buf = new StringBuffer();

        int len = chars.length();

        for (int i = 0; i < cardLength * this.lenPerUnit; i++) {
            int idx = random.nextInt(len);
            buf.append(chars.charAt(idx));
        }
        card.cardString = buf.toString();

        if (this.needRadomIdx) {
            String idxStr = "";
            // With defaults this is 10 column labels plus 80 / 10 = 8 row labels, 18 in all.
            int idxLen = this.columnNum + this.cardLength / this.columnNum;
            int cc = 0;
            len = idxChars.length();
            while (cc < idxLen) {
                int idx = random.nextInt(len);
                char ch = idxChars.charAt(idx);
                // A label already drawn is rejected, so the loop keeps drawing until idxLen
                // distinct characters exist; it finishes only if idxLen is at most 30.
                if (idxStr.indexOf(ch) == -1) {
                    idxStr = idxStr + ch;
                    cc++;
                }
            }
            card.idxStr = idxStr;
        }
        return card;
    }

    /**
     * Returns the challenge as unitCount two-digit cell indices and rewrites the usage map in
     * userInfo.cardInfo. When allowRepeat is false, a map with no '0' left ends in
     * DynamicPasswordException.
     */
    public String generateReqSerial(UserInfo userInfo) throws
            DynamicPasswordException {
        // 是否是首次生成动态密码
        boolean isFirst = false;
        // A missing or empty map is created as cardLength '0' characters, marking every cell
        // unused.
        if (userInfo.cardInfo == null || userInfo.cardInfo.length() == 0) {
            isFirst = true;
            byte[] buf = new byte[this.cardLength];
            for (int i = 0; i < this.cardLength; i++) {
                buf[i] = '0';
            }
            userInfo.cardInfo = new String(buf);
        }
        else if (!allowRepeat) {
            boolean isFull = true;
            // Only the first cardLength characters are checked, so the stored map must be at least
            // that long.
            for (int i = 0; i < this.cardLength; i++) {
                char ch = userInfo.cardInfo.charAt(i);
                if (ch == '0') {
                    isFull = false;
                    break;
                }
            }
            if (isFull) {
                throw new DynamicPasswordException("Card was used full!");
            }
        }
        // While errorCounter is non-zero, the previous serial is returned so the user answers the
        // same cells again. In that case the only change to the map is the fresh one created
        // above.
        if (userInfo.errorCounter != 0) {
            return userInfo.lastSerial;
        }
        int[] idxBuf = new int[this.unitCount];
        Random reqRandom = this.random;
        byte[] buf = userInfo.cardInfo.getBytes();
        // 首次使用
        if (isFirst) {
            // On a fresh map, unitCount distinct random cells are chosen and each is marked '1';
            // unitCount must not exceed cardLength.
            int cc = 0;
            do {
                int idx = reqRandom.nextInt(this.cardLength);
                boolean isRepeat = false;
                for (int i = 0; i < cc; i++) {
                    if (idxBuf[i] == idx) {
                        isRepeat = true;
                        break;
                    }
                }
                if (!isRepeat) {
                    idxBuf[cc++] = idx;
                    buf[idx] = '1';

                }
            }
            while (cc < this.unitCount);
        }
        else {
            // Sorts the cells into used ('1') and unused (any other byte) index lists.
            int len = buf.length;
            int[] usedIdx = new int[len];
            int[] notUsedIdx = new int[len];
            int usedCount = 0;
            int notUsedCount = 0;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == '1') {
                    usedIdx[usedCount++] = i;
                }
                else {
                    notUsedIdx[notUsedCount++] = i;
                }
            }
            // 还有未使用的位置:取一个未使用的,其余从已使用的位置中选
            if (notUsedCount > 0) {
                // Only this one unused cell gets a new mark, because the cells picked below are
                // already '1'. The loop below needs at least unitCount - 1 used cells to finish.
                int idx = reqRandom.nextInt(notUsedCount);
                idxBuf[0] = notUsedIdx[idx];
                buf[notUsedIdx[idx]] = '1';
                int cc = 1;
                do {
                    idx = reqRandom.nextInt(usedCount);
                    int rIdx = usedIdx[idx];
                    boolean isRepeat = false;
                    for (int i = 0; i < cc; i++) {
                        if (idxBuf[i] == rIdx) {
                            isRepeat = true;
                            break;
                        }
                    }
                    if (!isRepeat) {
                        idxBuf[cc++] = rIdx;
                    }
                }
                while (cc < this.unitCount);
            }
            // 所有位置都已使用:全部从已使用的位置中选
            else {
                // This branch is reached only when allowRepeat is true, since a full map otherwise
                // throws above. All unitCount cells are distinct used cells.
                int cc = 0;
                do {
                    int idx = reqRandom.nextInt(usedCount);
                    int rIdx = usedIdx[idx];
                    boolean isRepeat = false;
                    for (int i = 0; i < cc; i++) {
                        if (idxBuf[i] == rIdx) {
                            isRepeat = true;
                            break;
                        }
                    }
                    if (!isRepeat) {
                        idxBuf[cc++] = rIdx;
                    }
                }
                while (cc < this.unitCount);
            }
        }
        // Writes the updated marks back.
        userInfo.cardInfo = new String(buf);
        // Example: cells 5, 42 and 17 give "054217".
        return this.integerArrayToString(idxBuf, 2);
    }

    /**
     * Decodes lastSerial and joins the lenPerUnit characters of each chosen cell from cardString,
     * then requires an exact, case-sensitive match. Example: "054217" with lenPerUnit 2 expects
     * cardString characters 10-11, then 84-85, then 34-35.
     */
    public boolean validatePassward(UserInfo userInfo, String password) {
        int[] idxBuf = this.stringToIntegerArray(userInfo.lastSerial, 2);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < idxBuf.length; i++) {
            String subStr = userInfo.cardString.substring(idxBuf[i] *
                    this.lenPerUnit, idxBuf[i] * this.lenPerUnit +
                    this.lenPerUnit);
            buf.append(subStr);
        }
        if (buf.toString().compareTo(password) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes each value right-aligned and zero-padded in a field of unit digits; for example, 7
     * with unit 2 becomes "07". Values must be non-negative and no longer than unit digits.
     */
    private String integerArrayToString(int[] src, int unit) {
        byte[] buf = new byte[src.length * unit];
        for (int i = 0; i < src.length * unit; i++) {
            buf[i] = '0';
        }
        for (int i = 0; i < src.length; i++) {
            byte[] idBytes = String.valueOf(src[i]).getBytes();
            System.arraycopy(idBytes, 0, buf, unit * i + unit - idBytes.length,
                             idBytes.length);
        }
        return new String(buf);
    }

    /**
     * Inverse of integerArrayToString: it splits src into groups of unit characters and parses
     * each one. Trailing characters that do not fill a group are ignored.
     */
    private int[] stringToIntegerArray(String src, int unit) {
        int[] buf = new int[src.length() / unit];
        for (int i = 0; i < src.length() / unit; i++) {
            String subString = src.substring(i * unit, i * unit + unit);
            buf[i] = Integer.parseInt(subString);
        }
        return buf;
    }

    /**
     * Writes one million generated cards to cardData100.txt in the working directory, each in the
     * CardInfo.toFileStr(',') form.
     */
    public static void main(String[] args) {
        try {
            FileOutputStream fo = new FileOutputStream("cardData100.txt");
            DynamicCard card = new DynamicCard();
            for (int i = 0; i < 1000000; i++) {
                CardInfo aCard = card.generateCard();
                fo.write(aCard.toFileStr(',').getBytes());
            }
            fo.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When true, generateReqSerial keeps issuing serials from used cells after every cell has been
     * marked.
     */
    public void setAllowRepeat(boolean value) {
        this.allowRepeat = value;
    }

    public void setCardLength(int len) {
        this.cardLength = len;
    }

    public void setLenPerUnit(int value) {
        this.lenPerUnit = value;
    }

    public void setColumnNum(int value) {
        this.columnNum = value;
    }

    public void setUnitCount(int value) {
        this.unitCount = value;
    }

    public void setNeedRadomIdx(boolean needRadomIdx) {
        this.needRadomIdx = needRadomIdx;
    }
}
