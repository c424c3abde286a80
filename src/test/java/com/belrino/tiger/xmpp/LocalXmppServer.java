package com.belrino.tiger.xmpp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempModule;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The GTalk server for tests: Apache Vysper on loopback, with X-GOOGLE-TOKEN, google:jingleinfo and vcard-temp added. */
public class LocalXmppServer {
    public static final int PORT = 15222;
    private static AccountManagement accounts;
    private static RosterManager rosters;

    public static synchronized void start(String... userPasswordPairs) throws Exception {
        if (accounts == null) {
            // MINA 2.0.2's SslFilter leaves unread what came with the client's TLS 1.3 Finished (its new stream
            // opening) until more bytes come, Smack's first keep-alive ~30 s on; in TLS 1.2 the server's Finished
            // ends the handshake. Read at the JVM's first TLS use: before any connection.
            System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
            StorageProviderRegistry storage = new MemoryStorageProviderRegistry();
            accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
            rosters = (RosterManager) storage.retrieve(RosterManager.class);
            XMPPServer server = new XMPPServer("gmail.com");
            server.setStorageProviderRegistry(storage);
            server.setSASLMechanisms(Arrays.asList(new Plain(), new Plain() {
                public String getName() {
                    return "X-GOOGLE-TOKEN";
                }
            }));
            server.setTLSCertificateInfo(selfSignedKeyStore(), "boguspw");
            server.addEndpoint(new LoopbackEndpoint());
            server.start();
            server.addModule(new JingleInfoModule());
            server.addModule(new VcardTempModule());
        }
        for (int i = 0; i < userPasswordPairs.length; i += 2) {
            EntityImpl user = EntityImpl.parseUnchecked(userPasswordPairs[i]);
            if (!accounts.verifyAccountExists(user)) {
                accounts.addUser(user, userPasswordPairs[i + 1]);
            }
        }
    }

    /** Makes two users friends (both subscribed); Vysper relays IQs only between friends. */
    public static void befriend(String a, String b) throws Exception {
        rosters.addContact(EntityImpl.parseUnchecked(a), new RosterItem(EntityImpl.parseUnchecked(b), SubscriptionType.BOTH));
        rosters.addContact(EntityImpl.parseUnchecked(b), new RosterItem(EntityImpl.parseUnchecked(a), SubscriptionType.BOTH));
    }

    /** Vysper offers STARTTLS only with a key: a self-signed one for gmail.com, made by the JDK's keytool. */
    static java.io.File selfSignedKeyStore() throws Exception {
        java.io.File store = java.io.File.createTempFile("xmpp", ".jks");
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA",
                "-dname", "CN=gmail.com", "-validity", "30", "-storetype", "JKS", "-keystore", store.getPath(),
                "-storepass", "boguspw", "-keypass", "boguspw").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        return store;
    }

    static class LoopbackEndpoint implements Endpoint {
        ServerRuntimeContext context;

        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        public void start() throws java.io.IOException {
            // Vysper decodes every session with one static CharsetDecoder and encodes with one static CharsetEncoder
            // (nbxml's CharsetUtil), which two sessions at once garble: one I/O thread decodes for all sessions, and
            // each write encodes with an encoder of its own.
            NioSocketAcceptor acceptor = new NioSocketAcceptor(1);
            acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
                public ProtocolEncoder getEncoder(IoSession session) {
                    return new StanzaWriterProtocolEncoder() {
                        public CharsetEncoder getSessionEncoder() {
                            return StandardCharsets.UTF_8.newEncoder();
                        }
                    };
                }
            }));
            // Vysper's own stanza processor hands each stanza to a pool, so one session's stanzas and its switch to TLS
            // were handled out of order (a <proceed/> went out as a second stream opening, <?xml...>, and the client's
            // parser stopped before SASL): each session's events run in order here, each stanza to its end.
            acceptor.getFilterChain().addLast("inOrder", new ExecutorFilter());
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                final ProtocolWorker worker = new ProtocolWorker();

                public void messageReceived(IoSession session, Object message) throws Exception {
                    if (message instanceof Stanza) {
                        worker.processStanza(context, (SessionContext) session.getAttribute(ATTRIBUTE_VYSPER_SESSION), (Stanza) message,
                                (SessionStateHolder) session.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER));
                    } else {
                        super.messageReceived(session, message);
                    }
                }
            };
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        }

        public void stop() {
        }
    }

    /** Answers google:jingleinfo with the STUN server of this machine. */
    static class JingleInfoModule extends DefaultModule {
        public String getName() {
            return "google:jingleinfo";
        }

        public String getVersion() {
            return "1";
        }

        protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
            dictionaries.add(new NamespaceHandlerDictionary("google:jingleinfo", new DefaultIQHandler() {
                protected boolean verifyNamespace(Stanza stanza) {
                    return verifyInnerNamespace(stanza, "google:jingleinfo");
                }

                protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
                    return StanzaBuilder.createIQStanza(null, session.getInitiatingEntity(), IQStanzaType.RESULT, stanza.getID())
                            .startInnerElement("query", "google:jingleinfo").startInnerElement("stun", "google:jingleinfo")
                            .startInnerElement("server", "google:jingleinfo").addAttribute("host", "127.0.0.1")
                            .addAttribute("udp", "3478").endInnerElement().endInnerElement().endInnerElement().build();
                }
            }));
        }
    }
}
