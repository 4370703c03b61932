package kr.co.fensaza.edubank.hunetlib.utility;

import java.text.DecimalFormat;

import kr.co.fensaza.edubank.hunetlib.storage.HNStorageMgr;

/**
 * External (shared) storage figures in bytes, -1 when it is not mounted.
 */
public class MemoryStatus {

    public long getTotalExternalMemorySize() {
        return HNStorageMgr.totalMemorySize(true);
    }

    public long getAvailableExternalMemorySize() {
        return HNStorageMgr.remainMemorySize(true);
    }

    /**
     * Bytes as text with the largest fitting unit, e.g. 1536 gives "1.5KB". Negative gives "0B".
     */
    public String getFileSizeFormat(long size) {
        if (size <= 0) return "0B";
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + units[unit];
    }
}
