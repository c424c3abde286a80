/*
 * Binds a list of CallLogInfo entries to call-log rows. Each row shows up to three call-direction
 * arrows, a contact name or formatted number, a thumbnail, a date with an optional call count, a
 * presence icon for Gmail contacts and a number line chosen by contact type and route. The list is
 * replaced through setListForAdapter, and getView reads it by position. The dial button passes the
 * entry to a MediaOptionHandler that is created with the adapter and stopped in destroy.
 */
package com.belrino.moplusapp.calllog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IDummyContact;
import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.api.IPhoneMgr;

import java.util.ArrayList;
import java.util.List;

public class CallLogListAdapter extends BaseAdapter {

	private List list = new ArrayList();
	private Context context;

	/**
	 * One grouped log row. callType holds up to three direction codes, which are the CALL_TYPE_
	 * constants and also index calllogTypeIcons. callCount may be larger than three; in that case
	 * the extra calls appear only as a number beside the date.
	 */
	public static class CallLogInfo {
		public static final int CALL_TYPE_INCOMING = 0;
		public static final int CALL_TYPE_OUTGOING = 1;
		public static final int CALL_TYPE_MISSED = 2;

		public static final int MAX_CALL_TYPE_DISPLAY_COUNT = 3;
		public int[] callType = new int[MAX_CALL_TYPE_DISPLAY_COUNT];
		public int callCount;
		public String remotePartyName;
		public String localAccountName;
		public long startTime;
		public long endTime;
		public IContactBase contact;
		public IPhoneMgr.RouteType routeType;
		public String label;

	}

	/**
	 * Ordered to match CALL_TYPE_INCOMING, OUTGOING and MISSED, so a call type value picks its
	 * arrow by index.
	 */
	private static int[] calllogTypeIcons = { R.drawable.arrow_in,
			R.drawable.arrow_out, R.drawable.arrow_miss, };

	final class CalllogsHolder {
		ImageView headView;

		ImageView statusView;

		ImageView dialView;

		/**
		 * Slots are indexed by the CALL_TYPE_ constants, which getView also uses as display
		 * positions 0 to 2.
		 */
		ImageView[] inoutView = new ImageView[] { null, null, null };

		TextView nameView;

		TextView numberView;

		TextView timeView;
	}

    /**
     * Every dial click in every row goes through this one handler.
     */
    MediaOptionHandler mediaOptionHandler;

	public CallLogListAdapter(Context context) {
        this.context = context;
        this.mediaOptionHandler = new MediaOptionHandler(context, "CallLogs");
    }

