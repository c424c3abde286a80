/*
 * Signs a user in to an XMPP server with a token over the X-GOOGLE-TOKEN SASL mechanism and keeps
 * the resulting connection object in one field for later calls. login splits the user name into a
 * local part and a service domain, has createConnection build the object when the field is null
 * (host and port come from the engine config), calls i() on it when f() is false, registers the
 * packet parsers, and then calls a() with a client tag also read from the config. When
 * authentication fails the field is cleared, so the next login builds a new object; logout clears
 * it too. XMPPException and IllegalStateException from these steps are turned into LoginResult
 * values.
 */
package com.belrino.tiger.xmpp;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.phone.EngineTigerImpl;

import java.io.File;
import java.security.KeyStore;

import org.apache.harmony.javax.security.auth.GoogleTalkAuthentication;
import org.b.a.ad;
import org.b.a.c_2;
import org.b.b.c.ax;
import org.b.b.c.bg;
import org.b.b.c.w;
import org.b.b.c.y;
import org.b.b.d.l;
import org.b.b.d.m;
import org.b.b.d.n;
import org.b.b.d.o;
import org.b.b.d.p;
import org.b.b.d.q;
import org.b.b.d.r;
import org.b.b.d.v;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.SharedGroupsInfo;
import org.jivesoftware.smackx.packet.Time;
import org.jivesoftware.smackx.packet.Version;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.search.UserSearch;

/**
 * Logs in to talk.google.com:5222 with a token and keeps one connection object that later login
 * calls reuse until logout.
 */
public class GTalkRegister {

	/**
	 * Matched as a substring of the XMPPException message in login: when present the failure
	 * counts as USER_OR_PASSWD_WRONG, while a null, empty or different message counts as
	 * NETWORK_ERROR.
	 */
	private static final String AUTHENTICATION_FAILED_ERROR_STRING = "SASL authentication failed using mechanism X-GOOGLE-TOKEN";

	/**
	 * login in this class returns only SUCCESS, NETWORK_ERROR and USER_OR_PASSWD_WRONG.
	 */
	public static enum LoginResult {
		SUCCESS, NETWORK_ERROR, USER_OR_PASSWD_WRONG, MISSING_PASS, MISSING_USERNAME, MALFORMED_USER, ACCOUNT_DISABLED, WEB_LOGIN_REQUIRED, INVALID_SECOND_FACTOR
	}

	/**
	 * Created lazily by login and reused by every later login while non-null; set to null by
	 * logout and by the failing authentication paths in login. The service domain is fixed when
	 * the object is built, so a later login with another domain reuses the old object until it is
	 * cleared.
	 */
	private c_2 connection;

	public void destroy() {
	}

	/**
	 * Builds a new connection object for the given service domain; login calls this only while the
	 * connection field is null.
	 */
	private c_2 createConnection(String serviceName) {
		Logger.log("serverName = " + serviceName);

		// Both settings are static and process-wide: replies wait 15000 ms (15 s) and keep-alive
		// runs every 60000 ms (1 min). They are applied again each time a connection is built.
		SmackConfiguration.setPacketReplyTimeout(15000);
		SmackConfiguration.setKeepAliveInterval(60000);

		// The token mechanism is registered with its handler class and then marked as supported,
		// so SASL negotiation can pick it; both calls are global and repeat on every build.
		SASLAuthentication.registerSASLMechanism("X-GOOGLE-TOKEN", GoogleTalkAuthentication.class);

		SASLAuthentication.supportSASLMechanism("X-GOOGLE-TOKEN");

		// The server comes from the config (it was fixed to talk.google.com:5222).
		ConnectionConfiguration config =
				new ConnectionConfiguration(EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.GTALK_SERVER_HOST, XMPPConstant.HOST_NAME),
						EngineTigerImpl.getInstance().getConfig().getInt(HSConfigKey.GTALK_SERVER_PORT, XMPPConstant.PORT), serviceName);

