/*
 * Receives incoming text messages by fetching a web page whenever a packet of type aa arrives,
 * then turning that page into stored messages. smsListener answers each packet with a result-type
 * reply and posts receiveSms on the phone's work-thread handler. receiveSms passes GVoiceSmsParser
 * to GVoiceHTTPHandler.getInfoFromWeb. The parser's deal takes one line per call and keeps its
 * state in a LineInfoHolder held in a shared Object[] slot. It reads a JSON block of per-thread
 * metadata, collects each thread's HTML rows, anchors each row's clock time to the thread's start
 * millis and drops rows already stored; at the closing response tag it inserts the rest in time
 * order and saves the newest time.
 */
package com.belrino.tiger.xmpp;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.dao.GmailAccountInfoDao;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageFlurryRecorder;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.message.MessageTextContent;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;
import com.belrino.tiger.xmpp.GVoiceHTTPHandler.LineDealer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.b.a.a.e;
import org.b.a.ad;
import org.b.a.b.d;
import org.b.a.b.j;
import org.b.a.c_2;
import org.b.a.h;
import org.b.a.m;
import org.b.b.c.aa;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GVoiceSmsReceiver {

    /**
     * Number of delayed retry runs after the first failed fetch; with the immediate attempt this
     * gives at most four fetches per packet.
     */
    private final static int FETCH_SMS_MAX_RETRY_COUNT = 3;
    /**
     * Delay before each retry run, in milliseconds (60 s).
     */
    private final static long FETCH_SMS_RETRY_INTERVAL = 60 * 1000;

    /**
     * Set by every constructor call, so getInstance returns the most recently built receiver, or
     * null before any is built.
     */
    private static GVoiceSmsReceiver instance = null;
    private GVoiceSmsParser smsParser = null;
    /**
     * A single shared instance, so removeCallbacks in processPacket can cancel a pending retry
     * before a new fetch is posted.
     */
    SmsFetchRetryRunnable smsFetchRetryRunnable = new SmsFetchRetryRunnable();

    XMPPPhone phone = null;
    /**
     * Volatile so the flag set in destroy is seen by the connection-creation callback on whatever
     * thread it runs.
     */
    private volatile boolean destroyed;

    /**
     * Besides storing the phone, the constructor hands an anonymous h to c_2.a and, if the
     * register is already connected, attaches smsListener to the live connection at once, because
     * a connection made before this point never reaches connectionCreated.
     */
    public GVoiceSmsReceiver(XMPPPhone phone) {
        this.phone = phone;
        GVoiceSmsReceiver.instance = GVoiceSmsReceiver.this;
        smsParser = new GVoiceSmsParser();
        // add listener
        c_2.a(new h() {

            @Override
            public void connectionCreated(final c_2 connection) {
                // New connections are skipped once destroy has run, and only connections of type
                // ad get smsListener.
                if (!destroyed && connection instanceof ad) {
                    connection.a(smsListener, new e(aa.class));
                }
            }

        });
        // if connection has created before register listener
        if (phone.getRegister().isConnected()) {
            phone.getRegister().getConnection().a(smsListener, new e(aa.class));
        }
    }

    public static GVoiceSmsReceiver getInstance() {
        return instance;
    }

    /**
     * Handles each incoming packet by acknowledging it and then fetching messages off the packet
     * thread.
     */
    m smsListener = new m() {
        @Override
        public void processPacket(final j packet) {
            Logger.d("processPacket()");

            // The guards run in order: null packet, no connection, no username from d(), then a
            // user level other than GTALK_AND_GVOICE_CALL_MSG; any of them drops the packet with
            // no reply.
            if (packet == null) {
                Logger.d("processPacket(), packet is null");
                return;
            }

            if (!phone.getRegister().isConnected()) {
                Logger.d("processPacket(), XMPPConnection is not connected");
                return;
            }

            if (phone.getRegister().getConnection().d() == null) {
                Logger.d("processPacket(), username is null, so quit when receiving sms");
                return;
            }

            if (UserLevel.GTALK_AND_GVOICE_CALL_MSG != ProvMgr.getInstance().getGTalkAccount()
                    .getUserLevel()) {
                Logger.d("processPacket(), level is not advanced, so quit when receiving sms");
                return;
            }

            aa sms = (aa) packet;
            // A reply with a null child element: a RESULT with the same packet ID, sent from our
            // username back to the packet's sender.
            d notification = new d() {
                @Override
                public String getChildElementXML() {
                    return null;
                }
            };

            notification.setType(IQ.Type.RESULT);
            notification.setPacketID(sms.getPacketID());
            notification.setFrom(phone.getRegister().getConnection().d());
            notification.setTo(sms.getFrom());
            phone.getRegister().getConnection().a(notification);

            // Cancels any retry still pending from an earlier packet, so one fetch chain runs at a
            // time and its counter is not left running.
            phone.getGvoiceWorkThreadHandler().removeCallbacks(smsFetchRetryRunnable);
            phone.getGvoiceWorkThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    // Only a false result from receiveSms starts the retry chain, with its counter
                    // reset to zero.
                    if(!receiveSms()){
                        smsFetchRetryRunnable.reset();
                        phone.getGvoiceWorkThreadHandler().postDelayed(smsFetchRetryRunnable, FETCH_SMS_RETRY_INTERVAL);
                    }
                }

            });
        }
    };

    /*
    ** SmsFetchRetryRunnable
    */

    class SmsFetchRetryRunnable implements Runnable {

        /**
         * Counts failed retry runs since the last reset; it is touched only on the work-thread
         * handler.
         */
        private int retryCount;

        public void reset(){
            Logger.d("SmsFetchRetryRunnable::reset()");
            retryCount = 0;
        }

        @Override
        public void run() {
            Logger.d("SmsFetchRetryRunnable::run(), retryCount = "+retryCount);
            // Trace after reset: run 1 fails and the count becomes 1, so it reposts; run 2 fails
            // and it becomes 2, so it reposts; run 3 fails and it becomes 3, which is not below 3,
            // so the chain stops.
            if(receiveSms()){
                Logger.d("SmsFetchRetryRunnable::run(), receive sms successfully");
                return;
            }

            retryCount = retryCount + 1;
            if(retryCount < FETCH_SMS_MAX_RETRY_COUNT){
                Logger.d("SmsFetchRetryRunnable::run(), receive sms failed, post self delayed again, retry count = "+retryCount);
                phone.getGvoiceWorkThreadHandler().postDelayed(this, FETCH_SMS_RETRY_INTERVAL);
            }

            Logger.d("SmsFetchRetryRunnable::run(), receive sms failed, over max retry count, finish");
        }
    }

    /*
    ** Fetch SMS and Parsing from Gvoice Server
    */

    final boolean receiveSms(){
        Logger.d("receiveSms()");

        // A missing account returns true, so no retry is scheduled when there is nothing to fetch
        // for.
        GTalkAccount account = (GTalkAccount) ProvMgr.getInstance().getGTalkAccount();
        if (account == null) {
            return true;
        }

        String fetchSMSURL = EngineTigerImpl.getInstance().getConfig()
                .getString(HSConfigKey.GVOICE_URL_FETCH_SMS);

        // The result of this call decides whether processPacket schedules retries; the parser is
        // shared across fetches, but its per-fetch state lives in the Object[] slot.
        return GVoiceHTTPHandler.getInfoFromWeb(fetchSMSURL, smsParser, 0, account.getGvoiceToken());
    }

    /**
     * Parsing runs in three phases chosen per line: a line holding the whole CDATA JSON block, the
     * closing response tag, or any other line, which is treated as HTML.
     */
    public class GVoiceSmsParser implements LineDealer {

        private static final String DIV_NODE_BEGIN_TAG = "<div";
        private static final String DIV_NODE_END_TAG = "</div>";
        private static final String RESPONSE_END_TAG = "</response>";
        private static final String WRAPPERED_CLASS = "class=\"";
        private static final String MESSAGE_SMS_ROW_TAG = "gc-message-sms-row";
        private static final String WRAPPERED_ID = "id=\"";
        private static final String START_TIME_MILLIS_TAG = "startTime";
        private static final String START_DATE_AND_TIME_TAG = "displayStartDateTime";
        private static final String PHONE_NUMBER_TAG = "phoneNumber";
        private static final String JSON_BEGIN_TAG = "<json><![CDATA[";
        private static final String JSON_END_TAG = "]]></json>";

        public GVoiceSmsParser() {
        }

        /**
         * Ordered by time ascending, which is what Collections.sort in deal relies on before times
         * are made strictly increasing.
         */
        class GVoiceSmsInfo implements Comparable<GVoiceSmsInfo>{
            public String from;
            public String text;
            public long time;

            @Override
            public int compareTo(GVoiceSmsInfo another) {
                Logger.d("GVoiceSmsInfo, compareTo(), this.time = "+time+", another.time = "+another.time);
                return (time > another.time) ? 1 : (time == another.time ? 0 : -1);
            }

            @Override
            public String toString(){
                return "from = " + from + ", text = " + text + ", time = " + time + ", date = " + DateFormat.format("MM/dd/yy h:mmaa", time) + "\n";
            }
        }

        /**
         * time is the thread's startTime millis from the JSON; month, day and year come from its
         * display string, and calcTime is that display clock time read as UTC, so calcTime minus a
         * row's clock time gives an offset to apply to time.
         */
        class GVoiceSmsThreadInfo {
            public String from;
            public long time;
            public int month;
            public int day;
            public int year;
            public long calcTime;
        }

        class GVoiceSmsThread {
            public GVoiceSmsThreadInfo threadInfo;
            /**
             * The rows of this thread kept after the duplicate checks in dealSmsContent.
             */
            public ArrayList smsInfoList;

            public GVoiceSmsThread(){
                threadInfo = new GVoiceSmsThreadInfo();
                smsInfoList = new ArrayList<GVoiceSmsInfo>();
            }
        }

        /**
         * Per-fetch parser state: isRowBegin marks an open message row, smsInfo lists threads in
         * document order, smsContent gathers the open row's lines, and latestReceivingTimeStored
         * is -1 until first loaded.
         */
        class LineInfoHolder {
            public boolean isRowBegin;
            public ArrayList smsInfo;
            public JSONObject threadInfoDict;
            public String smsContent;
            public long latestReceivingTimeStored;

            public LineInfoHolder(){
                smsInfo = new ArrayList<GVoiceSmsThread>();
                threadInfoDict = new JSONObject();
                smsContent = "";
                latestReceivingTimeStored = -1;
            }

            public String toString(){
                return " isRowBegin = " + isRowBegin + ", sms content = " + smsContent;
            }
        }

        /*
        ** ParserPhase
        */

        private void dealSmsContent(LineInfoHolder info) {
            // Nothing to do when no row text has been gathered, or when no thread header came
            // before the row.
            if(TextUtils.isEmpty(info.smsContent))
                return;

            if(info.smsInfo.isEmpty())
                return;

            // A row always belongs to the last thread header seen.
            GVoiceSmsThread smsThread = (GVoiceSmsThread) info.smsInfo.get(info.smsInfo.size()-1);
            GVoiceSmsInfo smsInfo = new GVoiceSmsInfo();
            Document doc = Jsoup.parseBodyFragment(info.smsContent.toString());
            // Cleared before parsing, so a row that is skipped below is not carried into the next
            // one.
            info.smsContent = "";

            String[] msgTimeList = null;
            Elements elements = doc.getElementsByTag("span");
            for (Element element : elements) {
                String classValue = element.attr("class");
                if ("gc-message-sms-from".equals(classValue)) {
                    // A sender of "Me:" or an empty sender marks the row as outgoing or unusable,
                    // and the whole row is dropped.
                    if (element.text().trim().equals("Me:") || element.text().length() == 0) {
                        return;
                    }
                    smsInfo.from = smsThread.threadInfo.from;
                } else if ("gc-message-sms-text".equals(classValue)) {
                    smsInfo.text = element.text();

                    // The configured signature is removed from the text and the rest is trimmed;
                    // an empty setting leaves the text unchanged.
                    String signatureText = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.GVOICE_MESSAGE_SIGNATURE_CONTENT);
                    if(!TextUtils.isEmpty(signatureText) && smsInfo.text.contains(signatureText)){
                        smsInfo.text = smsInfo.text.replace(signatureText, "").trim();
                    }

                }else if ("gc-message-sms-time".equals(classValue)) {
                    // Split into at most two parts, e.g. "3:05 PM" gives ["3:05", "PM"].
                    msgTimeList = element.text().trim().split(" ", 2);
                }
            }

            // Holds the Calendar.AM_PM value despite its name: 0 for "AM" and 1 for anything else,
            // which is treated as PM.
            int isMsgAM = 1;
            if(msgTimeList[1]==null || !msgTimeList[1].trim().equals("AM")){
                isMsgAM = 1;
            }else{
                isMsgAM = 0;
            }

            String[] msgTime = msgTimeList[0].split("\\:");
            int hour = Integer.parseInt(msgTime[0]);
            int minute = Integer.parseInt(msgTime[1]);

            // Built from the thread's date fields in UTC, just as calcTime is built in
            // getherThreadBasicInfo, so the two values compare on the same basis; hour % 12 turns
            // "12:30 AM" into hour 0, AM, that is 00:30.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.set(smsThread.threadInfo.year, smsThread.threadInfo.month, smsThread.threadInfo.day);
            calendar.set(Calendar.AM_PM, isMsgAM);
            calendar.set(Calendar.HOUR, hour % 12);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long calcTime = calendar.getTimeInMillis();
            long tempTime = calcTime;
            // A row clock time later than the thread's display time is taken to be from the day
            // before. Example: thread shown at 12:10 AM and row at 11:50 PM on the same date
            // fields, so the row moves back 24 h and the delta becomes 20 min.
            if(calcTime > smsThread.threadInfo.calcTime) {
                // one day in milliseconds
                tempTime = calcTime - 86400000L;
            }

            long deltaTime = smsThread.threadInfo.calcTime - tempTime;
            long realTime = smsThread.threadInfo.time;
            // The row's absolute time is the thread's startTime minus the clock difference; e.g.
            // thread at 3:20 PM and row at 3:05 PM give startTime minus 900000 ms.
            long receivingTime = realTime - deltaTime;

            IGTalkAccount mAccount = ProvMgr.getInstance().getGTalkAccount();
            if(mAccount == null){
                Logger.d("deal(), gtalk account is null");
                return;
            }

            // Loaded once per fetch. With no stored date, it starts at the current time minus
            // GVoiceHTTPHandler.getLocalTimeDelta() and is saved, so rows older than that first
            // fetch are skipped.
            if(info.latestReceivingTimeStored<0){
                long response = GmailAccountInfoDao.getInstance().getLastSMSReceivedDate(mAccount.getGmail());
                if(response>0){
                    info.latestReceivingTimeStored = response;
                }else{
                    info.latestReceivingTimeStored = System.currentTimeMillis() - GVoiceHTTPHandler.getLocalTimeDelta();
                    GmailAccountInfoDao.getInstance().updateLastSMSReceivedDate(mAccount.getGmail(), info.latestReceivingTimeStored);
                }
            }

            // Values are compared after Utils.ceilMinute: rows in an earlier minute than the
            // stored one are dropped.
            if(Utils.ceilMinute(receivingTime) < Utils.ceilMinute(info.latestReceivingTimeStored)){
                return;
            }if(Utils.ceilMinute(receivingTime) == Utils.ceilMinute(info.latestReceivingTimeStored)){
                // In the same minute, a row matching an existing message is dropped; otherwise it
                // gets a time just after the stored one, so it sorts after what is already stored.
                if(MessageMgr.getInstance().isSameMinuteMsgExist(smsInfo.from, mAccount.getGmail(), smsInfo.text, false, RouteType.XMPP_TO_NUMBER, receivingTime)){
                    return;
                }
                smsInfo.time = info.latestReceivingTimeStored+1;
            } else {
                smsInfo.time = receivingTime;
            }

            smsThread.smsInfoList.add(smsInfo);
        }

        /*
        ** RowInfoExtractPhase
        */

        private String getAttributeNamed(String wrappered, String line) {
            // Returns the text between the first occurrence of the marker and the next double
            // quote, e.g. id=" on `<div id="abc" class="x">` gives abc. It throws when the marker
            // is missing, so callers check contains first.
            return line.split(wrappered, 2)[1].split("\"")[0];
        }

        private void getherThreadBasicInfo(String line, LineInfoHolder info) {
            // The div's id keys into the JSON "messages" object; an unknown id throws
            // JSONException before a thread is added, so that div is ignored.
            String id = getAttributeNamed(WRAPPERED_ID, line);
            if(id!=null){
                try {
                    JSONObject threadInfo = info.threadInfoDict.getJSONObject(id);
                    GVoiceSmsThread thread = new GVoiceSmsThread();
                    // The thread is added before its fields are read, so a later JSONException
                    // leaves it in the list with default values.
                    info.smsInfo.add(thread);

                    thread.threadInfo.time = threadInfo.getLong(START_TIME_MILLIS_TAG);

                    // Expects "M/D/YY h:mm AM|PM", e.g. "1/5/14 3:20 PM" gives month 1, day 5,
                    // year 2014, hour 3, minute 20, PM.
                    String[] dataAndTime = threadInfo.getString(START_DATE_AND_TIME_TAG).split(" ");
                    String[] date = dataAndTime[0].split("\\/");
                    thread.threadInfo.month = Integer.parseInt(date[0]);
                    thread.threadInfo.day = Integer.parseInt(date[1]);
                    thread.threadInfo.year = Integer.parseInt(date[2]) + 2000;

                    String[] t = dataAndTime[1].split("\\:");
                    int hour = Integer.parseInt(t[0]);
                    int min = Integer.parseInt(t[1]);
                    int pm = 1;
                    String dualTime = dataAndTime[2];
                    if(dualTime==null || !dualTime.trim().equals("AM")){
                        pm = 1;
                    }else{
                        pm = 0;
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calendar.set(Calendar.YEAR, thread.threadInfo.year);
                    calendar.set(Calendar.MONTH, thread.threadInfo.month);
                    calendar.set(Calendar.DATE, thread.threadInfo.day);
                    calendar.set(Calendar.HOUR, hour % 12);
                    calendar.set(Calendar.MINUTE, min);
                    calendar.set(Calendar.AM_PM, pm);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    thread.threadInfo.calcTime = calendar.getTimeInMillis();

                    thread.threadInfo.from = threadInfo.getString(PHONE_NUMBER_TAG);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * A div line with id= starts a new thread; a div whose class is exactly gc-message-sms-row
         * opens a row. Any line with a closing div ends the open row and sends its text to
         * dealSmsContent.
         */
        private void parseHtmlPart(String line, LineInfoHolder info){
            if(line.contains(DIV_NODE_BEGIN_TAG)){
                if(line.contains(WRAPPERED_ID)){
                    getherThreadBasicInfo(line, info);
                }
                if(line.contains(WRAPPERED_CLASS)){
                    String cls = getAttributeNamed(WRAPPERED_CLASS, line);
                    if (cls != null && MESSAGE_SMS_ROW_TAG.equals(cls)) {
                        info.isRowBegin = true;
                    }
                }
            }else if(line.contains(DIV_NODE_END_TAG)){
                if (info.isRowBegin) {
                    dealSmsContent(info);
                }
                info.isRowBegin = false;
            }

            // The opening row line is gathered too, because isRowBegin is set first; the closing
            // line is not, because the flag is cleared before this point.
            if(info.isRowBegin){
                info.smsContent+=line;
                info.smsContent+="\n";
            }
        }

        @Override
        public boolean deal(String line, Object[] object) {
            if (object == null){
                Logger.d("deal(), custom is null, finish");
                return true;
            }

            if (line == null) {
                return false;
            }

            // The first call of a fetch creates the state holder, and later calls reuse it through
            // the same array slot.
            if (object[0] == null) {
                object[0] = new LineInfoHolder();
            }

            LineInfoHolder info = (LineInfoHolder)object[0];

            /*
            ** 3 Phase: json -> all messages -> one row
            */

            if(line.contains(JSON_BEGIN_TAG) && line.contains(JSON_END_TAG)){
                // Phase 1 : get json by line
                String json = line.trim().substring(JSON_BEGIN_TAG.length(), line.trim().length()-JSON_END_TAG.length());
                try {
                    // Phase 2 : store messages
                    info.threadInfoDict = new JSONObject(json).getJSONObject("messages");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return true;
                }
            }else if(line.contains(RESPONSE_END_TAG)) {
                /*
                ** Dealing Messages
                */

                ArrayList allSmsInfo = new ArrayList<GVoiceSmsInfo>();
                // Threads are walked from last to first, but the sort below decides the final
                // order.
                for(int i=info.smsInfo.size()-1; i>=0; --i){
                    GVoiceSmsThread thread = (GVoiceSmsThread) info.smsInfo.get(i);
                    for(GVoiceSmsInfo item : (ArrayList<GVoiceSmsInfo>)thread.smsInfoList){
                        allSmsInfo.add(item);
                    }
                }

                if(allSmsInfo.isEmpty()){
                    return true;
                }else{
                    Logger.d("deal(), gvoice sms list : " + allSmsInfo.toString());

                    Collections.sort(allSmsInfo);
                    // Makes times strictly increasing, so equal times keep a set order; e.g. 1000,
                    // 1000, 1000 becomes 1000, 1001, 1002.
                    for (int i = 0; i < allSmsInfo.size(); i++) {
                        if (allSmsInfo.size() - 1 != i) {
                            if (((GVoiceSmsInfo) allSmsInfo.get(i)).time >= ((GVoiceSmsInfo) allSmsInfo
                                    .get(i + 1)).time) {
                                ((GVoiceSmsInfo) allSmsInfo.get(i + 1)).time = ((GVoiceSmsInfo) allSmsInfo
                                        .get(i)).time + 1;
                            }
                        }
                    }

                    IGTalkAccount mAccount = ProvMgr.getInstance().getGTalkAccount();
                    if(mAccount == null){
                        return true;
                    }

                    for(GVoiceSmsInfo item : (ArrayList<GVoiceSmsInfo>)allSmsInfo){
                        onSmsParsed(item.from, mAccount.getGmail(), item.time, item.text);
                    }
                    // Stores the newest time, after the adjustment above, as the point that later
                    // fetches compare against.
                    GmailAccountInfoDao.getInstance().updateLastSMSReceivedDate(mAccount.getGmail(), ((GVoiceSmsInfo) allSmsInfo
                            .get(allSmsInfo.size()-1)).time);

                    Logger.d("deal(), finish");
                }
            }else{
                // Phase 3 : line by line
                parseHtmlPart(line,info);
            }

            return false;
        }

    }

    /**
     * Setting the flag first stops connections made from now on from getting the listener; the
     * live connection, if any, then gets smsListener passed to its a method.
     */
    public void destroy() {
        destroyed = true;
        if (phone.getRegister().isConnected()) {
            phone.getRegister().getConnection().a(smsListener);
        }
    }

    public void onSmsParsed(String from, String to, long time, String text) {
        Logger.d("onSmsParsed(), from = " + from + ", time = " + time + ", content = " + text);

        // Stored as an incoming XMPP-to-number text message in SUCCESS state; the parsed time then
        // replaces the received time.
        MessageBase message = new MessageBase(PhoneType.XMPP_PHONE, RouteType.XMPP_TO_NUMBER, from, to, (new MessageTextContent(text)), false, MessageState.SUCCESS, 0);
        message.setReceivedTime(time);
        MessageMgr.getInstance().insertMessage(message);

        MessageFlurryRecorder.recordMessageReceivedFlurry("SMS", message.getContent().getContentType().toString());
    }

    /**
     * Runs the same account and level checks as processPacket, but posts a single fetch with no
     * retry when it fails.
     */
    public void receiveSmsAsync() {
        IGTalkAccount mAccount = ProvMgr.getInstance().getGTalkAccount();
        if (mAccount == null || (UserLevel.GTALK_AND_GVOICE_CALL_MSG != mAccount.getUserLevel())) {
            return;
        }

        phone.getGvoiceWorkThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                Logger.d("receiveSmsAsync(), receiver sms start");
                receiveSms();
                Logger.d("receiveSmsAsync(), receiver sms end");
            }

        });
    }

}