    public void destroy() {
        mediaOptionHandler.onStop();
    }
    
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id refers to different entries after the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh holder is filled only when a row is inflated. In both cases the holder used
		// below is the one read back from the view's tag, so a recycled view must carry a
		// CalllogsHolder tag.
		CalllogsHolder holder = new CalllogsHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_calllog_listview_item, null);
			holder.headView = (ImageView) convertView
					.findViewById(R.id.calllog_item_head);
			holder.statusView = (ImageView) convertView
					.findViewById(R.id.calllog_item_status);
			holder.dialView = (ImageView) convertView
					.findViewById(R.id.calllog_item_dial);
			holder.inoutView[CallLogInfo.CALL_TYPE_INCOMING] = (ImageView) convertView
					.findViewById(R.id.calllog_item_inout0);
			holder.inoutView[CallLogInfo.CALL_TYPE_OUTGOING] = (ImageView) convertView
					.findViewById(R.id.calllog_item_inout1);
			holder.inoutView[CallLogInfo.CALL_TYPE_MISSED] = (ImageView) convertView
					.findViewById(R.id.calllog_item_inout2);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.calllog_item_name);
			holder.numberView = (TextView) convertView
					.findViewById(R.id.calllog_item_number);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.calllog_item_time);
			convertView.setTag(holder);
		}

		Logger.debug("getView(), position = " + position + ", view = "
				+ convertView);
		holder = (CalllogsHolder) convertView.getTag();
		final CallLogInfo info = (CallLogInfo) list.get(position);
		final String number = PhoneNumberFormatter
				.getFormattedNumber(info.remotePartyName);

		// Shows min(callCount, 3) arrows. For example, callCount 2 shows the icons for callType[0]
		// and callType[1] and hides slot 2.
		for (int i = 0; i < CallLogInfo.MAX_CALL_TYPE_DISPLAY_COUNT; i++) {
			if (i < info.callCount) {
				holder.inoutView[i]
						.setImageResource(calllogTypeIcons[info.callType[i]]);
				holder.inoutView[i].setVisibility(View.VISIBLE);
			} else {
				holder.inoutView[i].setVisibility(View.GONE);
			}
		}
		String displayName = info.contact.getDisplayName();
		Logger.debug("getView(), contact id = " + info.contact.getContactId() + ", name = "
				+ displayName + ", display name = "
				+ displayName + ", route type = " + info.routeType);
		
		String contactName = displayName;
		// Placeholder contacts show the formatted remote number instead of a display name.
		if (info.contact instanceof IDummyContact) {
			contactName = number;
		}
		holder.nameView.setText(contactName);

		HSEngineTiger.getInstance().getContactMgr()
				.loadThumbnail(holder.headView, info.contact, -1);
		String showDate = CommonUtils.showDate(info.endTime);
		// For example, callCount 5 gives " (5) " followed by the date, because only three arrows
		// can be drawn.
		if (info.callCount > CallLogInfo.MAX_CALL_TYPE_DISPLAY_COUNT) {
			holder.timeView.setText(" (" + info.callCount + ") " + showDate);
		} else {
			holder.timeView.setText(showDate);
		}

		// Cleared first so that a recycled row keeps no stale number when none of the branches
		// below sets one.
		holder.numberView.setText("");
		if (info.contact instanceof IGmailContact) {
			IGmailContact contact = (IGmailContact) info.contact;
			IGmailContact.XMPPStatus status = null;
			// For Gmail contacts the number line appears only on XMPP_TO_XMPP routes, while the
			// presence icon is always shown.
			if (IPhoneMgr.RouteType.XMPP_TO_XMPP == info.routeType) {
				holder.numberView.setText(context
						.getString(R.string.edit_contact_gmail_field)
						+ " " + number);
			}

			holder.statusView.setVisibility(View.VISIBLE);
			status = contact.getStatus();
			switch (status) {
			case ONLINE:
				holder.statusView
						.setImageResource(R.drawable.online_status_green);
				break;
			case AWAY:
				holder.statusView
						.setImageResource(R.drawable.online_status_away);
				break;
			case BUSY:
				holder.statusView
						.setImageResource(R.drawable.online_status_busy);
				break;
			case OFFLINE:
				holder.statusView
						.setImageResource(R.drawable.online_status_disabled);
				break;
			}
		} else if (info.contact instanceof IPhoneContact) {
			holder.statusView.setVisibility(View.INVISIBLE);

			// Uses the entry's own label and falls back to the mobile field name when the label is
			// null or empty.
			if (IPhoneMgr.RouteType.XMPP_TO_NUMBER == info.routeType
					|| IPhoneMgr.RouteType.XMPP_TO_XMPP == info.routeType
					|| IPhoneMgr.RouteType.SIP_TO_NUMBER == info.routeType) {
				String mobileField = context
						.getString(R.string.edit_contact_mobile_field);
				String label = info.label;
				if (TextUtils.isEmpty(info.label)) {
					label = mobileField;
				}
				holder.numberView.setText(label + " " + number);
			}

		} else {
			if (IPhoneMgr.RouteType.XMPP_TO_NUMBER == info.routeType
					|| IPhoneMgr.RouteType.SIP_TO_NUMBER == info.routeType) {
				holder.numberView.setText(context
						.getString(R.string.edit_contact_mobile_field)
						+ " " + number);
			}

			holder.statusView.setVisibility(View.INVISIBLE);
		}

		// Runs after the contact-type branches, so on SIP_TO_SIP routes this title replaces
		// whatever number text they set.
		if (IPhoneMgr.RouteType.SIP_TO_SIP == info.routeType) {
			holder.numberView
					.setText(context
							.getString(R.string.sip_calllog_sip_call_title));
		}

		// Set again on every bind, so a recycled row dials the entry it currently shows.
		holder.dialView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent("CallLogs_Call_Clicked");
				// Dialing an XMPP_TO_NUMBER entry places the call as SIP_TO_NUMBER, and every
				// other route is used as logged.
				IPhoneMgr.RouteType routeType = info.routeType == IPhoneMgr.RouteType.XMPP_TO_NUMBER ?
							IPhoneMgr.RouteType.SIP_TO_NUMBER : info.routeType;
                mediaOptionHandler.makeCall(info.localAccountName,
                        info.remotePartyName, routeType, info.contact);
			}
		});
		
		return convertView;
	}

	/**
	 * Only the reference is swapped. Rows refresh when notifyDataSetChanged is called elsewhere.
	 */
	public void setListForAdapter(List list) {
		this.list = list;
	}

}
