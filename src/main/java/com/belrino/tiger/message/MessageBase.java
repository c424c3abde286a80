/*
 * Holds one chat message's addressing, content, timestamps, id and delivery and read states, and
 * exposes them through the IMessage getters and setters. The constructor stamps both dates with
 * the current clock time, marks the id as unassigned and looks up the owning account from ProvMgr
 * according to the phone type. The outgoing flag decides which of from and to counts as the local
 * end and which as the remote end. Everything else is set later through the setters, and toString
 * prints every field as a multi-line block.
 */
package com.belrino.tiger.message;

import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IPhoneMgr.RouteType;
import com.belrino.tiger.prov.LionAccount;
import com.belrino.tiger.prov.ProvMgr;

public class MessageBase implements IMessage{

    protected String uuid;                      // 用来标识一个会话
    protected IMessageContent content;          // 消息的内容
    protected String from;                      // 发送方
    protected String to;                        // 接收方
    protected boolean isOutgoing;               // 是否是发送的消息
    protected long clientDate;                  // 记录系统时间的客户端时间, 使用long记录
    protected long serverDate;                  // 记录服务器时间, 使用long记录
    protected int readState;                    // 消息读取标识
    protected MessageState msgState;            // 消息发送状态
    protected long id;                          // 消息的id
    protected long accountId;					// account id
    private RouteType routeType;                // 消息的协议方式
    private PhoneType phoneType;                // 电话的归属
    protected boolean isReceipt;				// 是否是回执消息
    /**
     * The phone type decides where accountId comes from: SIP_PHONE reads the id of ProvMgr's
     * LionAccount, XMPP_PHONE reads ProvMgr's Gtalk account id, and any other type leaves
     * accountId at its default of 0. The session id is not set here and stays null until
     * setSessionId is called.
     */
    public MessageBase(PhoneType phoneType , RouteType routeType, String from, String to, IMessageContent content, boolean isOutgoing, MessageState msgState, int readState) {
        this.from = from;
        this.to = to;
        this.content = content;
        this.isOutgoing = isOutgoing;
        this.msgState = msgState;
        this.readState = readState;

        // Both dates start at the same local instant; setCreateTime later replaces clientDate and
        // setReceivedTime replaces serverDate, each without touching the other.
        clientDate = System.currentTimeMillis();
        serverDate  = clientDate;

        // -1 marks a message that has no id yet, until setId assigns one.
        id = -1;
        this.routeType = routeType;
        this.phoneType = phoneType;
        isReceipt = false;
        if (this.phoneType == PhoneType.SIP_PHONE){
        	// The cast needs getLionAccount to return a LionAccount, otherwise the constructor
        	// throws ClassCastException.
        	accountId = ((LionAccount)ProvMgr.getInstance().getLionAccount()).getId();
        }else if (this.phoneType == PhoneType.XMPP_PHONE){
        	accountId = ProvMgr.getInstance().getGtalkAccountId();
        }
    }

	public long getAccountId() {
		return accountId;
	}
    
    @Override
    public long getClientDate() {
        return clientDate;
    }

    @Override
    public IMessageContent getContent() {
        return content;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getLocalName() {
        // The name is derived from direction: for an outgoing message from "A" to "B" the local
        // name is "A"; for an incoming one it is "B".
        return isOutgoing ? from : to;
    }

    @Override
    public MessageState getMessageState() {
        return msgState;
    }
    
    @Override
    public int getReadState() {
    	return readState;
    }

    @Override
    public PhoneType getPhoneType() {
        return phoneType;
    }

    @Override
    public String getRemoteName() {
        // Mirror of getLocalName, returning the opposite field of the same from/to pair.
        return isOutgoing ? to : from;
    }

    @Override
    public RouteType getRouteType() {
        return routeType;
    }

    @Override
    public long getServerDate() {
        return serverDate;
    }

    public String getSessionId() {
        return uuid;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isReceipt() {
        return isReceipt;
    }

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setContent(IMessageContent content) {
        this.content = content;
    }

    public void setCreateTime(long time) {
        clientDate = time;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setMessageState(MessageState state) {
        msgState = state;
    }

    @Override
    public void setReadState(int state){
        readState = state;
    }

    public void setReceivedTime(long time) {
        serverDate = time;
    }

    @Override
    public void setRouteType(RouteType type) {
        routeType = type;
    }

    public void setSessionId(String session) {
        uuid = session;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Message:");
		sb.append("\n-----------------------------------------------");
		sb.append("\n message id = ");
		sb.append(id);
		sb.append("\n from = ");
		sb.append(from);
		sb.append("\n to = ");
		sb.append(to);
		sb.append("\n phone type = ");
		sb.append(phoneType);
		sb.append("\n client date = ");
		sb.append(clientDate);
		sb.append("\n server date = ");
		sb.append(serverDate);
		sb.append("\n content type = ");
		// Content must be non-null by now, because getContentType() and toString() are called on
		// it directly.
		sb.append(content.getContentType());
		sb.append("\n content = ");
		sb.append(content.toString());
		sb.append("\n message state = ");
		sb.append(msgState);
		sb.append("\n read state = ");
		sb.append(readState);
		sb.append("\n uuid = ");
		sb.append(uuid);
		sb.append("\n account id = ");
		sb.append(accountId);
		
		sb.append("\n-----------------------------------------------\n");
		
		return sb.toString();
	}
    
    @Override
    public void updateMediaInfo(IMessageContent content) {
        // Replaces the whole content reference, with the same effect as setContent.
        this.content = content;
    }
}
