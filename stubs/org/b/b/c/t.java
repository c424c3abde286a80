/*
 * Stand-in (Google-only, no Smack counterpart): the google:jingleinfo answer
 * <query xmlns="google:jingleinfo"><stun><server host udp/></stun><relay><token/><server host udp/></relay></query>,
 * written from XMPPCall: a()/b() the STUN server; g() asks the relay named in the answer for a session
 * (HTTP GET http://host/create_session with the token; answer lines relay.ip=, relay.udp_port=, username=,
 * password=), after which c()..f() give it. Without a relay in the answer g() leaves them empty. Parsed by
 * org.b.b.d.l.
 */
package org.b.b.c;

import org.b.a.b.d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class t extends d {
    private String stunHost;
    private int stunPort;
    private String relayToken;
    private String relayServer;
    private String relayHost;
    private int relayPort;
    private String user;
    private String password;

    public void stun(String host, int port) {
        stunHost = host;
        stunPort = port;
    }

    public void relay(String token, String server) {
        relayToken = token;
        relayServer = server;
    }

    public String a() {
        return stunHost;
    }

    public int b() {
        return stunPort;
    }

    /** Blocking: asks the relay server for a session. */
    public void g() {
        if (relayServer == null || relayToken == null) {
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + relayServer + "/create_session").openConnection();
            conn.setRequestProperty("X-Talk-Google-Relay-Auth", relayToken);
            conn.setRequestProperty("X-Google-Relay-Auth", relayToken);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] kv = line.split("=", 2);
                if (kv.length != 2) {
                    continue;
                }
                if ("relay.ip".equals(kv[0])) {
                    relayHost = kv[1];
                } else if ("relay.udp_port".equals(kv[0])) {
                    relayPort = Integer.parseInt(kv[1].trim());
                } else if ("username".equals(kv[0])) {
                    user = kv[1];
                } else if ("password".equals(kv[0])) {
                    password = kv[1];
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String c() {
        return relayHost;
    }

    public int d() {
        return relayPort;
    }

    public String e() {
        return user;
    }

    public String f() {
        return password;
    }

    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder("<query xmlns=\"google:jingleinfo\">");
        if (stunHost != null) {
            sb.append("<stun><server host=\"").append(stunHost).append("\" udp=\"").append(stunPort).append("\"/></stun>");
        }
        if (relayServer != null) {
            sb.append("<relay><token>").append(relayToken).append("</token><server host=\"").append(relayServer)
                    .append("\"/></relay>");
        }
        return sb.append("</query>").toString();
    }
}
