/*
 * A bulletin entry holding an id, a title, text content, an icon drawable and two numbers:
 * priority and interval. Setters return this, so entries can be built in one chained expression.
 * Setting the id also picks the icon from icon_ids. Entries sort by ascending priority, and clone
 * makes a shallow copy.
 */
package com.belrino.moplusapp.ui;

import app.config.ResourceIds;

public class BulletinBoard implements Cloneable, Comparable<BulletinBoard>{

    public static final String KEY_ID = "ID";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_SUBJECT = "Subject";
    public static final String KEY_INTERVAL = "Interval";
    public static final String KEY_PRIORITY = "Priority";
    
    // indexed by bulletin id - 1
    public static final int[] icon_ids =  new int[] {
        ResourceIds.drawables.main_board_invite, 
        ResourceIds.drawables.main_board_invite, 
        ResourceIds.drawables.main_board_text, 
        ResourceIds.drawables.main_board_call, 
        ResourceIds.drawables.ic_bulletin_board_notice, 
        ResourceIds.drawables.main_board_premium
    };
    
    /**
     * Also decides icon, because setId is the only place icon gets assigned.
     */
    private int id;
    private String title;
    private String content;
    private int icon;
    private int priority;
    private int interval;
    
    /**
     * A shallow copy through Object.clone; the two String fields are shared with the original. The
     * class implements Cloneable, so the catch is not expected to run, but if it did the method
     * would return null.
     */
    @Override
    public BulletinBoard clone() {

        BulletinBoard result = null;

        try {
            result = (BulletinBoard) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Subtraction gives ascending order: priority 2 compared with 5 returns -3, so lower numbers
     * sort first.
     */
    @Override
    public int compareTo(BulletinBoard another) {
		return this.priority - another.getPriority();
    }

    public String getContent() {
        return content;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public int getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    
    public BulletinBoard setContent(String content) {
        this.content = content;
        return this;
    }

    
    /**
     * id must be from 1 to 6, the length of icon_ids, or the lookup throws
     * ArrayIndexOutOfBoundsException. For example, id 6 reads index 5, the premium drawable.
     */
    public BulletinBoard setId(int id) {
        this.id = id;
        this.icon = icon_ids[id - 1];
        return this;
    }

    
    public BulletinBoard setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    
    public BulletinBoard setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public BulletinBoard setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The icon is left out because it follows from the id.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ID=" + id)
        .append(" title=" + title)
        .append(" content=" + content)
        .append(" interval=" + interval)
        .append(" priority=" + priority)
        .append('}');
        return sb.toString(); 
    }
}
