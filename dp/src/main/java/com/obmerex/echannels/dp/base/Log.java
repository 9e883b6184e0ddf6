/*
 * Appends timestamped lines to a daily file named logFileName followed by the date and ".log". log
 * formats each line and writes it under the sync lock. getFileWriter closes and reopens the shared
 * static writer when the day changes. setLogFileName should be called first, or the file name
 * starts with "null".
 */
package com.obmerex.echannels.dp.base;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Log {
    private static String logFileName;
    private static int curDay;
    private static boolean needLog = true;
    public static void main(String args[]) {
    }

    public static void setLogFileName(String fileName) {
        logFileName = fileName;
    }

    /**
     * Writes one line for each non-null id, so a call with both ids logs the message twice, once
     * under each prefix.
     */
    public static void log(String tellerId,String userId, String msg) {
        if (!needLog) {
            return;
        }

        if (tellerId != null) {
            log(new StringBuffer(tellerId).append("\t").append(msg).toString());
        }

        if (userId != null) {
            log(new StringBuffer(userId).append("\t").append(msg).toString());
        }
    }

    public static void log(String msg) {
        if (!needLog) {
            return;
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String dtStr = fmt.format(Calendar.getInstance().getTime());

            // 与换日时关闭文件互斥
            synchronized (sync) {
                // If the file cannot be opened, getFileWriter returns null, the write throws, and
                // the exception is printed, so the line is lost.
                FileWriter fw = getFileWriter();
                fw.write(new StringBuffer(dtStr).append("\t").append(msg).append("\n").toString());
                fw.flush();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared writer, replaced only while sync is held.
     */
    static FileWriter fw;
    private static Object sync = new Object();

    public static FileWriter getFileWriter() {
        // This is the same lock log holds; Java locks are reentrant, so the nested call from log
        // does not block.
        synchronized (sync) {
            try {
                Calendar calendar = Calendar.getInstance();
                Date cur = calendar.getTime();
                // Date.getDay gives the day of the week, so any change in it marks a new day. The
                // writer is then closed so that the next file is opened under the new date.
                if (cur.getDay() != curDay) {
                    curDay = cur.getDay();
                    if (fw != null) {
                        fw.close();
                    }
                    fw = null;
                }
                if (fw != null) {
                    return fw;
                }
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                fw = new FileWriter(new StringBuffer(String.valueOf(logFileName)).append(fmt.format(Calendar.getInstance().getTime()))
                                    .append(".log").toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return fw;
        }
    }


    /**
     * 设置是否写日志
     * @param needLog boolean
     */
    public static void setNeedLog(boolean needLog){
       Log.needLog = needLog;
    }
}
