/*
 * Binds a list of contacts to grid cells, each showing a thumbnail, the display name and, for
 * Gmail contacts only, a presence icon. The list is held by reference and can be swapped with
 * setList, which also refreshes the grid.
 */
package com.belrino.moplusapp.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.contacts.api.IContactBase;
import com.belrino.moplusapp.R;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IGmailContact;

import java.util.List;

/**
 * 联系人收藏GridView
 */
public class FavoritesGridAdapter extends BaseAdapter {
	/**
	 * Must be non-null, since getCount and getView read it directly.
	 */
	private List list;
	private LayoutInflater inflater;
	private IContactMgr contactMgr;
	public FavoritesGridAdapter(Context context,List list){
		inflater = LayoutInflater.from(context);
		this.list = list;
		contactMgr = HSEngineTiger.getInstance().getContactMgr();
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an item's id changes when items before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled cells keep their ViewHolder in the tag, so child views are looked up only when
		// a cell is first inflated.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.favorites_gridview_item,null);
			holder = new ViewHolder();
			holder.contact_icon = (ImageView)convertView.findViewById(R.id.iv_head);
			holder.contact_status = (ImageView)convertView.findViewById(R.id.InitImage);
			holder.contact_name = (TextView)convertView.findViewById(R.id.contactname);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		IContactBase contact = (IContactBase)list.get(position);
		contactMgr.loadThumbnail(holder.contact_icon, contact, -1);
		holder.contact_name.setText(contact.getDisplayName());
		// Both branches set the status view's visibility, because a recycled cell may have shown a
		// Gmail status before.
		if (contact instanceof IGmailContact) {
			IGmailContact.XMPPStatus status = ((IGmailContact)contact).getStatus();
			holder.contact_status.setVisibility(View.VISIBLE);
			switch (status) {
			case ONLINE:
				holder.contact_status.setImageResource(R.drawable.status_available);
				break;
			case AWAY:
				holder.contact_status.setImageResource(R.drawable.status_away);
				break;
			case BUSY:
				holder.contact_status.setImageResource(R.drawable.status_busy);
				break;
			// Offline and any unlisted status share the unavailable icon.
			case OFFLINE:
				holder.contact_status.setImageResource(R.drawable.status_unavailable);
				break;
			default:
				holder.contact_status.setImageResource(R.drawable.status_unavailable);
				break;
			}
		}else {
			// INVISIBLE rather than GONE keeps the icon's space in the cell.
			holder.contact_status.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	final class ViewHolder{
		public ImageView contact_icon;
		public ImageView contact_status;
		public TextView contact_name;
	}
	
	public void setList(List list) {
		// Replaces the reference rather than copying it, so later changes the caller makes to this
		// list show up after the next notify.
		this.list = list;
		notifyDataSetChanged();
	}
}
