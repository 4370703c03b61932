package kr.co.fensaza.hnmobileframework.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * File helpers of the framework. None of them throws: failures are printed and reported through
 * the return value (false, null or an empty result).
 */
public class HNFileUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isFileExist(File file) {
        return file != null && file.exists();
    }

    public static boolean isFileExistInInternalStorage(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    /**
     * Creates the directory with any missing parents and returns it.
     */
    public static File makeDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Creates an empty file (and its parent directories) when it does not exist.
     */
    public static boolean makeFile(File file) {
        try {
            if (file.getParentFile() != null) {
                makeDirectory(file.getParentFile());
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes bytes to a private file of the app's internal storage.
     */
    public static boolean makeFile(Context context, String fileName, byte[] data) {
        OutputStream os = null;
        try {
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(os);
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }

    /**
     * Deletes a file or a directory tree, except entries named keepName (and the directories
     * holding them).
     */
    public static boolean deleteDir(File dir, String keepName) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getName().equals(keepName)) {
                    deleteDir(child, keepName);
                }
            }
        }
        return dir.delete();
    }

    /**
     * Replaces the file's content with the lines of the list, one entry a line.
     */
    public static boolean writeFile(File file, ArrayList<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return writeFile(file, sb.toString());
    }

    /**
     * Replaces the file's content with the text (UTF-8).
     */
    public static boolean writeFile(File file, String text) {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
            writer.write(text == null ? "" : text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(writer);
        }
    }

    /**
     * The file's lines; an empty list when the file is missing or unreadable.
     */
    public static ArrayList<String> readFileAsList(File file) {
        ArrayList<String> lines = new ArrayList<>();
        if (!isFileExist(file)) {
            return lines;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(br);
        }
        return lines;
    }

    /**
     * The file's text; null when it is missing or unreadable.
     */
    public static String readFileAsString(File file) {
        if (!isFileExist(file)) {
            return null;
        }
        try {
            return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The bytes of a private file of the app's internal storage; null when it cannot be read.
     */
    public static byte[] readFileAsByte(Context context, String fileName) {
        try {
            return readAll(context.openFileInput(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            close(is);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
