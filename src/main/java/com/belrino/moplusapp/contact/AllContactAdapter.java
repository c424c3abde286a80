/*
 * Backs a contact list view from either the stored list or, while a search text is set, a filtered
 * list of matches. getContactList chooses between the two for every count, item and row lookup.
 * setData and setSearchText rebuild the filtered list with a lowercase substring match on display
 * names, so a filter stays active when new data arrives. getView reuses rows through
 * ContactViewHolder. It shows a section letter only where an item's alpha differs from the
 * previous item's, and fills in a status icon and message for IGmailContact entries.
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
import com.tormerio.contacts.api.IPhoneContact;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IGmailContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Contact list with alphabetical section headers and a case-insensitive name search. With
 * onlyBelrino set, it keeps only contacts whose isFriend() is true.
 */
public class AllContactAdapter extends BaseAdapter {
	private LayoutInflater inflater;
    /**
     * In onlyBelrino mode this is the adapter's own filtered list; otherwise it is the caller's
     * list, stored as passed.
     */
    private List contacts;
    /**
     * Matches for searchText. They are read only while searchText is non-empty, and setData and
     * setSearchText rebuild them.
     */
    private List searchedContacts;
    /**
     * The current filter; null or empty means getContactList returns contacts.
     */
    private String searchText;
    /**
     * Fetched once at construction and used to load each row's thumbnail.
     */
    private IContactMgr contactMgr;
    private boolean onlyBelrino;

    /**
     * Views of one inflated row, stored in the row's tag so getView finds them without calling
     * findViewById again.
     */
    final class ContactViewHolder {
        ImageView headView;
    	TextView nameView;
    	TextView defineView;
        ImageView statusView;
        TextView alpha;
        //展示头像前的线
        ImageView tv_line;
        //狮子icon
        ImageView lionView;
    }
    
    /**
     * A null list gives an empty list in onlyBelrino mode and null otherwise; getCount reports 0 in
     * both cases.
     */
    public AllContactAdapter(Context context, ArrayList contacts,boolean onlyBelrino){
    	inflater = LayoutInflater.from(context);
    	contactMgr = HSEngineTiger.getInstance().getContactMgr();
        this.onlyBelrino=onlyBelrino;
        if (onlyBelrino){
            this.contacts=new ArrayList();
            if (contacts!=null)
            for (IContactBase contact:(ArrayList<IContactBase>)contacts){
                if(contact.isFriend()){
                    this.contacts.add(contact);
                }
            }
        }else{
            this.contacts = contacts;
            }
    }
    /**
     * Every read goes through here, so a position always refers to the list the user currently
     * sees.
     */
    private List getContactList() {
        return TextUtils.isEmpty(searchText) ? contacts : searchedContacts;
    }
    @Override
    public int getCount() {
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
    	// A row is inflated and its holder built only when no recycled view is offered. After
    	// that, every view below is set on every call, because a recycled row still carries the
    	// previous contact's state.
    	if (convertView==null){
    		convertView = inflater.inflate(R.layout.item_listview_contact, null);
    		ContactViewHolder viewHolder = new ContactViewHolder();
    		viewHolder.headView = (ImageView)convertView.findViewById(R.id.imgv_contact_image);
    		viewHolder.nameView = (TextView)convertView.findViewById(R.id.tv_contact_name);
    		viewHolder.defineView = (TextView)convertView.findViewById(R.id.tv_contact_define);
    		viewHolder.statusView=(ImageView)convertView.findViewById(R.id.imgv_status);
            viewHolder.alpha=(TextView)convertView.findViewById(R.id.alpha);
            viewHolder.tv_line=(ImageView)convertView.findViewById(R.id.line);
            viewHolder.lionView=(ImageView)convertView.findViewById(R.id.lion_icon);
    		convertView.setTag(viewHolder);
    	}
        ContactViewHolder viewHolder = (ContactViewHolder)convertView.getTag();
        IContactBase contact=(IContactBase) getContactList().get(position);
        String displayName = contact.getDisplayName();
        String sortKey=contact.getSortKey();
        // Each row compares its alpha with the row above it. For example, if getAlpha gives the
        // same value for positions 4 and 5, row 5 hides its header and gets the light grey line. A
        // change in value shows the new letter with the green line.
        if(position>0){
        	String preSortKey=((IContactBase) getContactList().get(position-1)).getSortKey();
            if(CommonUtils.getAlpha(sortKey).equals(CommonUtils.getAlpha(preSortKey))){
                viewHolder.alpha.setVisibility(View.GONE);
                viewHolder.tv_line.setBackgroundColor(Color.rgb(233,233,233));
            }else{
                	viewHolder.alpha.setText(CommonUtils.getAlpha(sortKey));
                	viewHolder.alpha.setVisibility(View.VISIBLE);
                	viewHolder.tv_line.setBackgroundColor(Color.rgb(122,175,65));
                }
        }else{
            // Only the first row maps a "*" alpha to "#"; later header rows show getAlpha's value
            // as it is.
            viewHolder.alpha.setText(CommonUtils.getAlpha(sortKey).equals("*") ? "#" : CommonUtils.getAlpha(sortKey));
            viewHolder.alpha.setVisibility(View.VISIBLE);
            viewHolder.tv_line.setBackgroundColor(Color.rgb(122,175,65));
        }
        //设置狮子的图标
        if(contact.isFriend())  viewHolder.lionView.setVisibility(View.VISIBLE);
        else  viewHolder.lionView.setVisibility(View.INVISIBLE);

        if(displayName!=null){
    		viewHolder.nameView.setText(displayName);
    	}
    	else{
            viewHolder.nameView.setText(R.string.noname);
    	}
    	
    	contactMgr.loadThumbnail(viewHolder.headView, contact, -1);

    	// Phone contacts get no presence display. The message view is INVISIBLE, so it still holds
    	// its space, while the status icon is GONE.
    	if(contact instanceof IPhoneContact){
    		viewHolder.defineView.setVisibility(View.INVISIBLE);    		
    		viewHolder.statusView.setVisibility(View.GONE);
    	}
    	else if(contact instanceof IGmailContact){
    		IGmailContact moContact = (IGmailContact) contact;
            String statusMessage=moContact.getStatusMessage();
            // Friends always get the ShowInMo signature. For others, the GV phone pattern is
            // checked before the Belrino one. If neither pattern matches, or there is no tag, the
            // contact's own status message stays.
            if (moContact.isFriend()){
                statusMessage = ConfigReader.getString("Application", "StatusSignature", "ShowInMo");
            }else{
                String appTag = moContact.getAppTag();
                if (appTag!=null)
                {
                    Matcher gvphoneMatcher = UIConstant.GVPHONE_CLIENT_PATTERN.matcher(appTag);
                    Matcher belrinoMatcher = UIConstant.BELRINO_CLIENT_PATTERN.matcher(appTag);
                    if (gvphoneMatcher.matches()){
                        statusMessage = ConfigReader.getString("Application", "StatusSignature", "ShowInGVPhone");
                    }else{
                        if (belrinoMatcher.matches()){
                            statusMessage = ConfigReader.getString("Application", "StatusSignature", "ShowInMo");
                        }
                    }
                }
            }
    		// Every case sets both views' visibility explicitly, because recycled rows keep
    		// whatever the previous contact set. AWAY, BUSY and ONLINE differ only in the drawable
    		// used. OFFLINE and any other status hide the icon and clear the message.
    		switch(moContact.getStatus()){
    		case AWAY:
    			viewHolder.statusView.setImageResource(R.drawable.mo_available);
                viewHolder.statusView.setVisibility(View.VISIBLE);
    			viewHolder.defineView.setVisibility(View.VISIBLE);   
    			viewHolder.defineView.setText(statusMessage);
    			break;
    		case BUSY:
    			viewHolder.statusView.setImageResource(R.drawable.mo_busy);
                viewHolder.statusView.setVisibility(View.VISIBLE);
    			viewHolder.defineView.setVisibility(View.VISIBLE);   
    			viewHolder.defineView.setText(statusMessage);
    			break;
    		case ONLINE:
    			viewHolder.statusView.setImageResource(R.drawable.mo_online);
                viewHolder.statusView.setVisibility(View.VISIBLE);
    			viewHolder.defineView.setVisibility(View.VISIBLE);
    			viewHolder.defineView.setText(statusMessage);
    			break;
    		case OFFLINE:
    			viewHolder.statusView.setVisibility(View.GONE);
    			viewHolder.defineView.setVisibility(View.INVISIBLE);
    			viewHolder.defineView.setText("");
    			break;
            default:
                viewHolder.statusView.setVisibility(View.GONE);
                viewHolder.defineView.setVisibility(View.INVISIBLE);
                viewHolder.defineView.setText("");
                break;
    		}
    	}
    	return convertView;
    }
    
