package com.belrino.tiger.xmpp;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.phone.EngineTigerImpl;

import java.io.File;
import java.security.KeyStore;

import org.apache.harmony.javax.security.auth.GoogleTalkAuthentication;
import org.b.a.aa;
import org.b.a.ac;
import org.b.a.ad;
import org.b.a.c.d;
import org.b.a.c_2;
import org.b.a.f_2;
import org.b.b.c.ak;
import org.b.b.c.ax;
import org.b.b.c.bb;
import org.b.b.c.be;
import org.b.b.c.bg;
import org.b.b.c.bj;
import org.b.b.c.bn;
import org.b.b.c.br;
import org.b.b.c.i;
import org.b.b.c.w;
import org.b.b.c.y;
import org.b.b.d.a_2;
import org.b.b.d.ab;
import org.b.b.d.ae;
import org.b.b.d.af;
import org.b.b.d.ag;
import org.b.b.d.b;
import org.b.b.d.e;
import org.b.b.d.g;
import org.b.b.d.j;
import org.b.b.d.k;
import org.b.b.d.l;
import org.b.b.d.m;
import org.b.b.d.n;
import org.b.b.d.o;
import org.b.b.d.p;
import org.b.b.d.q;
import org.b.b.d.r;
import org.b.b.d.v;
import org.b.b.d.x;
import org.b.b.d.z;
import org.b.b.e.c;
import org.b.b.h;

/**
 * Logs in to talk.google.com:5222 with a token and keeps one connection object that later login
 * calls reuse until logout.
 */
public class GTalkRegister {

	private static final String AUTHENTICATION_FAILED_ERROR_STRING = "SASL authentication failed using mechanism X-GOOGLE-TOKEN";

	/**
	 * Of these results, the code here only returns SUCCESS, NETWORK_ERROR and
	 * USER_OR_PASSWD_WRONG.
	 */
	public static enum LoginResult {
		SUCCESS, NETWORK_ERROR, USER_OR_PASSWD_WRONG, MISSING_PASS, MISSING_USERNAME, MALFORMED_USER, ACCOUNT_DISABLED, WEB_LOGIN_REQUIRED, INVALID_SECOND_FACTOR
	}

	private c_2 connection;

	public void destroy() {
	}

	/**
	 * Called only when no connection is held. The host and port are fixed; only the service name
	 * changes with the user's domain.
	 */
	private c_2 createConnection(String serviceName) {
		Logger.log("serverName = " + serviceName);

		ac.a(15000);
		ac.b(60000);

		// The mechanism is registered under the same name passed to the next call and matched by
		// AUTHENTICATION_FAILED_ERROR_STRING.
		aa.a("X-GOOGLE-TOKEN", GoogleTalkAuthentication.class);

		aa.a("X-GOOGLE-TOKEN");

		// The server comes from the config (it was fixed to talk.google.com:5222).
		f_2 config =
				new f_2(EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.GTALK_SERVER_HOST, XMPPConstant.HOST_NAME),
						EngineTigerImpl.getInstance().getConfig().getInt(HSConfigKey.GTALK_SERVER_PORT, XMPPConstant.PORT), serviceName);

		config.d(false);
		config.b(true);
		config.c(true);

		String trustStoreType = getTrustStoreType();
		config.c(trustStoreType);
		config.d("changeit");
		config.f(false);
		config.e(false);

		// With no trust store property set, the path falls back to
		// java.home/etc/security/cacerts.bks, which matches the BKS type set above.
		String truststorePath = System.getProperty("javax.net.ssl.trustStore");
		if (truststorePath == null) {
			truststorePath =
					System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
							+ File.separator + "cacerts.bks";
		}
		config.b(truststorePath);

