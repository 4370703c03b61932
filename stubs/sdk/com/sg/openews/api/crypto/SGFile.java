/*
 * Stand-in for com.sg.openews.api.crypto.SGFile of the certificate crypto SDK: whole-file reads and
 * writes of key and certificate files.
 */
package com.sg.openews.api.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SGFile
{
    public static byte[] readBytes(String path) throws IOException
    {
        try (InputStream in = new FileInputStream(new File(path)))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static void writeBytes(byte[] data, String path) throws IOException
    {
        try (OutputStream out = new FileOutputStream(new File(path)))
        {
            out.write(data);
        }
    }
}
