/*
 * Chooses which configured bulletin board to show today and records the user's dismissals in a
 * private preferences file. getInstance builds one shared provider, and its constructor loads the
 * first-start date and the latest delete day's ids. reCalculateTodayBoard picks a board from the
 * account-specific list by day interval, ordering and deletions. getTodayBoard returns a display
 * copy of that pick, recalculating when the pick or the last delete is from an earlier day, but
 * returns the first BoardContent entry while the buy-one-get-one promotion is active.
 */
package com.belrino.moplusapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormerio.app.activity.AppContext;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IProvMgr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Reads {@link BulletinBoard} entries from the config and picks the one to show today. The first start date, the deleted board ids and the displayed board id
 * are kept in local storage.
 */
public class BulletinBoardProvider
{
    /**
     * Single shared provider; set by getInstance and reset to null by clear.
     */
    private static BulletinBoardProvider instance;

    private static final String SHARED_PREF_NAME = "e";
    private static final String KEY_DELETE_DATE = "delete_date";
    private static final String KEY_ORIGIN_DATE = "origin_date";
    private static final String KEY_DELETE_COUNT = "delete_count";
    private static final String KEY_DISPLAY_BOARD_ID = "displayed_board_id";
    private static final String BULLETIN_BOARD_STATUS_KEY = "bulletin_board_status_key";

    /**
     * Application context, so the long-lived singleton holds no activity.
     */
    private Context context;

    /**
     * Day of the most recent delete, null until a delete is stored; delete_ids holds only the ids
     * deleted on that day and delete_count their number.
     */
    private Calendar delete_calendar;
    private int delete_count;
    private int[] delete_ids;
    /**
     * First-start time, used as day 0 by the interval filter.
     */
    private Calendar origin_calendar;
    
    /**
     * Board chosen by the last reCalculateTodayBoard; todayCalendar is the moment it was chosen,
     * or null when nothing was found.
     */
    private BulletinBoard todayBulletinBoard;
    private Calendar todayCalendar;
    
    /**
     * Copy last returned by getTodayBoard; cleared by delete, and kept as a candidate on
     * recalculation while its ID stays configured.
     */
    private BulletinBoard displayedBulletinBoard;
    //check if the today content is delete or not
    private boolean isDelete;
    