    /**
     * A null list is ignored and leaves the current data and filter in place.
     */
    public void setData(List contactList){
    	if(contactList == null){
    		return;
    	}
    	// In onlyBelrino mode the adapter's own list is cleared and refilled with friends only, so
    	// the caller's list is not kept.
    	if (onlyBelrino){
            if (this.contacts==null){
                this.contacts=new ArrayList();
            }
            this.contacts.clear();
            for (IContactBase contact:(List<IContactBase>)contactList){
                if(contact.isFriend()){
                    this.contacts.add(contact);
                }
            }
        }else{
            this.contacts =contactList;
        }

        // Applies the current filter again to the new data; without this the view would keep
        // showing matches from the old list.
        if (!TextUtils.isEmpty(searchText)) {
            if (searchedContacts==null){
                this.searchedContacts=new ArrayList();
            }
            searchedContacts.clear();
            for (IContactBase contact:(List<IContactBase>)this.contacts){
                if(contact.getDisplayName()==null)
                    continue;
                // Locale.ENGLISH makes the lowercasing independent of the device locale, so the
                // same search matches the same names on every device.
                String name = contact.getDisplayName().toLowerCase(Locale.ENGLISH);
                if (name != null && name.contains(searchText.toLowerCase(Locale.ENGLISH))) {
                    searchedContacts.add(contact);
                }
            }
        }
    	notifyDataSetChanged();
    }

    public void setSearchText(String text) {
        // The filter is rebuilt only when the text changes. The first call always runs because
        // searchText starts as null.
        if (searchText==null || !searchText.equals(text)){
            this.searchText=text;
            if (searchedContacts==null){
                searchedContacts = new ArrayList();
            }
            searchedContacts.clear();
            // For an empty text the filtered list stays empty but unused, since getContactList
            // then returns contacts. For example, the text "JO" is lowered to "jo" and matches
            // "John" and "Major". Entries that are null or have no display name are skipped.
            if (!TextUtils.isEmpty(searchText) && contacts != null) {
                for (IContactBase contact:(List<IContactBase>)contacts){
                    if (contact==null)
                        continue;
                    if(contact.getDisplayName()==null)
                        continue;
                    String name = contact.getDisplayName().toLowerCase(Locale.ENGLISH);
                    if (name != null && name.contains(searchText.toLowerCase(Locale.ENGLISH))) {
                        searchedContacts.add(contact);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
