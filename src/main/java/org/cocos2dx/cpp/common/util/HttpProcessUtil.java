/*
 * Performs blocking HTTP calls for the app: form POSTs, multipart uploads, and image or stream
 * downloads. The methods that take a Context get their connection from getURLConnection, which
 * uses the system default proxy unless the active network is WIFI. They then set timeouts, read
 * the body line by line into one string, and return null when an I/O error occurs. The two methods
 * that take only a URL open a direct connection and pass IOException to the caller.
 */
package org.cocos2dx.cpp.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * @ClassName: HttpProcessUtil
 * @Description: HttpProcessUtil
 */
public class HttpProcessUtil {
    /**
     * Generated once per class load, so every multipart request in the process uses the same
     * boundary. processFile writes it both in the Content-Type header and between the parts.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String NET_TYPE_WIFI = "WIFI";

    /**
     * @Title: process
     * @Description: POST param to urlstr, return the response or null on error
     * @param ctx
     * @param urlstr
     * @param param
     * @return String
     */
    public static String process(Context ctx, String urlstr, String param) {
        HttpURLConnection conn = null;
        PrintStream out = null;
        BufferedReader reader = null;
        String response = null;
        StringBuilder strbuilder = new StringBuilder();
        String line = null;
        try {
            conn = getURLConnection(ctx, urlstr);
            
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(15 * 1000);

            conn.connect();

            // The param string is sent as it is, so the caller must supply it already
            // form-encoded, e.g. "a=1&b=x%20y".
            out = new PrintStream(conn.getOutputStream());
            out.print(param);
            out.flush();
            // Closing the output ends the request body before the response is read.
            out.close();

            // getInputStream throws IOException for error statuses such as 404 or 500, which makes
            // process return null.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                strbuilder.append(line);
            }

            response = strbuilder.toString();

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when the URL is malformed or any I/O step fails, because both catches are empty;
        // otherwise the joined body.
        return response;
    }
    
