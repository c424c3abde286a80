/* Stand-in: the band setting of the Speex JNI codec (a native library that can't be had); only the member the code calls. */
package com.purplefrog.speexjni;

public enum FrequencyBand {
    NARROW_BAND
}
