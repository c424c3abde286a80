/*
 * Lists a contact's entries as type and value pairs, with each item an HSContactContent drawn in
 * the phone-number row layout. setData swaps in a new list and redraws. The list view reads the
 * count, the items and the rows directly from that list.
 */
package com.belrino.moplusapp.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.belrino.moplusapp.R;

import java.util.ArrayList;

public class EmailContactInfoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
	/**
	 * Must be non-null before the list view asks for its count, since getCount calls size() on it
	 * directly.
	 */
	private ArrayList emails = null;
    
    /**
     * Row holder kept in each view's tag. The phone names come from the reused phone layout, but
     * the holder shows the type and value of whatever entry the row displays.
     */
    final class phoneView {
        TextView phoneNumberView;
        TextView phoneTypeView;
    }
    
    public EmailContactInfoAdapter(Context context, ArrayList emails){
        inflater = LayoutInflater.from(context);
        this.emails = emails;
    }

    @Override
    public int getCount() {
        return emails.size();
    }

    @Override
    public Object getItem(int position) {
        return emails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null){
        	convertView = inflater.inflate(R.layout.item_listview_phone, null);
        	phoneView viewHolder = new phoneView();
        	viewHolder.phoneTypeView = (TextView)convertView.findViewById(R.id.tv_phone_type);
        	viewHolder.phoneNumberView = (TextView)convertView.findViewById(R.id.tv_phone_value);
        	
        	convertView.setTag(viewHolder);
        }     
        phoneView viewHolder = (phoneView)convertView.getTag();
        // Every element must be an HSContactContent. Its type goes in the type view and getValue
        // in the value view.
        HSContactContent contentPhone = (HSContactContent)emails.get(position);
        String phoneNumber = contentPhone.getValue();
        String phoneType = contentPhone.getType();
        
        viewHolder.phoneTypeView.setText(phoneType);
    	viewHolder.phoneNumberView.setText(phoneNumber);
    	
    	return convertView;
    }
    
    
    public void setData(ArrayList emails){
    	this.emails = emails;
    	notifyDataSetChanged();
    }

	
}
