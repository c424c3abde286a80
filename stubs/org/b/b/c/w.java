/*
 * Stand-in (Google-only, no Smack counterpart): a Google session transport candidate
 * <candidate name address port username password preference protocol generation network type/>, written from
 * XMPPCall (fluent setters, getters). It has no namespace of its own: it sits inside <session>. Parsed by
 * org.b.b.d.m.
 */
package org.b.b.c;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class w implements PacketExtension {
    public static final String a = "candidate";
    public static final String b = "";

    private String address;
    private int port;
    private String name;
    private String username;
    private String password;
    private float preference;
    private String protocol;
    private int generation;
    private String network;
    private x type;

    public w a(String address) {
        this.address = address;
        return this;
    }

    public w a(int port) {
        this.port = port;
        return this;
    }

    public w b(String name) {
        this.name = name;
        return this;
    }

    public w c(String username) {
        this.username = username;
        return this;
    }

    public w d(String password) {
        this.password = password;
        return this;
    }

    public w a(float preference) {
        this.preference = preference;
        return this;
    }

    public w e(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public w b(int generation) {
        this.generation = generation;
        return this;
    }

    public w f(String network) {
        this.network = network;
        return this;
    }

    public w a(x type) {
        this.type = type;
        return this;
    }

    public String c() {
        return address;
    }

    public int d() {
        return port;
    }

    public String e() {
        return username;
    }

    public String f() {
        return password;
    }

    public float g() {
        return preference;
    }

    public String h() {
        return protocol;
    }

    public x i() {
        return type;
    }

    public String getElementName() {
        return a;
    }

    public String getNamespace() {
        return b;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<candidate");
        attr(sb, "name", name);
        attr(sb, "address", address);
        attr(sb, "port", String.valueOf(port));
        attr(sb, "username", username);
        attr(sb, "password", password);
        attr(sb, "preference", String.valueOf(preference));
        attr(sb, "protocol", protocol);
        attr(sb, "generation", String.valueOf(generation));
        attr(sb, "network", network);
        attr(sb, "type", type == null ? null : type.name());
        return sb.append("/>").toString();
    }

    private static void attr(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(' ').append(key).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }
}