    /**
     * 上传文件到服务器
     */
    public static String processFile(Context ctx, String urlstr, Map<String, String> para, Map<String, InputStream> files) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        StringBuilder strbuilder = new StringBuilder();
        String line = null;
        try {
            conn = getURLConnection(ctx, urlstr);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("connection", "keep-alive");
            // This boundary must match the delimiters written into the body below, or the server
            // cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(15 * 1000);

            // 发送文件
            // 首先组拼文本类型的参数
            DataOutputStream outputSteam = new DataOutputStream(conn.getOutputStream());

            // Each text field becomes one part: a delimiter line, a Content-Disposition line with
            // the field name, a blank line, the UTF-8 value, then CRLF. writeBytes keeps only the
            // low byte of each char, so field names are expected to be ASCII.
            if (para != null) {
                for (String s : para.keySet()) {
                    outputSteam.writeBytes(PREFIX + BOUNDARY + LINE_END);
                    outputSteam.writeBytes("Content-Disposition: form-data; " + "name=\"" + s + "\"" + LINE_END);
                    outputSteam.writeBytes(LINE_END);
                    outputSteam.write(para.get(s).getBytes("UTF-8"));
                    outputSteam.writeBytes(LINE_END);
                }
            }
            if (files != null) {
                for (String s : files.keySet()) {
                    InputStream is = files.get(s);
                    // Null streams are skipped and produce no part.
                    if (is != null) {
                        outputSteam.writeBytes(PREFIX + BOUNDARY + LINE_END);
                        // The filename sent is the current time in milliseconds rather than a name
                        // from the caller, so the server sees a numeric name.
                        outputSteam.writeBytes("Content-Disposition:form-data; " + "name=\"" + s + "\"; filename=\"" + System.currentTimeMillis() + "\"" + LINE_END);
                        outputSteam.writeBytes(LINE_END);
                        /**
                         * 把输入流的内容写入DataOutputStream
                         * 
                         */
                        int bytes = 0;
                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];

                        // Copies the stream in 1024-byte chunks until read returns -1.
                        while ((bytes = is.read(buffer)) != -1) {
                            outputSteam.write(buffer, 0, bytes);
                        }
                        outputSteam.writeBytes(LINE_END);
                        outputSteam.flush();
                        // Each supplied stream is consumed and closed here, so callers must not
                        // reuse it.
                        is.close();
                    }
                }
            }
            // 请求结束标志
            outputSteam.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
            // The closing delimiter "--" + boundary + "--" was written just above, so reading the
            // response now completes the request.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = reader.readLine()) != null){
                strbuilder.append(line);
            }
            // line is reused to return the joined body, and, as in process, lines are joined
            // without separators.
            line = strbuilder.toString();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            try {
                if ( reader != null ) {
                    reader.close();
                }
                conn.disconnect();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        // Null if a failure happens before reading starts.
        return line;
    }

    /**
     * @Title: getURLConnection
     * @Description: Open a connection to url, through the default proxy when not on WIFI
     * @return HttpURLConnection
     */
    public static HttpURLConnection getURLConnection(Context ctx, String url) throws MalformedURLException, IOException {
        HttpURLConnection resultconn;
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        // getTypeName is compared exactly against "WIFI". A null netInfo, meaning there is no
        // active network, falls to the proxy branch.
        if (netInfo != null && NET_TYPE_WIFI.equals(netInfo.getTypeName())) {
            resultconn = (HttpURLConnection) new URL(url).openConnection();
        } else {
            String proxyIP = Proxy.getDefaultHost();
            // When no default proxy host is set, the connection opens directly, the same as on
            // WIFI.
            if (proxyIP != null) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
                resultconn = (HttpURLConnection) new URL(url).openConnection(proxy);
            } else {
                resultconn = (HttpURLConnection) new URL(url).openConnection();
            }
        }
        // The connection is returned unconnected, so callers can still set the method, headers and
        // timeouts.
        return resultconn;
    }

    /**
     * @Title: getUrlImage
     * @Description: Load a bitmap from url, null on error
     * @return Bitmap
     */
    public static Bitmap getUrlImage(Context ctx,String url) {
        HttpURLConnection conn =null;
        Bitmap b=null;
        try {
            conn = getURLConnection(ctx, url);
            conn.setDoInput(true);
            // Same routing and timeouts as process, but a GET with no request body.
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.connect();   
            // decodeStream returns null when the bytes are not a decodable image, so the result is
            // null both on I/O failure and on bad data.
            b= BitmapFactory.  decodeStream(conn.getInputStream());
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return b; 
    }

    /**
     * 从服务器上取图片
     */
    public static Bitmap getUrlImage(String url_path) throws IOException {
        // Unlike the Context overload, this one always connects directly, with no proxy selection,
        // and lets IOException reach the caller.
        Bitmap bitmap = null;

        // 根据URL, 得到URL地址的一个引用
        URL url = new URL(url_path);

        if (url != null) {
            // 通过URL地址的引用, 打开URL与网络的一个连接
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            /**
             * 通过httpURLConnection, 返回InputSteam类型的实例，得到服务器传过来的inputStream输入流
             * 
             */
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            // Only a 200 response is decoded; any other status returns null without reading the
            // body.
            if ( httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                InputStream inputstream = httpURLConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputstream);
                inputstream.close();
            }
            httpURLConnection.disconnect();
        }
        return bitmap;
    }

    /**
     * 从服务器上取输入流
     */
    public static InputStream getInputStreamByUrl(String url_path) throws IOException {
        InputStream inputstream = null;

        // 根据URL, 得到URL地址的一个引用
        URL url = new URL(url_path);

        if (url != null) {
            // 通过URL地址的引用, 打开URL与网络的一个连接
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            /**
             * 通过httpURLConnection, 返回InputSteam类型的实例，得到服务器传过来的inputStream输入流
             * 
             */
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            if ( httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                // The stream is returned open and the connection is not disconnected, so the
                // caller owns the stream and must close it. A non-200 status returns null.
                inputstream = httpURLConnection.getInputStream();
            }
        }
        return inputstream;
    }
}
