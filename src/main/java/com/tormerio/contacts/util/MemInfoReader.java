/*
 * Reads /proc/meminfo into a fixed 1024-byte buffer on each read call and pulls out the MemTotal,
 * MemFree and Cached lines as byte counts. read checks each line start with matchesAt and hands a
 * matching line to parseKilobytes, which converts the first number on that line from kilobytes to
 * bytes. Only totalMemory has a getter, and it stays zero until a read succeeds.
 */
package com.tormerio.contacts.util;

import android.os.StrictMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MemInfoReader {
    private long totalMemory;
    private long freeMemory;
    private long cachedMemory;
    /**
     * Reused across reads; only the first 1024 bytes of the file are examined.
     */
    byte[] buffer = new byte[1024];

    /**
     * Skips to the first digit at or after index, returning 0 if a newline or the buffer end comes
     * first, then parses the run of digits and multiplies by 1024. For "MemTotal:  2048 kB" it
     * returns 2097152.
     */
    private long parseKilobytes(byte[] buffer, int index) {
        int start = index;
        starting_int:
        for (; start < buffer.length; start++) {
            switch (buffer[start]) {
                case '\n':
                    // got to the end with no int...
                    return 0;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break starting_int;
            }
        }
        if (start >= buffer.length) {
            return 0;
        }
        int end = start + 1;
        ending_int:
        for (; end < buffer.length; end++) {
            switch (buffer[end]) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    continue;
                default:
                    break ending_int;
            }
        }
        // The high-byte String constructor with 0 maps each ASCII byte to one char.
        return Integer.parseInt(new String(buffer, 0, start, end - start)) * 1024L;
    }

    private boolean matchesAt(byte[] buffer, int offset, String matchString) {
        // Rejects any match that would reach the last buffer byte, so a name ending exactly at the
        // buffer end is not found.
        if (offset + matchString.length() >= buffer.length) {
            return false;
        }

        for (int i = 0; i < matchString.length(); i++) {
            if (buffer[offset + i] != matchString.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public void read() {
        // Lets this thread read the file under StrictMode; the finally block restores the previous
        // policy.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();

        try {
            // Reset first so a failed read leaves zeros rather than values from an earlier read.
            totalMemory = 0;
            freeMemory = 0;
            cachedMemory = 0;

            FileInputStream is = new FileInputStream("/proc/meminfo");
            int len = is.read(buffer);
            is.close();
            final int BUFLEN = buffer.length;
            int count = 0;

            // Stops once all three fields are found; a read result of -1 skips the loop entirely.
            for (int i = 0; i < len && count < 3; i++) {
                if (matchesAt(buffer, i, "MemTotal")) {
                    i += 8;
                    totalMemory = parseKilobytes(buffer, i);
                    count++;
                } else if (matchesAt(buffer, i, "MemFree")) {
                    i += 7;
                    freeMemory = parseKilobytes(buffer, i);
                    count++;
                } else if (matchesAt(buffer, i, "Cached")) {
                    i += 6;
                    cachedMemory = parseKilobytes(buffer, i);
                    count++;
                }
                // Skips to the newline so the next check starts at a line start, which keeps
                // SwapCached from matching Cached.
                while (i < BUFLEN && buffer[i] != '\n') {
                    i++;
                }
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    public long getTotalMemory() {
        return totalMemory;
    }
}
