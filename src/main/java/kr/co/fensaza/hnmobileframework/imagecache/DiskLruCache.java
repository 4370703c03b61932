package kr.co.fensaza.hnmobileframework.imagecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded disk cache: each entry is a key with valueCount files "key.0", "key.1", ... in one
 * directory. Entries are kept in least-recently-used order; once their total size passes
 * maxSize the oldest are deleted. Edits are written to ".tmp" files and only replace the entry
 * on commit. A "version" file records appVersion and valueCount; a cache written with other
 * values is cleared on open. After a restart the order is rebuilt from the files' modification
 * times.
 */
public final class DiskLruCache {
    private static final String VERSION_FILE = "version";
    private static final String TMP_SUFFIX = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(0, 0.75f, true);
    private final Map<String, Editor> editors = new LinkedHashMap<>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be > 0");
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        String stamp = appVersion + "," + valueCount;
        File versionFile = new File(directory, VERSION_FILE);
        if (versionFile.exists() && !stamp.equals(readText(versionFile))) {
            cache.delete();
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        writeText(versionFile, stamp);
        cache.readEntries();
        return cache;
    }

    /** Rebuilds the entry list from complete entries on disk, oldest first; drops leftovers. */
    private void readEntries() {
        File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(TMP_SUFFIX)) {
                f.delete();
            } else if (name.endsWith(".0") && !entries.containsKey(name.substring(0, name.length() - 2))) {
                String key = name.substring(0, name.length() - 2);
                long entrySize = 0;
                boolean complete = true;
                for (int i = 0; i < valueCount; i++) {
                    File value = getCleanFile(key, i);
                    complete &= value.exists();
                    entrySize += value.length();
                }
                if (complete) {
                    entries.put(key, entrySize);
                    size += entrySize;
                }
            }
        }
    }

    private File getCleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File getDirtyFile(String key, int index) {
        return new File(directory, key + "." + index + TMP_SUFFIX);
    }

    private static void validateKey(String key) {
        if (key == null || key.isEmpty() || !key.matches("[a-z0-9_-]{1,120}")) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    /** The entry's values, or null when no complete entry exists for the key. */
    public synchronized Snapshot get(String key) throws IOException {
        validateKey(key);
        if (entries.get(key) == null) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(getCleanFile(key, i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) closeQuietly(in);
            remove(key);
            return null;
        }
        getCleanFile(key, 0).setLastModified(System.currentTimeMillis());
        return new Snapshot(ins);
    }

    /** Absolute path of the entry's first value file; IOException when the key is absent. */
    public synchronized String getImageFile(String key) throws IOException {
        validateKey(key);
        if (entries.get(key) == null) {
            throw new FileNotFoundException("no cache entry for " + key);
        }
        return getCleanFile(key, 0).getAbsolutePath();
    }

    /** An editor for the entry, or null when another edit of it is in progress. */
    public synchronized Editor edit(String key) throws IOException {
        validateKey(key);
        if (editors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        editors.put(key, editor);
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        String key = editor.key;
        editors.remove(key);
        if (success) {
            for (int i = 0; i < valueCount; i++) {
                if (!getDirtyFile(key, i).exists() && !getCleanFile(key, i).exists()) {
                    success = false;
                    break;
                }
            }
        }
        if (!success) {
            for (int i = 0; i < valueCount; i++) getDirtyFile(key, i).delete();
            return;
        }
        Long old = entries.remove(key);
        if (old != null) size -= old;
        long entrySize = 0;
        for (int i = 0; i < valueCount; i++) {
            File dirty = getDirtyFile(key, i);
            File clean = getCleanFile(key, i);
            if (dirty.exists()) {
                clean.delete();
                if (!dirty.renameTo(clean)) throw new IOException("cannot rename " + dirty);
            }
            entrySize += clean.length();
        }
        entries.put(key, entrySize);
        size += entrySize;
        trimToSize();
    }

    public synchronized boolean remove(String key) throws IOException {
        validateKey(key);
        Long old = entries.remove(key);
        if (old == null) return false;
        size -= old;
        for (int i = 0; i < valueCount; i++) getCleanFile(key, i).delete();
        return true;
    }

    private void trimToSize() throws IOException {
        Iterator<String> it = new ArrayList<>(entries.keySet()).iterator();
        while (size > maxSize && it.hasNext()) {
            remove(it.next());
        }
    }

    public synchronized void flush() throws IOException {
        trimToSize();
    }

    public File getDirectory() {
        return directory;
    }

    public synchronized long size() {
        return size;
    }

    /** Deletes the cache directory and everything in it. */
    public synchronized void delete() throws IOException {
        deleteContents(directory);
        directory.delete();
        entries.clear();
        size = 0;
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteContents(f);
            if (!f.delete()) throw new IOException("failed to delete " + f);
        }
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = in.read(b);
            return new String(b, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        }
    }

    private static void writeText(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
    }

    /** The values of an entry as open streams; close it when done. */
    public final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public void close() {
            for (InputStream in : ins) closeQuietly(in);
        }
    }

    /** Writes new values of an entry; commit() publishes them, abort() drops them. */
    public final class Editor {
        private final String key;
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(getDirtyFile(key, index));
        }

        public void commit() throws IOException {
            if (!done) {
                done = true;
                completeEdit(this, true);
            }
        }

        public void abort() throws IOException {
            if (!done) {
                done = true;
                completeEdit(this, false);
            }
        }
    }
}
