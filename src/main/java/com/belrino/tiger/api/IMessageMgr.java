/*
 * Declares the message store operations: reading conversation summaries and batches of messages,
 * deleting, downloading, marking messages read or played, searching, and loading thumbnails into
 * an ImageView. Registered IMessageObserver instances are the channel for change callbacks.
 * HSMessageSummaryRecord groups the message threads for one contact, keeps one of them as the
 * representative used for ordering, and carries an unread count.
 */
package com.belrino.tiger.api;

import android.widget.ImageView;

import com.tormerio.contacts.api.IContactBase;
import com.belrino.tiger.dao.MessageThreadDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract interface IMessageMgr
{
    public abstract List<HSMessageSummaryRecord> getMessageSummaries(boolean ignoreHidden);

    /**
     * Two overloads select a conversation either by a list of numbers or by a contact, each taking
     * a batch size and a client date.
     */
    public abstract List<IMessage> getMessages(List<String> numbers, int batchSize, long clientDate);

    public abstract List<IMessage> getMessages(IContactBase contact, int batchSize, long clientDate);

    public abstract int getUnreadCount();

    public abstract void addMessageObserver(IMessageObserver observer);

    public abstract void removeMessageObserver(IMessageObserver observer);

    public abstract void download(IMessage message);

    public abstract void delete(IMessage message);

    public abstract void delete(IContactBase contact);

    public abstract void markReceivedMessageRead(IContactBase contact);

    /**
     * Three overloads mark received messages read, selected by contact, by a single message or by
     * a list of numbers.
     */
    public abstract void markReceivedMessageRead(IMessage message);

    public abstract void markReceivedMessageRead(List<String> numbers);

    public abstract void markReceivedMessagePlayed(IMessage message);

    public abstract List<HSMessageSummaryRecord> searchMessages(String keyword);

    public abstract void loadThumbnail(ImageView imageView, String filePath, int defaultResId);

    /**
     * Summary row for one contact; sorting a list of these orders conversations by the
     * representative thread's serverDate.
     */
    public static class HSMessageSummaryRecord
            implements Comparable<HSMessageSummaryRecord>
    {
        public IContactBase contact;
        /**
         * Starts as an empty list, so getThreadNumbers and findMatchedMessageThread work on a
         * freshly built record.
         */
        public List<MessageThreadDao.MessageThread> msgThreads = new ArrayList<MessageThreadDao.MessageThread>();
        /**
         * Must be set before compareTo is used, because compareTo dereferences it without a null
         * check.
         */
        public MessageThreadDao.MessageThread representThread;
        public int unreadCount;

        public HSMessageSummaryRecord()
        {
        }

        /**
         * Shallow copy: msgThreads is the same list object, so adding a thread through the copy
         * also changes the original.
         */
        public HSMessageSummaryRecord(HSMessageSummaryRecord record)
        {
            this.contact = record.contact;
            this.msgThreads = record.msgThreads;
            this.representThread = record.representThread;
            this.unreadCount = record.unreadCount;
        }

        /**
         * Linear scan that returns the first thread whose number equals the message's remote name.
         * It returns null when nothing matches or the list is empty. A thread with a null number
         * throws NullPointerException.
         */
        public MessageThreadDao.MessageThread findMatchedMessageThread(IMessage message)
        {
            MessageThreadDao.MessageThread matchedThread = null;
            Iterator<MessageThreadDao.MessageThread> iter = this.msgThreads.iterator();
            while (iter.hasNext())
            {
                MessageThreadDao.MessageThread thread = iter.next();
                if (thread.number.equals(message.getRemoteName()))
                {
                    matchedThread = thread;
                    break;
                }
            }
            return matchedThread;
        }

        // Newest thread first
        public int compareTo(HSMessageSummaryRecord another)
        {
            // Arguments are swapped to sort descending. For serverDate 200 against 100, the 100
            // record compares as greater, so the 200 record comes first.
            return Long.compare(another.representThread.serverDate, this.representThread.serverDate);
        }

        /**
         * Returns a new list on every call, in msgThreads order with duplicates kept, so callers
         * may modify it without touching the record.
         */
        public ArrayList<String> getThreadNumbers()
        {
            ArrayList<String> numbers = new ArrayList<String>();
            for (MessageThreadDao.MessageThread thread : this.msgThreads) {
                numbers.add(thread.number);
            }
            return numbers;
        }
    }

    /**
     * onMessageCreated and onMessageDeleted receive the message object, while status and
     * media-info changes carry only a message id and read-state changes carry a list of ids.
     */
    public static abstract interface IMessageObserver
    {
        public abstract boolean onMessageCreated(IMessage message);

        public abstract void onMessageDeleted(IMessage message);

        public abstract void onMessageStatusChanged(long messageId, boolean isOutgoing, IPhoneMgr.RouteType routeType, IMessage.MessageState messageState);

        public abstract void onMessageReadStateChanged(List<Long> list, int readState);

        public abstract void onMessageMediaInfoUpdated(long messageId, IMessageContent content);
    }
}
