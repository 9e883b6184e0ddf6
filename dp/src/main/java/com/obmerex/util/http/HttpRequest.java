/*
 * Posts a UTF-8 form body over HttpURLConnection and returns the whole response body, decoded as
 * UTF-8.
 */
package com.obmerex.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以POST方式发送表单数据并等待应答.
 */
public class HttpRequest {

    /**
     * @param url 服务地址
     * @param data 表单编码的请求数据
     * @param timeout 最长等待时间(毫秒)
     * @return 应答内容
     */
    public String sendAndWait(String url, String data, long timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The long timeout is cast to int and applied to connecting and to reading separately,
            // so each phase may take up to that long on its own.
            conn.setConnectTimeout((int) timeout);
            conn.setReadTimeout((int) timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written and its stream closed before getInputStream, which
            // completes the request and reads the response.
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            // Reads in 1 KB chunks until end of stream without consulting any length header.
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        }
        finally {
            // The connection is disconnected on every path, including when a stream call throws.
            conn.disconnect();
        }
    }
}
