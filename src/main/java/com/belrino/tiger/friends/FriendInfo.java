/*
 * One friend sub-account record, filled field by field by markFriends.
 */
package com.belrino.tiger.friends;

public class FriendInfo {
    public String sid;
    public String accountType;
    public String verifyType;
    public String mid;
}
