/* Stand-in: the aacenc JNI AAC encoder (a native library that can't be had); only the members the code calls. It does
 * not compress: the 16-bit PCM it is given is cut into ADTS frames (AAC LC headers for the rate and channels given to
 * init) written to the output file, which the M4A step (a_2) packs as it would real AAC. */
package com.todoroo.aacenc;

import java.io.FileOutputStream;
import java.io.IOException;

public class AACEncoder {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
            11025, 8000, 7350};
    /** 1024 samples of 16 bits, what one AAC frame holds. */
    private static final int FRAME_PAYLOAD = 2048;

    private FileOutputStream out;
    private int rateIndex;
    private int channels;

    public void init(int bitRate, int channels, int sampleRate, int bitsPerSample, String outputFile) throws IOException {
        this.channels = channels;
        for (rateIndex = 0; rateIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[rateIndex] != sampleRate; rateIndex++) {
        }
        out = new FileOutputStream(outputFile);
    }

    public void encode(byte[] pcm) throws IOException {
        for (int offset = 0; offset < pcm.length; offset += FRAME_PAYLOAD) {
            int size = Math.min(FRAME_PAYLOAD, pcm.length - offset);
            int length = size + 7;
            out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rateIndex << 2 | channels >> 2),
                    (byte) ((channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F),
                    (byte) 0xFC});
            out.write(pcm, offset, size);
        }
    }

    public void uninit() throws IOException {
        out.close();
    }
}
