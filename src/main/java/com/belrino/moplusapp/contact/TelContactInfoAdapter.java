/*
 * Adapts one contact's list of phone entries for a list view. Each row shows the entry's type
 * label and its number formatted by PhoneNumberFormatter. Every item must be an
 * IPhoneContact.HSContactContent, and setData swaps in a new list and refreshes.
 */
package com.belrino.moplusapp.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;

import java.util.ArrayList;

public class TelContactInfoAdapter extends BaseAdapter {
	final class phoneView {
		TextView phoneNumberView;
		TextView phoneTypeView;
	}
	private LayoutInflater inflater;
	private ArrayList tels = null;

	public TelContactInfoAdapter(Context context, ArrayList userList) {
		this.inflater = LayoutInflater.from(context);
		this.tels = userList;
	}

	@Override
	public int getCount() {
		// tels must be non-null here; unlike the contact adapter, there is no zero fallback.
		return tels.size();
	}
	@Override
	public Object getItem(int position) {
		return tels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		phoneView pv = null;
		// The holder keeps the two TextViews in the row tag so recycled rows are rebound without
		// new lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_item_info, null);
			pv = new phoneView();
			pv.phoneNumberView = (TextView) convertView.findViewById(R.id.tv_number);
			pv.phoneTypeView = (TextView) convertView.findViewById(R.id.tv_label);
			convertView.setTag(pv);
		} else {
			pv = (phoneView) convertView.getTag();
		}
		IPhoneContact.HSContactContent hsInfo = (IPhoneContact.HSContactContent) tels.get(position);
		String number = hsInfo.getNumber();
		String type = hsInfo.getType();
		pv.phoneTypeView.setText(type);
		// Only the displayed text is formatted; the stored entry keeps its raw number.
		number = PhoneNumberFormatter.getFormattedNumber(number);
		pv.phoneNumberView.setText(number);
		return convertView;
	}

	public void setData(ArrayList userList) {
		// The list is replaced by reference, not copied, then the view is told to redraw.
		this.tels = userList;
		notifyDataSetChanged();
	}
}
