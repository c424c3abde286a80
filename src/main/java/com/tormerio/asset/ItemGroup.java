/*
 * Pairs one mid and group name with the items read for it; AssetDatabase.queryGroup fills it with
 * AssetItem objects.
 */
package com.tormerio.asset;

import java.util.List;

public class ItemGroup {
    private String mid;
    private String groupName;
    private List items;

    /**
     * Stores the caller's list reference, so later changes to that list show through getItems.
     */
    public ItemGroup(String mid, String groupName, List items){
        this.mid = mid;
        this.groupName = groupName;
        this.items = items;
    }

    public List getItems(){
        return items;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("mid = ").append(mid == null ? "null" : mid).append("\n");
        sb.append("groupName = ").append(groupName == null ? "null" : groupName).append("\n").append("\n");
        // Relies on the list's toString, which prints each AssetItem's multi-line text.
        sb.append(items == null ? "null" : items.toString()).append("\n").append("\n");
        return sb.toString();
    }
}