		// Roster loading, initial presence and automatic reconnection are all off, so after the
		// link drops the only retry path is the next login call.
		config.setRosterLoadedAtLogin(false);
		config.setSASLAuthenticationEnabled(true);
		config.setSelfSignedCertificateEnabled(true);

		// getTrustStoreType yields "BKS" in every case, so the store type matches the cacerts.bks
		// fallback path below.
		String trustStoreType = getTrustStoreType();
		config.setTruststoreType(trustStoreType);
		config.setTruststorePassword("changeit");
		config.setSendPresence(false);
		config.setReconnectionAllowed(false);

		// An explicit javax.net.ssl.trustStore property wins; otherwise the path is built under
		// java.home. For example, java.home /system with separator / gives
		// /system/etc/security/cacerts.bks.
		String truststorePath = System.getProperty("javax.net.ssl.trustStore");
		if (truststorePath == null) {
			truststorePath =
					System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
							+ File.separator + "cacerts.bks";
		}
		config.setTruststorePath(truststorePath);

		return new ad(config);
	}

	/**
	 * Returns "BKS" whatever KeyStore.getDefaultType() reports; the default type is only logged,
	 * and a null default adds one more log line.
	 */
	private String getTrustStoreType() {
		String truststoreType = KeyStore.getDefaultType();
		Logger.log("truststoreType:" + truststoreType);
		if (truststoreType == null) {
			Logger.log("truststoreType is null,so using the BKS");
		}
		return "BKS";
	}

	/**
	 * Registers parsers in Smack's shared ProviderManager, each keyed by an XML element name plus
	 * a namespace: IQ providers parse the child of an iq stanza, and extension providers parse
	 * extensions inside other packets. login calls this before authenticating, on each attempt
	 * that reaches that step.
	 */
	private void initPacketParsingProviders() {
		ProviderManager pm = ProviderManager.getInstance();

		pm.addExtensionProvider(ax.a, ax.b, new org.b.b.d.aa());
		pm.addIQProvider("new-mail", "google:mail:notify", new p());
		pm.addExtensionProvider("c", "http://jabber.org/protocol/caps", new r());
		pm.addExtensionProvider("x", "vcard-temp:x:update", new q());
		pm.addExtensionProvider(bg.a, bg.b, new org.b.b.d.ad());
		pm.addExtensionProvider(y.b, y.a, new n());
		pm.addExtensionProvider(w.a, "", new m());
		pm.addIQProvider("jingle", "urn:xmpp:tmp:jingle", new v());

		pm.addIQProvider("session", "http://www.google.com/session", new o());

		pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());

		// Time and Version are registered as classes rather than provider instances, which leaves
		// their construction to the ProviderManager.
		pm.addIQProvider("query", "jabber:iq:time", Time.class);
		pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());

		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());

		// Each chat state has its own element name under one namespace, so the same provider type
		// is registered five times, once per element.
		pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());

		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());

		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());

		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());

		pm.addIQProvider("query", "jabber:iq:version", Version.class);

		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());

		// The offline element is registered under one namespace twice, once as an IQ provider and
		// once as an extension provider; the two registries are separate, so neither entry
		// replaces the other.
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());

		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());

		pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());

		pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());

		pm.addIQProvider("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new SharedGroupsInfo.Provider());

		pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());

		pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());

		pm.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());

		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());

		// The commands namespace gets one IQ provider for the command element and five extension
		// providers, one per error-condition element.
		pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());
		pm.addExtensionProvider("malformed-action", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.MalformedActionError());
		pm.addExtensionProvider("bad-locale", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadLocaleError());
		pm.addExtensionProvider("bad-payload", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadPayloadError());
		pm.addExtensionProvider("bad-sessionid", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadSessionIDError());
		pm.addExtensionProvider("session-expired", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.SessionExpiredError());
		pm.addIQProvider("query", "google:jingleinfo", new l());
	}

	/**
	 * True only when a connection object exists and its f() returns true; logout uses this to
	 * decide whether to call l().
	 */
	private boolean isConnected() {
		return connection != null && connection.f();
	}

	/**
	 * @param fullusername
	 *            user name, optionally with a domain; without one gmail.com is used
	 */
	public LoginResult login(String fullusername, String token) {
		Logger.log("login(), user name = " + fullusername);
		// The default domain, kept when the name has no @ part or when that part is
		// googlemail.com, in any letter case and with any surrounding spaces.
		String domain = "gmail.com";

		String[] s = fullusername.split("\\@", 2);
		String username = fullusername;
		if (2 == s.length) {
			username = s[0];
			if (!s[1].trim().toLowerCase().equals("googlemail.com")) {
				domain = s[1];
			}
		}

		Logger.log("login(), create connection");
		// The domain only matters when a new object is built here; an existing connection is
		// reused as it is.
		if (connection == null) {
			connection = createConnection(domain);
		}

		Logger.log("login(), connection = " + connection);

		Logger.log("Gtalk Login begins");

		try {
			// An XMPPException from i() maps to NETWORK_ERROR without clearing the field, so the
			// next login retries with the same object.
			if (false == connection.f()) {
				connection.i();
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			Logger.log("login(), exception happen when connect(), message = " + e.getMessage());
			return LoginResult.NETWORK_ERROR;
		}
		// f() is checked again after the attempt; if it is still false the result is NETWORK_ERROR
		// and the object is kept.
		if (!connection.f()) {
			return LoginResult.NETWORK_ERROR;
		}

		// When g() is already true the whole authentication block is skipped and the method falls
		// through to SUCCESS, with no further calls on the object.
		if (!connection.g()) {
			// Both properties are process-wide and are set on every attempt that reaches this
			// block, after the connection step above has already run.
			System.setProperty("java.net.preferIPv4Stack", "true");
			System.setProperty("java.net.preferIPv6Addresses", "false");

			// Providers are registered before the a() call, so stanzas that arrive after it can be
			// parsed.
			initPacketParsingProviders();

			try {
				// The client tag comes from the config with defaultTag as the fallback, and is
				// passed to a() together with the local part and the token.
				String tag =
						EngineTigerImpl.getInstance().getConfig()
								.getString(HSConfigKey.GTALK_CLIENT_TAG, "defaultTag");
				connection.a(username, token, tag);
			} catch (XMPPException e) {
				e.printStackTrace();
				Logger.log("login(), XMPPException happen when call XMPPConnection.login(), message = "
						+ e.getMessage() + ", error = " + e.getXMPPError());

				// The object is released with l() and cleared, so the next login builds a new one,
				// possibly for a different domain.
				connection.l();
				connection = null;

				// For example, a message containing the full mechanism-failure text gives
				// USER_OR_PASSWD_WRONG; a null, empty or other message gives NETWORK_ERROR.
				if (TextUtils.isEmpty(e.getMessage())
						|| !e.getMessage().contains(AUTHENTICATION_FAILED_ERROR_STRING)) {
					return LoginResult.NETWORK_ERROR;
				}

				return LoginResult.USER_OR_PASSWD_WRONG;
			} catch (IllegalStateException e) {
				Logger.log("login(), IllegalStateException happen when call XMPPConnection.login()");

				// Unlike the XMPPException path, l() is not called here; the field is only
				// cleared.
				connection = null;

				return LoginResult.NETWORK_ERROR;
			}

			// g() is checked again because a return from a() without an exception is not taken as
			// success. If g() is still false, the object is released and cleared, and the result
			// counts as wrong credentials.
			if (connection.g()) {

				return LoginResult.SUCCESS;
			} else {
				connection.l();
				connection = null;
				Logger.log("login(), connection is not authenticated");

				return LoginResult.USER_OR_PASSWD_WRONG;
			}
		}

		return LoginResult.SUCCESS;
	}

	/**
	 * The connection object is dropped, so a later login builds a new one.
	 */
	public void logout() {
		if (isConnected()) {
			Logger.log("logout(), call connection.disconnect()");
			connection.l();
		}
		// Cleared even when isConnected is false, so an object whose f() is false is dropped
		// without l(). Calling logout twice or before any login leaves the field null.
		connection = null;
	}
}
