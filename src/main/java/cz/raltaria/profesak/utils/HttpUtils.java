/*
 * Static blocking HTTP helpers over HttpURLConnection: a GET that returns the body, POSTs of text,
 * JSON or Gson-serialized objects with optional gzip and cookie handling, and a file download that
 * reports progress. Each request opens its own connection, disconnects it when done and uses a
 * 3000 ms connect timeout. Failures are printed and turned into a null reply or a false result
 * instead of being thrown, so callers must check the return value.
 */
package cz.raltaria.profesak.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class HttpUtils {

    /**
     * Receives download progress as a percentage from 0 to 100.
     */
    public static interface ProgressListener {
        void onProgress(double percents);
    }

    /**
     * Milliseconds. Used as the connect timeout in every request and also as the read timeout in
     * downloadFile.
     */
    private final static int CONN_TIMEOUT = 3000;

    /**
     * params is appended after '?' as given, so it must already be encoded. The body is returned
     * only for HTTP 200; any other status or an exception gives null.
     */
    public static String httpGet(String url, String params) {
        HttpURLConnection conn = null;
        String reply = null;
        try {
            final URL requestUrl = new URL(url + "?" + params);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT);

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reply = readStream(conn.getInputStream());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return reply;
    }

    /**
     * Returns null in case of errors
     *
     * @param params Parameters
     * @return String
     */
    private static String getParams(final Map<String, String> params) {
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("?");
            for (String key : params.keySet()) {
                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
                sb.append("&");
            }

            try {
                // The trailing '&' is dropped before encoding: for a map of a=1 and b=2 the
                // builder holds "?a=1&b=2&" and "?a=1&b=2" is encoded. An empty map leaves only
                // "?", which trims to an empty string.
                return URLEncoder.encode(sb.substring(0, sb.length() - 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return "";
    }

    // Converting inputStream to string
    public static String readStream(InputStream is) {
        final StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static String httpPostJSON(final String url, final JSONObject jsonObject, final boolean gzip, final CookieManager cookieManager, final boolean storeCookies) {
        // Sends the JSONObject's toString text through httpPost.
        return httpPost(url, jsonObject.toString(), gzip, cookieManager, storeCookies);
    }

    public static String httpPostJSONWithNull(final String url, final Object object, final boolean gzip, final CookieManager cookieManager, final boolean storeCookies) {
        // serializeNulls makes null fields appear as JSON null instead of being omitted.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String serialized = gson.toJson(object);
        return httpPost(url, serialized, gzip, cookieManager, storeCookies);
    }


    /**
     * Sends the text as a UTF-8 body under a form content type. Content-Length counts bytes,
     * not characters, so non-ASCII text still matches. Returns null on non-200 or any exception.
     */
    public static String httpPost(final String aUrl, final String body, final boolean gzip, final CookieManager cookieManager, final boolean storeCookies) {
        HttpURLConnection conn = null;
        String reply = null;
        try {
            final byte[] postData = body.getBytes("UTF-8");
            final URL url = new URL(aUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(CONN_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Cookies are attached only when a manager is given and its store is non-empty.
            if (cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
                // While joining the Cookies, use ',' or ';' as needed. Most of the servers are using ';'
                final String cookiesString = TextUtils.join(";", cookieManager.getCookieStore().getCookies());

                conn.setRequestProperty("Cookie", cookiesString);
            }
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            // Here the request only asks for gzip. Decompression below depends on what the server
            // actually declares.
            if (gzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }

            // Writing the body sends the request; getResponseCode then waits for the reply.
            OutputStream os = conn.getOutputStream();
            os.write(postData);
            os.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Decompression is chosen by the response's Content-Encoding header, so an
                // uncompressed reply is read directly even when gzip was requested.
                if ("gzip".equals(conn.getContentEncoding())) {
                    reply = readStream(new GZIPInputStream(conn.getInputStream()));
                } else {
                    reply = readStream(conn.getInputStream());
                }

                // Cookies are stored only after a 200 reply and only while the store is empty, so
                // the first session's cookies persist and later Set-Cookie headers are ignored.
                // Each header adds just the first cookie it parses to, under a null URI. Parse
                // errors are printed and do not affect the reply.
                if (cookieManager != null && storeCookies) {
                    try {
                        // Reuse cookies
                        Map<String, List<String>> headerFields = conn.getHeaderFields();
                        List<String> cookiesHeader = headerFields.get("Set-Cookie");
                        if (cookiesHeader != null && cookieManager.getCookieStore().getCookies().size() <= 0) {
                            for (String cookie : cookiesHeader) {
                                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return reply;
    }

    /**
     * Streams baseUrl, plus "/" and path when path is non-empty, into destFolder/destFileName,
     * overwriting any existing file. It returns true only after the whole body was read. A bad
     * URL, a file that cannot be opened, a folder that cannot be created or any transfer exception
     * gives false.
     */
    public static boolean downloadFile(final String destFolder, final String destFileName, String baseUrl, final String path, final ProgressListener progressListener) {
        URL url;
        HttpURLConnection c = null;

        byte[] data = new byte[5000];
        long sumLen = 0L;
        boolean result = false;
        int count;
        InputStream input;

        File folderFile = new File(destFolder);
        // mkdirs returns false when the folder already exists, so the exists check, not that
        // return value, decides whether to continue.
        folderFile.mkdirs();
        if (folderFile.exists()) {
            final File destFile = new File(destFolder + "/" + destFileName);
            try {
                if (path != null && !path.isEmpty()) {
                    url = new URL(baseUrl + "/" + path);
                } else {
                    url = new URL(baseUrl);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return result;
            }
            FileOutputStream output;
            try {
                output = new FileOutputStream(destFile, false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return result;
            }

            try {
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.setConnectTimeout(CONN_TIMEOUT);
                c.setReadTimeout(CONN_TIMEOUT);
                c.connect();
                input = c.getInputStream();
                // This is -1 when the server sends no length, and progress is then not reported.
                long fileLength = c.getContentLength();
                while ((count = input.read(data)) > 0) {
                    sumLen = sumLen + count;
                    output.write(data, 0, count);
                    if (progressListener != null && fileLength > 0) {
                        // Percent of bytes received: 2500 of 10000 gives 25.0.
                        progressListener.onProgress(((double) sumLen * 100) / fileLength);
                    }
                }
                result = true;
                input.close();
                c.disconnect();
            } catch (Exception e) {
                // On failure the connection and the file are closed, and whatever bytes were
                // already written stay in the file.
                e.printStackTrace();
                if (c != null) c.disconnect();
                try {
                    output.close();
                } catch (IOException e1) {
                }
                return result;
            }
            // Close errors after a completed transfer are printed but do not change the true
            // result.
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
