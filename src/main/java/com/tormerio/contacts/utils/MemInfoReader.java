package com.tormerio.contacts.utils;

import com.tormerio.commons.utils.HSLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's total memory from /proc/meminfo.
 */
public class MemInfoReader {
    private long totalSize;

    public void readMemInfo() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // e.g. "MemTotal:        8046580 kB"
                if (line.startsWith("MemTotal:")) {
                    totalSize = Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                    return;
                }
            }
        } catch (IOException | NumberFormatException e) {
            HSLog.e("readMemInfo() failed: " + e);
        }
    }

    /**
     * @return total memory in bytes, 0 when it could not be read
     */
    public long getTotalSize() {
        return totalSize;
    }
}
