/* Stand-in: the Speex JNI decoder (a native library that can't be had); only the member the code calls. It reads the
 * frames SpeexEncoder writes (16-bit little-endian samples) back into samples. */
package com.purplefrog.speexjni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexDecoder {
    public SpeexDecoder(FrequencyBand band) {
    }

    public short[] decode(byte[] frame) {
        short[] samples = new short[frame.length / 2];
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
