/*
 * Adapts a list of chat contacts for a list view, showing either the whole list or, while search
 * text is set, a filtered copy of it. getView fills each row with the name, a thumbnail loaded
 * through the contact manager, a presence icon, and a status line that comes from configuration or
 * the contact's own status message. It also shows a section header wherever the row starts the
 * invited or offline group compared with the row before it. setData and setSearchText both rebuild
 * the filtered list by a case-insensitive substring match on display names and then refresh the
 * view.
 */
package com.belrino.moplusapp.contact;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IGmailContact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GtalkContactAdapter extends BaseAdapter {
	final class ContactViewHolder {
		ImageView headView;
		TextView nameView;
		TextView defineView;
		ImageView statusView;
		TextView alpha;
		ImageView tv_line;
		ImageView lionView;
	}

	/**
	 * Full data set. It is replaced only through the constructor or a non-empty setData call.
	 */
	private List contacts;
	/**
	 * Subset of contacts matching searchText. It is created lazily and rebuilt whenever the data
	 * or the search text changes.
	 */
	private List searchedContacts;
	private LayoutInflater inflater;
	private IContactMgr contactMgr;
	private String searchText;

	public GtalkContactAdapter(Context context, List contacts) {
		super();
		this.contacts = contacts;
		this.inflater = LayoutInflater.from(context);
		this.contactMgr = HSEngineTiger.getInstance().getContactMgr();

	}

	/**
	 * An empty or null searchText means no filter, so the full list is shown; otherwise only the
	 * matches are shown.
	 */
	private List getContactList() {
		return TextUtils.isEmpty(searchText) ? contacts : searchedContacts;
	}

	@Override
	public int getCount() {
		// A null backing list counts as zero rows, so the view shows nothing.
		return getContactList() == null ? 0 : getContactList().size();
	}

	@Override
	public Object getItem(int position) {
		return getContactList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		// The row layout is inflated once and its child views are cached in a tag. Recycled rows
		// skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_contact_item_g_moo,
					null);
			holder = new ContactViewHolder();
			holder.headView = (ImageView) convertView
					.findViewById(R.id.iv_head);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.contact_name);
			holder.defineView = (TextView) convertView
					.findViewById(R.id.contact_definition);
			holder.statusView = (ImageView) convertView
					.findViewById(R.id.iv_headicon);
			holder.alpha = (TextView) convertView.findViewById(R.id.tv_alpha);
			holder.tv_line = (ImageView) convertView
					.findViewById(R.id.tv_c_line);
			holder.lionView = (ImageView) convertView
					.findViewById(R.id.iv_headfriendicon);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		IContactBase contact = (IContactBase) getContactList()
				.get(position);
		String name = contact.getDisplayName();
		if (name != null) {
			holder.nameView.setText(name);
		} else {
			holder.nameView.setText(R.string.no_name);
		}
		contactMgr.loadThumbnail(holder.headView, contact, -1);
		// Every item must also be an IGmailContact, or this cast throws.
		IGmailContact account = (IGmailContact) contact;
		// The contact's own status message is the default. It is replaced for friends, or for an
		// app tag that matches one of the two known client patterns; any other tag keeps the
		// message.
		String clientInfo = account.getStatusMessage();
		// 聊天状态
		if (account.isFriend()) {
			clientInfo = ConfigReader.getString(
					"Application", "StatusSignature", "ShowInMo");
		} else {
			String clientTag = account.getAppTag();
			// 优先以mo+的Tag来决定
			if (clientTag != null) {
				if (UIConstant.GVPHONE_CLIENT_PATTERN.matcher(clientTag)
						.matches()) {
					clientInfo = ConfigReader.getString(
							"Application", "StatusSignature", "ShowInGVPhone");

				} else if (UIConstant.BELRINO_CLIENT_PATTERN.matcher(clientTag)
						.matches()) {
					clientInfo = ConfigReader.getString(
							"Application", "StatusSignature", "ShowInMo");

				}
			}
		}
		IGmailContact.XMPPStatus status = account.getStatus();
		// Away, busy and online rows show an icon and the status text. Offline and any other
		// status hide the icon and blank the text; INVISIBLE keeps the text's space in the layout.
		switch (status) {
		case AWAY:
			holder.statusView.setImageResource(R.drawable.ic_headicon_away);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.defineView.setVisibility(View.VISIBLE);
			holder.defineView.setText(clientInfo);
			break;
		case BUSY:
			holder.statusView.setImageResource(R.drawable.ic_headicon_dnd);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.defineView.setVisibility(View.VISIBLE);
			holder.defineView.setText(clientInfo);
			break;
		case ONLINE:
			holder.statusView.setImageResource(R.drawable.ic_headicon_phone);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.defineView.setVisibility(View.VISIBLE);
			holder.defineView.setText(clientInfo);
			break;
		case OFFLINE:
			holder.statusView.setVisibility(View.GONE);
			holder.defineView.setVisibility(View.INVISIBLE);
			holder.defineView.setText("");
			break;
		default:
			holder.statusView.setVisibility(View.GONE);
			holder.defineView.setVisibility(View.INVISIBLE);
			holder.defineView.setText("");
			break;
		}

		// 是否是mo好友（approve）
		if (contact.isFriend()) {
			holder.lionView.setVisibility(View.VISIBLE);
		} else {
			holder.lionView.setVisibility(View.INVISIBLE);
		}

		// 显示分类
		boolean current_IsPending = account.isInvitePending();
		// A header appears only where the group changes from the previous item. For example,
		// previous row not pending and this row pending shows "invited". Previous row ONLINE and
		// this row OFFLINE, not pending, shows "offline". Otherwise the header is hidden and the
		// separator uses the plain color.
		if (position > 0) {
			IGmailContact unite_before = (IGmailContact) getContactList()
					.get(position - 1);
			boolean before_IsPending = unite_before.isInvitePending();
			IGmailContact.XMPPStatus before_status = unite_before.getStatus();

			if (before_IsPending != current_IsPending && current_IsPending) {
				holder.alpha.setText(R.string.contact_li_invited);
				holder.alpha.setVisibility(View.VISIBLE);
				holder.tv_line.setBackgroundColor(Color.rgb(122, 175, 65));
			} else if (before_status != status
					&& status == IGmailContact.XMPPStatus.OFFLINE) {
				holder.alpha.setText(R.string.contact_li_offline);
				holder.alpha.setVisibility(View.VISIBLE);
				holder.tv_line.setBackgroundColor(Color.rgb(122, 175, 65));
			} else {
				holder.alpha.setVisibility(View.GONE);
				holder.tv_line.setBackgroundColor(Color.rgb(233, 233, 233));
			}
		}

		else {
			// The first row always gets a header: offline or online by its status, replaced by
			// "invited" when an invite is pending.
			if (status == IGmailContact.XMPPStatus.OFFLINE) {
				holder.alpha.setText(R.string.contact_li_offline);
				holder.alpha.setVisibility(View.VISIBLE);
				holder.tv_line.setBackgroundColor(Color.rgb(122, 175, 65));
				if (current_IsPending) {
					holder.alpha.setText(R.string.contact_li_invited);
				}
			} else {
				holder.alpha.setText(R.string.contact_li_online);
				holder.alpha.setVisibility(View.VISIBLE);
				holder.tv_line.setBackgroundColor(Color.rgb(122, 175, 65));
				if (current_IsPending) {
					holder.alpha.setText(R.string.contact_li_invited);
				}
			}
		}

		return convertView;
	}

	public void setData(List userList) {
		// A null or empty list is ignored, so the old data stays and no refresh happens.
		if (null != userList && 0 != userList.size()) {
			this.contacts = userList;
			// When a search is active, the filter is reapplied to the new list so the visible rows
			// stay consistent with searchText.
			if (!TextUtils.isEmpty(searchText)) {// 搜索条件不为NULL
				if (searchedContacts == null) { // SearchedList仍为NULL的，将其new出来
					searchedContacts = new ArrayList();
				}
				searchedContacts.clear(); // 清除searchedList的内容
				Iterator it = this.contacts.iterator();// 根据searchText，将contacts中符合条件的项放入searchedList中
				while (it.hasNext()) {
					IContactBase contact = (IContactBase) it
							.next();
					String displayName = contact.getDisplayName();
					// Both sides are lowercased with the English locale, so "Ann" matches the
					// search "an" whatever the device locale.
					String name = displayName == null ? null : displayName.toLowerCase(
							Locale.ENGLISH);
					if (name != null )
							if (name.contains(searchText.toLowerCase(Locale.ENGLISH)))
						searchedContacts.add(contact);
				}
			}
			notifyDataSetChanged();// 刷新UI
		}
	}

	public void setSearchText(String searchText) {
		// The same non-null text is a no-op. The first call always proceeds because the field
		// starts as null.
		if (this.searchText == null || !this.searchText.equals(searchText)) {
			this.searchText = searchText;
			if (searchedContacts == null) {
				searchedContacts = new ArrayList();
			}
			// Cleared even when the new text is empty; getContactList then falls back to the full
			// list.
			searchedContacts.clear();

			if (!TextUtils.isEmpty(this.searchText) && this.contacts != null) {
				Iterator it = this.contacts.iterator();
				while (it.hasNext()) {
					IContactBase contact = (IContactBase) it
							.next();
					if (contact != null && contact.getDisplayName() != null) {
						String name = contact.getDisplayName().toLowerCase(
								Locale.ENGLISH);
						if (name != null
								&& name.contains(searchText.toLowerCase(Locale.ENGLISH)))
							searchedContacts.add(contact);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

}