		return new ad(config);
	}

	/**
	 * Always returns "BKS". The platform default is only logged, and a null default changes
	 * nothing but the log line.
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
	 * Runs again on every login attempt that reaches authentication, so each registration is
	 * repeated on retries.
	 */
	private void initPacketParsingProviders() {
		d pm = org.b.a.c.d.a();

		pm.b(ax.a, ax.b, new org.b.b.d.aa());
		pm.a("new-mail", "google:mail:notify", new p());
		pm.b("c", "http://jabber.org/protocol/caps", new r());
		pm.b("x", "vcard-temp:x:update", new q());
		pm.b(bg.a, bg.b, new org.b.b.d.ad());
		pm.b(y.b, y.a, new n());
		pm.b(w.a, "", new m());
		pm.a("jingle", "urn:xmpp:tmp:jingle", new v());

		pm.a("session", "http://www.google.com/session", new o());

		pm.a("query", "jabber:iq:private", new h());

		pm.a("query", "jabber:iq:time", bn.class);
		pm.b("x", "jabber:x:roster", new ae());

		pm.b("x", "jabber:x:event", new z());

		pm.b("active", "http://jabber.org/protocol/chatstates", new i());
		pm.b("composing", "http://jabber.org/protocol/chatstates", new i());
		pm.b("paused", "http://jabber.org/protocol/chatstates", new i());
		pm.b("inactive", "http://jabber.org/protocol/chatstates", new i());
		pm.b("gone", "http://jabber.org/protocol/chatstates", new i());

		pm.b("x", "jabber:x:conference", new org.b.b.f());
		pm.a("query", "http://jabber.org/protocol/disco#items", new k());
		pm.a("query", "http://jabber.org/protocol/disco#info", new j());
		pm.b("x", "jabber:x:data", new org.b.b.d.h());

		pm.b("x", "http://jabber.org/protocol/muc#user", new org.b.b.d.y());
		pm.a("query", "http://jabber.org/protocol/muc#admin", new org.b.b.d.w());
		pm.a("query", "http://jabber.org/protocol/muc#owner", new x());

		pm.b("x", "jabber:x:delay", new org.b.b.d.i());

		pm.a("query", "jabber:iq:version", br.class);

		pm.a("vCard", "vcard-temp", new ag());

		pm.a("offline", "http://jabber.org/protocol/offline", new be());

		pm.b("offline", "http://jabber.org/protocol/offline", new bb());

		pm.a("query", "jabber:iq:last", new ak());

		pm.a("query", "jabber:iq:search", new c());

		pm.a("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new bj());

		pm.b("addresses", "http://jabber.org/protocol/address", new ab());

		pm.a("si", "http://jabber.org/protocol/si", new af());

		pm.a("query", "http://jabber.org/protocol/bytestreams", new g());

		pm.a("query", "jabber:iq:privacy", new org.b.a.c.c());

		pm.a("command", "http://jabber.org/protocol/commands", new a_2());
		pm.b("malformed-action", "http://jabber.org/protocol/commands", new e());
		pm.b("bad-locale", "http://jabber.org/protocol/commands", new b());
		pm.b("bad-payload", "http://jabber.org/protocol/commands", new org.b.b.d.c());
		pm.b("bad-sessionid", "http://jabber.org/protocol/commands", new org.b.b.d.d());
		pm.b("session-expired", "http://jabber.org/protocol/commands", new org.b.b.d.f());
		pm.a("query", "google:jingleinfo", new l());
	}

	private boolean isConnected() {
		return connection != null && connection.f();
	}

	/**
	 * @param fullusername
	 *            user name, optionally with a domain; without one gmail.com is used
	 */
	public LoginResult login(String fullusername, String token) {
		Logger.log("login(), user name = " + fullusername);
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
		// An existing connection is reused even when this call's domain differs from the one it
		// was built with.
		if (connection == null) {
			connection = createConnection(domain);
		}

		Logger.log("login(), connection = " + connection);

		Logger.log("Gtalk Login begins");

		try {
			if (false == connection.f()) {
				connection.i();
			}
		} catch (org.b.a.ae e) {
			e.printStackTrace();
			Logger.log("login(), exception happen when connect(), message = " + e.getMessage());
			return LoginResult.NETWORK_ERROR;
		}
		if (!connection.f()) {
			return LoginResult.NETWORK_ERROR;
		}

		// Setup and authentication run only while g() is false. Otherwise SUCCESS is returned
		// without the token being used.
		if (!connection.g()) {
			// System properties are process-wide and stay set after this call returns.
			System.setProperty("java.net.preferIPv4Stack", "true");
			System.setProperty("java.net.preferIPv6Addresses", "false");

			initPacketParsingProviders();

			try {
				String tag =
						EngineTigerImpl.getInstance().getConfig()
								.getString(HSConfigKey.GTALK_CLIENT_TAG, "defaultTag");
				connection.a(username, token, tag);
			} catch (org.b.a.ae e) {
				e.printStackTrace();
				Logger.log("login(), XMPPException happen when call XMPPConnection.login(), message = "
						+ e.getMessage() + ", error = " + e.a());

				// The connection is dropped so the next login builds a new one. Only a message
				// containing the X-GOOGLE-TOKEN failure text counts as bad credentials; an empty
				// or different message gives NETWORK_ERROR.
				connection.l();
				connection = null;

				if (TextUtils.isEmpty(e.getMessage())
						|| !e.getMessage().contains(AUTHENTICATION_FAILED_ERROR_STRING)) {
					return LoginResult.NETWORK_ERROR;
				}

				return LoginResult.USER_OR_PASSWD_WRONG;
			} catch (IllegalStateException e) {
				Logger.log("login(), IllegalStateException happen when call XMPPConnection.login()");

				// The reference is cleared without calling l() first.
				connection = null;

				return LoginResult.NETWORK_ERROR;
			}

			// A login call that throws nothing but leaves g() false is reported as wrong
			// credentials.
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
		connection = null;
	}
}
