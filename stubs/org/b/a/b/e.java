/*
 * Stand-in: the obfuscated copy of Smack's IQ.Type (a = get, b = set, c = result, d = error).
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.IQ;

public final class e {
    public static final e a = new e(IQ.Type.GET);
    public static final e b = new e(IQ.Type.SET);
    public static final e c = new e(IQ.Type.RESULT);
    public static final e d = new e(IQ.Type.ERROR);

    final IQ.Type real;

    private e(IQ.Type real) {
        this.real = real;
    }

    static e of(IQ.Type type) {
        return type == IQ.Type.GET ? a : type == IQ.Type.SET ? b : type == IQ.Type.RESULT ? c : type == IQ.Type.ERROR ? d : null;
    }

    public String toString() {
        return real.toString();
    }
}
