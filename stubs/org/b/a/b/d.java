/*
 * Stand-in: the obfuscated copy of Smack's IQ. An IQ the app builds (an anonymous subclass giving its child
 * XML) is sent as a real Smack 3.2.1 IQ that asks it for that XML; a received IQ hands on to the real one.
 */
package org.b.a.b;

import org.jivesoftware.smack.packet.IQ;

public abstract class d extends j {
    public d() {
        super(null);
        p = new Real(this);
    }

    protected d(IQ real) {
        super(real);
    }

    public abstract String getChildElementXML();

    public IQ.Type getType() {
        return ((IQ) p).getType();
    }

    public void setType(IQ.Type type) {
        ((IQ) p).setType(type);
    }

    static d of(final IQ real) {
        return new d(real) {
            public String getChildElementXML() {
                return real.getChildElementXML();
            }
        };
    }

    static class Real extends IQ implements Own {
        final d own;

        Real(d own) {
            this.own = own;
        }

        public Object own() {
            return own;
        }

        public String getChildElementXML() {
            return own.getChildElementXML();
        }
    }
}
