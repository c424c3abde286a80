/*
 * Stand-in: the obfuscated copy of Smack's Connection (org.jivesoftware.smack.Connection) that the app calls
 * by its shrunk member names. It hands every call on to the real Smack 3.2.1 connection, turning the real
 * packets into the stand-in packet types (org.b.a.b.j) on the way in and back on the way out.
 */
package org.b.a;

import org.b.a.b.j;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class c_2 {
    private static final Map<Connection, c_2> all = new WeakHashMap<Connection, c_2>();

    Connection real;
    private final Map<m, PacketListener> listeners = new ConcurrentHashMap<m, PacketListener>();
    private volatile boolean disconnected;

    c_2(Connection real) {
        own(real);
    }

    private void own(Connection connection) {
        real = connection;
        synchronized (all) {
            all.put(connection, this);
        }
    }

    /** A new real connection of the same configuration. */
    abstract Connection renew();

    public static Connection real(c_2 connection) {
        return connection.real;
    }

    /** addConnectionCreationListener */
    public static void a(final h listener) {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(Connection connection) {
                c_2 own;
                synchronized (all) {
                    own = all.get(connection);
                }
                if (own != null) {
                    listener.connectionCreated(own);
                }
            }
        });
    }

    /** isConnected */
    public boolean f() {
        return real.isConnected();
    }

    /** isAuthenticated */
    public boolean g() {
        return real.isAuthenticated();
    }

    /**
     * connect. Returns once the server has named its SASL mechanisms (after STARTTLS): 3.2.1's connect() returns
     * before that, and a login started earlier falls back to the old non-SASL login.
     */
    public void i() throws XMPPException {
        try {
            // 3.2.1's disconnect() drops every listener, a connection connected again keeps the old session's
            // SASL mechanisms (so login would not wait for STARTTLS) and only a first connect tells the
            // creation listeners: so connecting again goes through a new real connection.
            if (disconnected) {
                disconnected = false;
                listeners.clear();
                own(renew());
            }
            real.connect();
            for (int i = 0; i < 100 && real.isConnected() && !real.getSASLAuthentication().hasNonAnonymousAuthentication(); i++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * login(user, password, resource). The obfuscated copy reported a refused SASL login as "SASL authentication
     * failed using mechanism X", which the app looks for; 3.2.1 words it "SASL authentication X failed: condition".
     */
    public void a(String user, String password, String resource) throws XMPPException {
        try {
            real.login(user, password, resource);
        } catch (XMPPException e) {
            String text = e.getMessage();
            if (text != null && text.startsWith("SASL authentication ") && text.contains(" failed: ")) {
                String mechanism = text.substring("SASL authentication ".length(), text.indexOf(" failed: "));
                throw new XMPPException("SASL authentication failed using mechanism " + mechanism, e);
            }
            throw e;
        }
    }

    /**
     * disconnect. 3.2.1 sends an unavailable presence first and marks its reader done only once the
     * connectionClosed listeners have run, so the server's answer read meanwhile (to a refused login's
     * unauthenticated stream: a stream error and a close) came as connectionClosedOnError: a connection closed
     * here tells no error.
     */
    public void l() {
        disconnected = true;
        real.disconnect();
    }

    /** getUser */
    public String d() {
        return real.getUser();
    }

    /** sendPacket */
    public void a(j packet) {
        real.sendPacket(j.real(packet));
    }

    /** addPacketListener */
    public void a(final m listener, org.b.a.a.c filter) {
        PacketListener hand = new PacketListener() {
            public void processPacket(Packet packet) {
                listener.processPacket(j.wrap(packet));
            }
        };
        listeners.put(listener, hand);
        real.addPacketListener(hand, filter(filter));
    }

    /** removePacketListener */
    public void a(m listener) {
        PacketListener hand = listeners.remove(listener);
        if (hand != null) {
            real.removePacketListener(hand);
        }
    }

    /** createPacketCollector */
    public k a(org.b.a.a.c filter) {
        return new k(real.createPacketCollector(filter(filter)));
    }

    /** addConnectionListener */
    public void a(final i listener) {
        real.addConnectionListener(new ConnectionListener() {
            public void connectionClosed() {
                listener.connectionClosed();
            }

            public void connectionClosedOnError(Exception e) {
                if (!disconnected) {
                    listener.connectionClosedOnError(e);
                }
            }

            public void reconnectingIn(int seconds) {
            }

            public void reconnectionSuccessful() {
            }

            public void reconnectionFailed(Exception e) {
            }
        });
    }

    static PacketFilter filter(final org.b.a.a.c filter) {
        return new PacketFilter() {
            public boolean accept(Packet packet) {
                return filter == null || filter.accept(j.wrap(packet));
            }
        };
    }
}
