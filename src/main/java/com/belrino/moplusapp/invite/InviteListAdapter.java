/*
 * Backs an invite list view with two index-aligned lists handed in by setData: ContactItem entries
 * and Boolean selection flags. getView inflates or reuses a row and fills it with the contact's
 * name, its phone number or email text, a thumbnail loaded through the engine's contact manager,
 * and a check mark read from the flag at that position. The select, deselect and toggle methods
 * edit the flags in place and keep selectedCount equal to the number of true flags. Both lists are
 * kept by reference, so flag changes show up in the caller's lists.
 */
package com.belrino.moplusapp.invite;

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
import com.belrino.moplusapp.view.CustomCheckView;
import com.belrino.tiger.api.HSEngineTiger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InviteListAdapter extends BaseAdapter {
    /**
     * Holds ContactItem objects; it starts empty, so getCount returns 0 and no rows are drawn
     * before setData.
     */
    private List contactInfoList;
    /**
     * Boolean flags at the same indices as contactInfoList; null until setData is called.
     */
    private List selectionList;
    private Context context;
    /**
     * Number of true flags in selectionList, kept current by every method that changes a flag.
     */
    private int selectedCount = 0;

    public InviteListAdapter(Context context) {
        this.context = context;
        this.contactInfoList = new ArrayList();
    }

    // Clear
    public void  deSelectAll(){
        if(selectionList == null) {
            selectedCount = 0;
            return;
        }
        else
        {
            for (int i = 0; i < selectionList.size(); i++) {
                selectionList.set(i,false);
            }
            selectedCount=0;
        }

    }

    public int getCount() {
        if (this.contactInfoList == null) {
            return 0;
        }
        return this.contactInfoList.size();
    }

    public Object getItem(int position) {
        return this.contactInfoList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Walks the contacts by index and keeps those whose flag at the same index is true, so the two
     * lists must be the same length.
     */
    public List getSelectedContacts() {
        List outList = new ArrayList();
        for (int i = 0; i < contactInfoList.size(); i++) {
            boolean isCarSel = (Boolean) selectionList.get(i);
            if (isCarSel == true) {
                outList.add(contactInfoList.get(i));
            }
        }
        return outList;
    }
    public int getSelectedCount(){
        return selectedCount;
    }

    /**
     * The holder stored in the row's tag lets a recycled row skip the findViewById lookups.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        InformContactViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.invite_card, null);
            holder = new InformContactViewHolder();
            holder.headView = ((ImageView) convertView.findViewById(R.id.head));
            holder.nameView = ((TextView) convertView.findViewById(R.id.name));
            holder.defineView = ((TextView) convertView.findViewById(R.id.define1));
            holder.statusView = ((ImageView) convertView.findViewById(R.id.status));
            holder.checkBox = new CustomCheckView((ImageView) convertView.findViewById(R.id.checkbox), R.drawable.choose,
                    R.drawable.choose_not);
            convertView.setTag(holder);
        } else {
            holder = (InformContactViewHolder) convertView.getTag();
        }
        ContactItem contactItem = (ContactItem) contactInfoList.get(position);
        String content = contactItem.getContent();
        String displayName = contactItem.getContact().getDisplayName();

        HSEngineTiger.getInstance().getContactMgr()
                .loadThumbnail(holder.headView, contactItem.getContact(), -1);
        holder.statusView.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(displayName))
            holder.nameView.setText(displayName);
        else {
            // Without a display name, the text before the first '@' is shown, so content "x@y"
            // shows "x"; content with no '@' is shown whole.
            holder.nameView.setText(content.split("\\@")[0]);
        }
        final String define = content;
        holder.defineView.setVisibility(View.VISIBLE);
        // Content without '@' is treated as a phone number and formatted; content with '@' is
        // shown unchanged.
        if (!content.contains("@")) {
            holder.defineView.setText(PhoneNumberFormatter.getFormattedNumber(define));

        } else {
            holder.defineView.setText(define);
        }

        // The check state always comes from the flag list, so a recycled row never keeps the mark
        // of the position it showed before.
        holder.checkBox.setChecked((Boolean) selectionList.get(position));

        return convertView;
    }

    public boolean isAllSelected() {
        // True when the count equals the list size, so an empty flag list counts as all selected.
        if (selectionList != null && selectedCount == selectionList.size())
            return true;
        else
            return false;
    }

    public boolean isSelected(int position) {
        if (selectionList == null)
            return false;
        return (Boolean) selectionList.get(position);
    }

    /**
     * Returns the new count, which is the list size, or 0 when no flag list is set.
     */
    public int selectAll() {
        int ret = 0;
        if (selectionList != null) {
            for (int i = 0; i < selectionList.size(); i++) {
                selectionList.set(i,true);
            }
            selectedCount= selectionList.size();
            ret = selectionList.size();
        }
        return ret;
    }

    /**
     * Recounts the true flags of the new list, so [true, false, true] gives selectedCount 2.
     */
    public void setData(List contacts, List selections) {
        this.contactInfoList = contacts;
        this.selectionList = selections;
        int i = 0;
        Iterator iter = selections.iterator();
        while (iter.hasNext()) {
            boolean b = ((Boolean)(iter.next())).booleanValue();
            if (b==true)
                i++;
        }
        selectedCount = i;
    }

    /**
     * Flips one flag and moves the count by one in the same direction; returns the new count, or 0
     * when no flag list is set.
     */
    public int toggleSelectedContacts(int position) {
        int ret = 0;
        if (selectionList != null) {
            boolean b = !((Boolean) selectionList.get(position));
            selectionList.set(position,b);
            if (b == true)
            {
                selectedCount++;
            }
            else
            {
                selectedCount--;
            }
            ret = selectedCount;
        }
        return ret;
    }

    /**
     * Caches a row's child views, with the check image wrapped in a CustomCheckView that switches
     * between two drawables.
     */
    private final class InformContactViewHolder {
        CustomCheckView checkBox;
        TextView defineView;
        ImageView headView;
        TextView nameView;
        ImageView statusView;
    }
}
