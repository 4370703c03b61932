/*
 * Stand-in for com.kica.android.util.certcopy.HTTPSRequest of the certificate storage SDK: talks to
 * the certificate relay server over HTTPS (POST, form-encoded). The relay answers in "{key=value}"
 * groups, which are handed back as they came.
 */
package com.kica.android.util.certcopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HTTPSRequest
{
    private static final HTTPSRequest instance = new HTTPSRequest();

    public static HTTPSRequest getInstance()
    {
        return instance;
    }

    /** Asks the relay for a new auth code (resultCode, message, authcode, validTime). */
    public String reqRelayAuthCode(String url) throws ResponseException
    {
        return post(url, "");
    }

    /** Asks the relay for the PKCS#12 sent from a PC under the auth code sid (resultCode, message, pkcs12). */
    public String reqRelayCert(String url, String sid) throws ResponseException
    {
        try
        {
            return post(url, "sid=" + URLEncoder.encode(sid == null ? "" : sid, "UTF-8"));
        }
        catch (IOException e)
        {
            throw new ResponseException(e.getMessage(), e);
        }
    }

    private String post(String url, String form) throws ResponseException
    {
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = con.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new ResponseException("릴레이 서버 응답 오류 (" + status + ")", null);
            try (InputStream in = con.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    body.write(buf, 0, n);
                return body.toString("UTF-8");
            }
        }
        catch (IOException e)
        {
            throw new ResponseException("릴레이 서버에 연결할 수 없습니다. " + e.getMessage(), e);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
    }
}
