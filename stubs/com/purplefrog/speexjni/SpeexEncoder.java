/* Stand-in: the Speex JNI encoder (a native library that can't be had); only the members the code calls. It does not
 * compress: a frame's 16-bit samples are kept as they are, little-endian, which SpeexDecoder reads back. */
package com.purplefrog.speexjni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexEncoder {
    /** Narrow band: 20 ms at 8000 Hz. */
    private static final int FRAME_SIZE = 160;

    public SpeexEncoder(FrequencyBand band, int quality) {
    }

    public int getFrameSize() {
        return FRAME_SIZE;
    }

    public byte[] encode(short[] samples) {
        ByteBuffer frame = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        frame.asShortBuffer().put(samples);
        return frame.array();
    }
}
