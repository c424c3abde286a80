/*
 * Shows at most one bulletin card at the top of a container and forwards clicks on it to a
 * listener. display reuses the inflated card when called again with the same root. Given a
 * different root, it removes the card from the old root and inflates a new one. A click removes
 * the card, then reports the bulletin id and whether it was pressed or deleted. release drops the
 * listener, card and bulletin references.
 */
package com.belrino.moplusapp.ui;

import app.config.ResourceIds;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.sync.Logger;

public class BulletinBoardController implements View.OnClickListener {
    /**
     * These match the bulletin ids used to index BulletinBoard.icon_ids; id 6 also triggers a view
     * record when shown.
     */
    public static final int ID_INVITE_1 = 1;
    public static final int ID_INVITE_2 = 2;
    public static final int ID_TEXT = 3;
    public static final int ID_CALL = 4;
    public static final int ID_PROMOTION_BUY_ONE_GET_ONE = 6;


    /**
     * The action type passed to the listener: a tap on the card body or a tap on its delete icon.
     */
    public static final int ACTION_TYPE_PRESS = 0;
    public static final int ACTION_TYPE_DELETE = 1;

    /**
     * Null when no card has been inflated; display sets it, and onClick and release clear it.
     */
    private View bulletinBoardView;
    private BulletinBoard bulletinBoard;
    private OnBulletinBoardClickedListener onBulletinBoardClickedListener;
    private ViewGroup rootView;

    /**
     * Returns early on a null root. bulletinBoard_ must be non-null, since its getters are called
     * without a check. The view's listeners point at this controller, so onClick uses the listener
     * and bulletin from the latest call.
     */
    public void display(ViewGroup rootView_, BulletinBoard bulletinBoard_, OnBulletinBoardClickedListener onBulletinBoardClickedListener_){
        Logger.log("display(), root view = " + rootView_ + ", bulletinBoard = " + bulletinBoard_ + ", onBulletinBoardClickedListener = " + onBulletinBoardClickedListener_);

        if (rootView_ == null) {
            return;
        }
        this.onBulletinBoardClickedListener = onBulletinBoardClickedListener_;
        // Takes the card out of the previous container before switching, so the old container does
        // not keep showing it; a new view is inflated below.
        if (bulletinBoardView != null && rootView != rootView_) {
            rootView.removeView(bulletinBoardView);
            bulletinBoardView = null;
        }
        this.rootView = rootView_;
        this.bulletinBoard = bulletinBoard_;

        if (bulletinBoardView == null) {
            // Inflated with no parent, so the layout params are supplied in addView.
            bulletinBoardView = LayoutInflater.from(rootView_.getContext()).inflate(ResourceIds.layouts.bulletin_board, null);

            DisplayMetrics metrics =  rootView_.getResources().getDisplayMetrics();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // dp-to-pixel margins: at density 2.0 the sides get 30 px and the top 40 px, with the
            // int cast dropping any fraction.
            layoutParams.leftMargin = (int) (metrics.density * 15);
            layoutParams.rightMargin = (int) (metrics.density * 15);
            layoutParams.topMargin = (int) (metrics.density * 20);
            rootView_.addView(bulletinBoardView, layoutParams);
        }

        ImageView iconView = (ImageView) bulletinBoardView.findViewById(ResourceIds.ids.bulletin_board_icon);
        TextView titleView = (TextView) bulletinBoardView.findViewById(ResourceIds.ids.bulletin_board_title);
        TextView contentView = (TextView) bulletinBoardView.findViewById(ResourceIds.ids.bulletin_board_content);
        ImageView deleteBtn = (ImageView) bulletinBoardView.findViewById(ResourceIds.ids.bulletin_board_delete);

        iconView.setImageResource(bulletinBoard_.getIcon());
        titleView.setText(bulletinBoard_.getTitle());
        contentView.setText(bulletinBoard_.getContent());
        // The delete icon and the whole card share one handler, and onClick tells them apart by
        // view id.
        deleteBtn.setOnClickListener(this);

        bulletinBoardView.setOnClickListener(this);

        // add log for flurry
        if (bulletinBoard_.getId() == ID_PROMOTION_BUY_ONE_GET_ONE) {
            BuyOneGetOneFlurryRecorder.recordBuy1Get1_Bind6_Viewed();
        }
    }

    /**
     * After release, bulletinBoard is null, so the click is ignored.
     */
    @Override
    public void onClick(View v) {
        Logger.debug("onClick()");
        if (bulletinBoard == null) {
            return;
        }
        // The card is removed before the listener runs, so the listener sees no card and the next
        // display inflates a new one. onBulletinBoardClickedListener must be non-null here.
        rootView.removeView(bulletinBoardView);
        bulletinBoardView = null;

        int id = bulletinBoard.getId();
        if (v.getId() == ResourceIds.ids.bulletin_board_delete) {
            Logger.debug("onClick(delete) - bulletinBoard.getId():" + id);
            onBulletinBoardClickedListener.onClick(id, ACTION_TYPE_DELETE);
        } else {
            Logger.debug("onClick(press) - bulletinBoard.getId():" + id);
            onBulletinBoardClickedListener.onClick(id, ACTION_TYPE_PRESS);
        }
    }

    /**
     * Only clears references; it neither removes the card from rootView nor clears rootView.
     */
    public void release(){
        Logger.debug("release()");
        onBulletinBoardClickedListener = null;
        bulletinBoardView = null;
        bulletinBoard = null;
    }

    /**
     * Package-private callback; id is the bulletin id, and actionType is ACTION_TYPE_PRESS or
     * ACTION_TYPE_DELETE.
     */
    interface OnBulletinBoardClickedListener {

        void onClick(int id, int actionType);

    }
}
