/*
 * Sends a string body as a JSON POST over HttpURLConnection, optionally through an HTTP proxy
 * found by getProxy, and reports the outcome to an HttpListener on the calling thread. The
 * response body is read only for statuses below 400, and the status then picks onSuccess or
 * onFail. The resultCode field is kept across calls and is read back through getResultCode.
 */
package com.renvanex.bfts.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

public class HttpHelper {

    /**
     * Connect timeout in milliseconds (15 s), passed to setConnectTimeout in post.
     */
    public static final int HTTP_REQ_LIMIT_TIME = 15000;

    /**
     * Read timeout in milliseconds (25 s), passed to setReadTimeout in post.
     */
    public static final int HTTP_RES_LIMIT_TIME = 25000;

    /**
     * Evaluated once at class load; getProxy uses it to choose between the system properties (API
     * 14 and later) and the older android.net.Proxy getters.
     */
    private static final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Only the 204 and 500 branches write this, so after a 200 it still holds the value from an
     * earlier call, or 0 if there was none.
     */
    private int resultCode;

    private Context context;

    public HttpHelper(Context context) {
        this.context = context;
    }

    /**
     * http请求 post
     * 
     * @param listener
     * @param url
     * @param data
     */
    public void post(HttpListener listener, String url, String data) {
        URL httpUrl = null;
        HttpURLConnection conn = null;

        DataOutputStream dos = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line = null;
        StringBuffer stringBuffer = null;

        try {
            // url
            httpUrl = new URL(url);

            // proxy
            Proxy proxy = getProxy();

            // getProxy returns null unless both a host and a port were found, so the connection
            // then goes direct.
            if (proxy == null) {
                // open connection
                conn = (HttpURLConnection) httpUrl.openConnection();
            } else {
                // open connection
                conn = (HttpURLConnection) httpUrl.openConnection(proxy);
            }

            // 设置是否可以输入可以出
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // 请求类型
            conn.setRequestMethod("POST");
            // With caching off, no stored response is used for this request.
            conn.setUseCaches(false);

            // 设置请求属性
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");

            // 请求时间
            conn.setConnectTimeout(HTTP_REQ_LIMIT_TIME);
            // 返回时间
            conn.setReadTimeout(HTTP_RES_LIMIT_TIME);

            // new DataOutputStream
            dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));

            // write body data
            dos.write(data.getBytes("UTF-8"));
            // The flush sends the buffered body bytes to the connection before getResponseCode
            // sends the request and waits for the status line.
            dos.flush();

            int responseCode = conn.getResponseCode();

            // read response; an error status has no input stream, and reading it would throw
            if (responseCode < 400) {
                isr = new InputStreamReader(conn.getInputStream());
                br = new BufferedReader(isr);
                stringBuffer = new StringBuffer();

                // Lines are joined with no separators, so a body of "a\nb" is delivered as "ab".
                while ((line = br.readLine()) != null) {
                    stringBuffer.append(line);
                }
            }

            // 200 and 204 go to onSuccess, every other status to onFail.
            switch (responseCode) {
                case 200:
                    // 请求成功处理
                    listener.onSuccess(200, stringBuffer.toString());
                    break;
                case 204:
                    // 服务器无消息
                    listener.onSuccess(204, stringBuffer.toString());
                    resultCode = 204;
                    break;
                case 500:
                    // 服务器异常
                    listener.onFail(500, "5xx\u670d\u52a1\u5668\u5f02\u5e38");
                    resultCode = 500;
                    break;
                default:
                    listener.onFail(responseCode, "HTTP " + responseCode);
                    break;
            }

        } catch (IOException e) {
            // 网络异常
            e.printStackTrace();
            // Any IOException from URL parsing, connecting, writing or reading lands here with
            // code -1 and skips the switch, so the listener gets this callback instead.
            listener.onFail(-1, "\u7f51\u7edc\u5f02\u5e38");
        } finally {
            try {

                if (dos != null) {
                    dos.close();
                }
                if (br != null) {
                    // Closing the BufferedReader also closes the InputStreamReader it wraps.
                    br.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                // This runs even when closing the streams threw, because it sits outside the inner
                // try.
                conn.disconnect();
            }
        }
    }

    /**
     * 请求结果
     * 
     * @return
     */
    public int getResultCode() {
        // Returns 0 until a 204 or 500 response has been seen.
        return resultCode;
    }

    public Proxy getProxy() {
        String hostName = null;
        int port = -1;
        Proxy proxy = null;
        // A proxy is looked up only when Utils.isCmwapNet reports true; otherwise null is
        // returned.
        if (Utils.isCmwapNet(context)) {
            if (IS_ICS_OR_LATER) {
                hostName = System.getProperty("http.proxyHost");
                // http.proxyPort
                String portStr = System.getProperty("http.proxyPort");
                if (portStr == null) {
                    // A missing property becomes -1, which the check below treats as having no
                    // proxy.
                    portStr = "-1";
                }
                port = Integer.parseInt(portStr);
            } else {
                hostName = android.net.Proxy.getHost(context);
                port = android.net.Proxy.getPort(context);
            }

            // Both values are required: a host with no port property gives port -1, and no proxy
            // is built.
            if (hostName != null && port != -1) {
                SocketAddress sa = new InetSocketAddress(hostName, port);
                proxy = new Proxy(Proxy.Type.HTTP, sa);
            }
        }
        return proxy;
    }

}
