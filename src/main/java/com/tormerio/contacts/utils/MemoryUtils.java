package com.tormerio.contacts.utils;

public final class MemoryUtils {
    private MemoryUtils() {}

    /**
     * A value of -1 means the size has not been read yet. The lazy read is unsynchronized, so
     * concurrent first calls may read it twice.
     */
    private static long sTotalMemorySize = -1L;

    /**
     * @return total memory of the device, read once and cached
     */
    public static long getTotalMemorySize() {
        if (sTotalMemorySize < 0L) {
            MemInfoReader memInfo = new MemInfoReader();
            memInfo.readMemInfo();
            sTotalMemorySize = memInfo.getTotalSize();
        }
        return sTotalMemorySize;
    }
}