    public BulletinBoardProvider(Context context)
    {
        this.context = context.getApplicationContext();
        // book keeping for first start application timestamp
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE);
        // -1 marks a missing value; on the first run the current time is stored so every later run
        // counts days from the same origin.
        long origin_timestamp = pref.getLong(KEY_ORIGIN_DATE, -1);
        if (origin_timestamp == -1)
        {
            // first start
            origin_timestamp = System.currentTimeMillis();
            pref.edit().putLong(KEY_ORIGIN_DATE, origin_timestamp).commit();
        }
        origin_calendar = Calendar.getInstance();
        origin_calendar.setTimeInMillis(origin_timestamp);
        long delete_timestamp = pref.getLong(KEY_DELETE_DATE, -1);
        if (delete_timestamp != -1)
        {
            delete_calendar = Calendar.getInstance();
            delete_calendar.setTimeInMillis(delete_timestamp);

            // Deleted ids are stored under the keys "0", "1", ... up to delete_count - 1; a
            // missing key reads as -1.
            delete_count = pref.getInt(KEY_DELETE_COUNT, 0);
            if (delete_count != 0)
            {
                delete_ids = new int[delete_count];
                for (int i = 0; i < delete_count; i++)
                {
                    delete_ids[i] = pref.getInt(i + "", -1);
                }
            }
        }
        Logger.log("Constructor() - origin_calendar:" + origin_calendar + " delete_calendar:" + delete_calendar);
    }

    /**
     * Whole calendar days between two dates in either order, ignoring time of day: the day-of-year
     * difference plus the length of each year crossed. From day 364 of a 365-day year to day 2 of
     * the next, 2 - 364 = -362, plus 365 gives 3.
     */
    private int getDaysBetween(Calendar calendar1, Calendar calendar2)
    {
        Calendar startDay = null;
        Calendar endDay = null;
        if (calendar1.before(calendar2))
        {
            // Clones leave the callers' calendars untouched while startDay is moved forward a year
            // at a time.
            startDay = (Calendar) calendar1.clone();
            endDay = (Calendar) calendar2.clone();
        }
        else
        {
            startDay = (Calendar) calendar2.clone();
            endDay = (Calendar) calendar1.clone();
        }
        int result = endDay.get(Calendar.DAY_OF_YEAR) - startDay.get(Calendar.DAY_OF_YEAR);
        int m = endDay.get(Calendar.YEAR);
        while (startDay.get(Calendar.YEAR) != m)
        {
            result += startDay.getActualMaximum(Calendar.DAY_OF_YEAR);
            startDay.add(Calendar.YEAR, 1);
        }
        return result;
    }

    /**
     * Synchronized so concurrent first calls build one provider; the context passed after the
     * first call is ignored.
     */
    public static synchronized BulletinBoardProvider getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BulletinBoardProvider(context);
        }
        return instance;
    }

    /**
     * Wipes the private file and drops the singleton, so the next getInstance starts over with the
     * current time as origin; the shown flag in default preferences is left as is.
     */
    public void clear()
    {
        Logger.log("clear");
        instance = null;
        context.getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Dismisses a board: forgets it as the displayed board, makes getTodayBoard return null until
     * the next recalculation, and adds the id to today's deleted list.
     */
    public void delete(int id)
    {
        Logger.log("delete(" + id + ")");
        this.isDelete = true;
        displayedBulletinBoard = null;
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE);
        int displayBoardID = pref.getInt(KEY_DISPLAY_BOARD_ID, -1);
        if(id == displayBoardID){
            pref.edit().remove(KEY_DISPLAY_BOARD_ID).commit();
        }
        // Reads the stored date; this local shadows the field of the same name.
        long delete_timestamp = pref.getLong(KEY_DELETE_DATE, -1);
        Calendar delete_calendar = null;
        if (delete_timestamp != -1)
        {
            delete_calendar = Calendar.getInstance();
            delete_calendar.setTimeInMillis(delete_timestamp);
        }

        Calendar today_calendar = Calendar.getInstance();
        today_calendar.setTimeInMillis(System.currentTimeMillis());
        SharedPreferences.Editor editor = pref.edit();
        
        // A delete on a new day starts a fresh list holding only this id, so earlier days'
        // deletions stop counting.
        if (delete_calendar == null || getDaysBetween(delete_calendar, today_calendar) != 0)
        {
            this.delete_calendar = Calendar.getInstance();
            this.delete_calendar.setTimeInMillis(today_calendar.getTimeInMillis());
            delete_count = 1;
            delete_ids = new int[1];
            delete_ids[0] = id;
            editor.putLong(KEY_DELETE_DATE, this.delete_calendar.getTimeInMillis()).putInt(KEY_DELETE_COUNT, delete_count).putInt(0 + "", id).commit();
        }
        else
        {
            // Same-day delete grows the array by one and writes the id under the next index key:
            // with two ids stored, the new one goes under "2" and the count becomes 3.
            delete_count++;
            int current_delete_count = pref.getInt(KEY_DELETE_COUNT, 0);
            int[] temp = new int[delete_count];
            System.arraycopy(delete_ids, 0, temp, 0, current_delete_count);
            temp[delete_count - 1] = id;
            delete_ids = temp;
            editor.putLong(KEY_DELETE_DATE, today_calendar.getTimeInMillis()).putInt(current_delete_count + "", id).putInt(KEY_DELETE_COUNT, delete_count)
                    .commit();
        }
        saveBoardDisplayStatus(false);
    }
    
    /**
     * Defaults to true when nothing is stored; kept in the app's default preferences, not the
     * private file.
     */
    public boolean getBoardDisplayStatus(){
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getBoolean(BULLETIN_BOARD_STATUS_KEY, true);
    }
    

    /**
     * Promotion board, built once from the first BoardContent entry with interval and priority 0.
     */
    private BulletinBoard bulletinBoardByeOneGetOne = null;
    public BulletinBoard getTodayBoard()
    {
        BulletinBoard bulletinBoard = null;
        // While the promotion is active, its board replaces the daily pick and the delete logic is
        // bypassed.
        if (BuyOneGetOne.getInstance().needShowBulletin(context))
        {
            if (bulletinBoardByeOneGetOne == null){
                List<Map<String, Object>> boardContentList = ConfigReader.readList("Application", "BindHints", "BindBoard", "BoardContent");
                // Requires at least one entry whose "ID" is an Integer.
                Map<String, Object> boardContent = boardContentList.get(0);
                bulletinBoardByeOneGetOne = new BulletinBoard();
                bulletinBoardByeOneGetOne.setId((Integer)boardContent.get("ID"));
                    
                bulletinBoardByeOneGetOne.setTitle((String) boardContent.get("Title"));
                bulletinBoardByeOneGetOne.setContent((String) boardContent.get("Subject"));
                bulletinBoardByeOneGetOne.setInterval(0);
                bulletinBoardByeOneGetOne.setPriority(0);
            }
                return bulletinBoardByeOneGetOne;
            }
            else
            {
              //if the last delete was not today, recalculate the board
              if(delete_calendar != null  ){
                  Calendar today_calendar = Calendar.getInstance();
                  today_calendar.setTimeInMillis(System.currentTimeMillis());
                  if(getDaysBetween(delete_calendar,today_calendar) != 0){
                      reCalculateTodayBoard();
                  }
              }
              
              
              Calendar today_calendar = Calendar.getInstance();
              today_calendar.setTimeInMillis(System.currentTimeMillis());
      
              // todayBulletinBoard is set only by reCalculateTodayBoard, so with no pick yet and
              // no delete on an earlier day this method returns null; a pick from an earlier day
              // is replaced here.
              if (todayBulletinBoard != null && getDaysBetween(todayCalendar, today_calendar) != 0)
              {
                  reCalculateTodayBoard();
              }
              
              if(todayBulletinBoard != null ){
                  // isDelete stays true after a delete until the next recalculation, so null is
                  // returned meanwhile.
                  if(!isDelete){
                      
                      SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_PRIVATE);
                      // Records the shown id so delete can remove it when that board is dismissed.
                      pref.edit().putInt(KEY_DISPLAY_BOARD_ID, todayBulletinBoard.getId()).commit();
                      displayedBulletinBoard = todayBulletinBoard.clone();
                      // Interval 0 lets the copy pass the day filter on any day, since n % 1 is 0.
                      displayedBulletinBoard.setPriority(Short.MAX_VALUE).setInterval(0);
                      bulletinBoard = displayedBulletinBoard;
                      
                  }
              }
        }
        return bulletinBoard;
     }

    /**
     * Reads the board list for the account's sub-accounts, joins it with BoardContent by ID, keeps
     * boards due today, then polls a priority queue while skipping ids deleted today; isDelete is
     * cleared first.
     */
    public void reCalculateTodayBoard()
    {
        isDelete = false;
        Logger.log("reCalculateTodayBoard()");
        Calendar today_calendar = Calendar.getInstance();
        today_calendar.setTimeInMillis(System.currentTimeMillis());
        
        IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
        if (provMgr.getLionAccount() != null)
        {
            boolean hasTelAccount = provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.TEL);
            boolean hasGoogleAccount = provMgr.getLionAccount().hasSubAccount(HSLionAccount.SubAccountType.GOOGLE);
            Logger.log("reCalculateTodayBoard() - hasTelAccount:" + hasTelAccount + " hasGoogleAccount:" + hasGoogleAccount);
            
            List<Map<String, Object>> boardList = null;
            // Phone plus Google reads PhoneAndGoogleUserBoardList, phone only reads
            // PhoneOnlyUserBoardList, and no phone sub-account reads GoogleOnlyUserBoardList
            // whatever the Google result.
            if (hasTelAccount)
            {
                if (hasGoogleAccount)
                {
                    boardList = ConfigReader.readList("Application", "BindHints", "BindBoard", "PhoneAndGoogleUserBoardList");
                }
                else
                {
                    boardList = ConfigReader.readList("Application", "BindHints", "BindBoard", "PhoneOnlyUserBoardList");
                }
            }
            else
            { // phone account is null
                boardList = ConfigReader.readList("Application", "BindHints", "BindBoard", "GoogleOnlyUserBoardList");
            }

            List<Map<String, Object>> boardContentList = ConfigReader.readList("Application", "BindHints", "BindBoard", "BoardContent");
            List<BulletinBoard> filterIDBoardList = new ArrayList<BulletinBoard>();
            Iterator<Map<String, Object>> contentIter = boardContentList.iterator();
            while (contentIter.hasNext())
            {
                Map<String, Object> boardContent = contentIter.next();
                int content_ID = (Integer) boardContent.get("ID");
                // Title and subject come from the content entry, interval and priority from the
                // first list entry with the same ID; content with no listed ID is dropped.
                Iterator<Map<String, Object>> boardListIter = boardList.iterator();
                while (boardListIter.hasNext())
                {
                    Map<String, Object> board = boardListIter.next();
                    int boardListID = (Integer) board.get("ID");
                    if (content_ID == boardListID)
                    {
                        BulletinBoard bulletinBoard = new BulletinBoard();
                        bulletinBoard.setId(boardListID).setTitle((String) boardContent.get("Title"));
                        bulletinBoard.setContent((String) boardContent.get("Subject"));
                        bulletinBoard.setInterval((Integer) board.get("Interval"));
                        bulletinBoard.setPriority((Integer) board.get("Priority"));
                        filterIDBoardList.add(bulletinBoard);
                        break;
                    }
                }
            }

            
            /**
             * keep the displayed board if it is still in the board list
             */
            if(displayedBulletinBoard != null){
                // The previous display copy is added unchanged, with its raised priority and zero
                // interval, when its ID is still listed.
                int displayed_ID = displayedBulletinBoard.getId();
                Iterator<Map<String, Object>> boardListIter = boardList.iterator();
                while(boardListIter.hasNext()){
                    Map<String, Object> board = boardListIter.next();
                    int boardListID = (Integer) board.get("ID");
                    if(displayed_ID == boardListID){
                        filterIDBoardList.add(displayedBulletinBoard);
                        break;
                    }
                }
            }
            
            
            Logger.log("reCalculateTodayBoard() - filterIDBoardList:" + filterIDBoardList);
            List<BulletinBoard> filterIntervalBoardList = new ArrayList<BulletinBoard>();
            {
                int day_interval = 0;
                Logger.log("origin_calendar:" + origin_calendar.toString() + " today_calendar:" + today_calendar.toString());
                
                day_interval = getDaysBetween(origin_calendar,today_calendar);
                
                Logger.log("day_interval:" + day_interval);
                Iterator<BulletinBoard> boardIter = filterIDBoardList.iterator();
                while (boardIter.hasNext())
                {
                    BulletinBoard bulletinBoard = boardIter.next();
                    // Passes a board every (Interval + 1) days from first start: Interval 2 passes
                    // on days 0, 3, 6; Interval 0 on every day.
                    if ((day_interval % (bulletinBoard.getInterval() + 1)) == 0)
                    {
                        filterIntervalBoardList.add(bulletinBoard);
                    }
                }
            }
            Logger.log("reCalculateTodayBoard() - filterIntervalBoardList:" + filterIntervalBoardList);
            // Poll order follows BulletinBoard's natural ordering; an empty list yields null.
            PriorityQueue<BulletinBoard> priorityQueue = new PriorityQueue<BulletinBoard>(filterIntervalBoardList);
            BulletinBoard bulletinBoard = priorityQueue.poll();
            // skip the boards deleted today
            while (bulletinBoard != null && delete_calendar != null && getDaysBetween(delete_calendar, today_calendar)==0 )
            {
                int id = bulletinBoard.getId();
                int k;
                // A board whose id is not in today's list ends the search; a deleted one is
                // replaced by the next polled board until the queue is empty.
                for (k = 0; k < delete_count; k++)
                {
                    if (id == delete_ids[k])
                    {
                        break;
                    }
                }
                if (k == delete_count)
                {
                    break;
                }
                bulletinBoard = priorityQueue.poll();
            }
            
            Logger.log("reCalculateTodayBoard() - return bulletinBoard:" + bulletinBoard);
            this.todayBulletinBoard = bulletinBoard;
            this.todayCalendar = (bulletinBoard == null) ? null : today_calendar;
        }
        else
        {
            // the bulletin board is based on the sip account, so without one there is nothing to display
            Logger.log("reCalculateTodayBoard() - no sip account,so no bulletin board need display");
            // todayCalendar is left as it was.
            this.todayBulletinBoard = null;
        }
    
    }
    
    /**
     * delete stores false here.
     */
    public void saveBoardDisplayStatus(boolean isDisplay){
        PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).edit().putBoolean(BULLETIN_BOARD_STATUS_KEY, isDisplay).commit();
    }
}
