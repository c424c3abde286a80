/*
 * Stand-in: the local replacement of Google Voice's HTTP side as the app calls it (GVoiceRegister, GVoiceSmsSender,
 * GVoiceSmsReceiver through the config's Application/GoogleURLs/APIURLs): ClientLogin (/gvoice/login), the account
 * page (/gvoice/account: number, _rnr_se token, forwarding phones), the credit (/gvoice/credit), sending an SMS
 * (/gvoice/sms/send) and the SMS inbox (/gvoice/sms/inbox). Accounts are added with addAccount; every SMS sent is
 * stored and the inbox answers from what was stored. Bodies but the send answer are gzip, as the client reads them.
 */
package com.belrino.replacement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public final class GoogleVoiceService {
    static final class Account {
        final String email;
        final String password;
        final String number;
        final String credit;
        final String smsToken = UUID.randomUUID().toString();
        String authToken;

        Account(String email, String password, String number, String credit) {
            this.email = email;
            this.password = password;
            this.number = number;
            this.credit = credit;
        }
    }

    static final class Sms {
        final String from;
        final String to;
        final String text;
        final long time = System.currentTimeMillis();

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private static final List<Sms> messages = new ArrayList<Sms>();

    private GoogleVoiceService() {
    }

    /** A Google account with a Google Voice number (like "+16502530000") and a credit (like "3.50"). */
    public static void addAccount(String email, String password, String number, String credit) {
        accounts.put(email, new Account(email, password, number, credit));
    }

    public static void register(ReplacementServer server) {
        server.handle("/gvoice/login", GoogleVoiceService::login);
        server.handle("/gvoice/account", request -> page(request, GoogleVoiceService::accountPage));
        server.handle("/gvoice/credit", request -> page(request, account -> "<span class=\"credit\">$" + account.credit + "</span>\n"));
        server.handle("/gvoice/sms/send", GoogleVoiceService::send);
        server.handle("/gvoice/sms/inbox", request -> page(request, GoogleVoiceService::inbox));
    }

    private interface Page {
        String of(Account account);
    }

    private static ReplacementServer.Response login(ReplacementServer.Request request) throws IOException {
        Account account = accounts.get(String.valueOf(request.params.get("Email")));
        if (account == null || !account.password.equals(request.params.get("Passwd"))) {
            return gzip(403, "Error=BadAuthentication\n");
        }
        account.authToken = UUID.randomUUID().toString();
        return gzip(200, "SID=" + UUID.randomUUID() + "\nAuth=" + account.authToken + "\n");
    }

    private static Account signedIn(ReplacementServer.Request request) {
        String header = request.headers.get("authorization");
        for (Account account : accounts.values()) {
            if (account.authToken != null && ("GoogleLogin auth=" + account.authToken).equals(header)) {
                return account;
            }
        }
        return null;
    }

    private static ReplacementServer.Response page(ReplacementServer.Request request, Page page) throws IOException {
        Account account = signedIn(request);
        if (account == null) {
            return gzip(401, "Unauthorized\n");
        }
        return gzip(200, page.of(account));
    }

    private static String accountPage(Account account) {
        return "<script type=\"text/javascript\">\n"
                + "var _gcData = {\n"
                + "  'number':\n"
                + "{'raw': '" + account.number + "'},\n"
                + "  '_rnr_se': '" + account.smsToken + "',\n"
                + "  'phones': {},\n"
                + "};\n</script>\n";
    }

    private static ReplacementServer.Response send(ReplacementServer.Request request) {
        Account account = signedIn(request);
        if (account == null || !account.smsToken.equals(request.params.get("_rnr_se"))) {
            return ReplacementServer.Response.json(200, "{\"ok\":false,\"data\":{\"code\":20}}");
        }
        String to = request.params.get("phoneNumber");
        String text = request.params.get("text");
        if (to == null || text == null) {
            return ReplacementServer.Response.json(200, "{\"ok\":false,\"data\":{\"code\":20}}");
        }
        // Unlike Google Voice, which sends the SMS on to the phone number, this stub only appends
        // it to the messages list, so the text never reaches a phone; it shows up only in the
        // inbox page of a signed-in account whose number is its sender or receiver.
        synchronized (messages) {
            messages.add(new Sms(account.number, to, text));
        }
        return ReplacementServer.Response.json(200, "{\"ok\":true,\"data\":{\"code\":0}}");
    }

    /** The SMS threads of the account, one per other number, each row from it or from "Me:". */
    private static String inbox(Account account) {
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, List<Sms>> threads = new LinkedHashMap<String, List<Sms>>();
        synchronized (messages) {
            for (Sms sms : messages) {
                String other = account.number.equals(sms.to) ? sms.from : account.number.equals(sms.from) ? sms.to : null;
                if (other != null) {
                    threads.computeIfAbsent(other, k -> new ArrayList<Sms>()).add(sms);
                }
            }
        }
        StringBuilder json = new StringBuilder();
        StringBuilder html = new StringBuilder();
        for (Map.Entry<String, List<Sms>> thread : threads.entrySet()) {
            String id = Integer.toHexString(thread.getKey().hashCode());
            long start = thread.getValue().get(thread.getValue().size() - 1).time;
            json.append(json.length() == 0 ? "" : ",").append('"').append(id).append("\":{\"startTime\":").append(start)
                    .append(",\"displayStartDateTime\":\"").append(date.format(new Date(start)))
                    .append("\",\"phoneNumber\":\"").append(thread.getKey()).append("\"}");
            html.append("<div id=\"").append(id).append("\">\n");
            for (Sms sms : thread.getValue()) {
                html.append("<div class=\"gc-message-sms-row\">\n")
                        .append("<span class=\"gc-message-sms-from\">").append(sms.from.equals(account.number) ? "Me" : sms.from).append(":</span>\n")
                        .append("<span class=\"gc-message-sms-text\">").append(escape(sms.text)).append("</span>\n")
                        .append("<span class=\"gc-message-sms-time\">").append(time.format(new Date(sms.time))).append("</span>\n")
                        .append("</div>\n");
            }
            html.append("</div>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n<json><![CDATA[{\"messages\":{" + json
                + "}}]]></json>\n<html><![CDATA[\n" + html + "]]></html>\n</response>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static ReplacementServer.Response gzip(int status, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return new ReplacementServer.Response(status, "text/html; charset=utf-8", bytes.toByteArray());
    }
}
