/*
 * Adapter that fills a list of contact entries, showing each one's thumbnail, a name and its
 * number or address. setData swaps in the backing list, and getView binds each row, reusing row
 * views through a holder stored in the view's tag.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.contacts.api.ContactItem;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.tiger.api.HSEngineTiger;

import java.util.ArrayList;
import java.util.List;

public class NumberListAdapter extends BaseAdapter{
	
	private Context context;
	private List contactInfoList;

	public NumberListAdapter(Context context) {
		this.context=context;
		contactInfoList=new ArrayList();
	}

	@Override
	public int getCount() {
		// A null list passed to setData counts as empty, but getItem and getView do not check for
		// null.
		return contactInfoList==null?0:contactInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	final class InformContactViewHolder{
		ImageView headView;
		TextView nameView;
		TextView defineView;
	}

	/**
	 * Keeps a reference to the caller's list rather than a copy; the caller must notify the
	 * adapter after calling this.
	 */
	public void setData(List data){
		contactInfoList=data;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InformContactViewHolder viewHolder=null;
		View view=convertView;
		// A new row is inflated and its child views cached only when there is no recycled view; a
		// recycled view already carries its holder in the tag.
		if(view==null){
			view=LayoutInflater.from(context).inflate(R.layout.itemview_number_list, null);
			viewHolder=new InformContactViewHolder();
			viewHolder.headView=(ImageView)view.findViewById(R.id.im_thumbnail);
			viewHolder.nameView=(TextView)view.findViewById(R.id.tv_callee_name);
			viewHolder.defineView=(TextView)view.findViewById(R.id.tv_callee_number);
			view.setTag(viewHolder);
		}else{
			viewHolder=(InformContactViewHolder)view.getTag();
		}
		ContactItem contact_item=(ContactItem)contactInfoList.get(position);
		String content=contact_item.getContent();
		String nameString= contact_item.getContact().getDisplayName();
		HSEngineTiger.getInstance().getContactMgr().loadThumbnail(viewHolder.headView, contact_item.getContact(), -1);
		if(!TextUtils.isEmpty(nameString)){
			viewHolder.nameView.setText(nameString);
		}else{
			// Without a display name, the text before the first "@" is used, so "name@host" shows
			// "name" and a plain number shows unchanged.
			viewHolder.nameView.setText(content.split("\\@")[0]);
		}
		viewHolder.defineView.setVisibility(View.VISIBLE);
		// Entries without "@" are treated as phone numbers and formatted; entries with "@" are
		// shown as they are.
		if(!content.contains("@")){
			viewHolder.defineView.setText(PhoneNumberFormatter.getFormattedNumber(content));	
		}else{
			viewHolder.defineView.setText(content);	
		}
		return view;
	}

}
