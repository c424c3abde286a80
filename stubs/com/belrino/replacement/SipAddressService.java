/*
 * Stand-in: the local replacement of the product's SIP address servers (CSCF proxy lookup "getCscf" and TURN relay
 * lookup "getTurn"). The client sends GET <url>/<random path> with its JSON request in a "request" header; the answer
 * names this machine, where the SIP engine's stand-in runs.
 */
package com.belrino.replacement;

import org.json.JSONObject;

import java.net.InetAddress;

public final class SipAddressService {
    /** Standard ports: SIP over TCP, TURN over UDP/TCP, TURN over TLS. */
    static final int SIP_TCP_PORT = 5060;
    static final int TURN_PORT = 3478;
    static final int TURN_TLS_PORT = 5349;

    private SipAddressService() {
    }

    public static void register(ReplacementServer server) {
        ReplacementServer.Handler handler = request -> answer(request.headers.get("request"));
        server.handle("/cscf", handler);
        server.handle("/relay", handler);
    }

    static ReplacementServer.Response answer(String requestJson) throws Exception {
        JSONObject reply = new JSONObject();
        String method = requestJson == null ? "" : new JSONObject(requestJson).optString("method");
        JSONObject server = new JSONObject();
        server.put("addr", InetAddress.getLoopbackAddress().getHostAddress());
        if ("getCscf".equals(method)) {
            server.put("tcpPort", SIP_TCP_PORT);
        } else if ("getTurn".equals(method)) {
            server.put("tcpPort", TURN_PORT);
            server.put("udpPort", TURN_PORT);
            server.put("tlsPort", TURN_TLS_PORT);
        } else {
            reply.put("statusCode", 400);
            return ReplacementServer.Response.json(400, reply.toString());
        }
        reply.put("statusCode", 200);
        reply.put("server", server);
        return ReplacementServer.Response.json(200, reply.toString());
    }
}
