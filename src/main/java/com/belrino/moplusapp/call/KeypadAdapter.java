/*
 * Builds a 15-cell dialer keypad. Each adapter position indexes two parallel drawable arrays, one
 * for the cell background and one for its icon, and the KeypadCellType constant with the same
 * ordinal. getView inflates a cell, styles it from both arrays and tags it with that enum
 * constant, so handlers can tell keys apart from the tag alone. The arrays and the enum must keep
 * the same length and order.
 */
package com.belrino.moplusapp.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrino.moplusapp.R;

public class KeypadAdapter extends BaseAdapter {

    /**
     * Constants are listed in grid order, row by row, so each ordinal equals the adapter position;
     * reordering them changes which tag a cell receives.
     */
    public enum KeypadCellType {
        NUM_1,
        NUM_2,
        NUM_3,
        NUM_4,
        NUM_5,
        NUM_6,
        NUM_7,
        NUM_8,
        NUM_9,
        NUM_STAR,
        NUM_0,
        NUM_SHARP,
        MESSAGE,
        CALL,
        DELETE;
    }

    private Context mContext;
    private LayoutInflater layoutInflater;

    // Digit key backgrounds repeat per keypad column; the last three are the message, call and delete keys
    private int[] mImageBackgrounds = {
            R.drawable.keypad_dialer_num_left_background,
            R.drawable.keypad_dialer_num_middle_background,
            R.drawable.keypad_dialer_num_right_background,
            R.drawable.keypad_dialer_num_left_background,
            R.drawable.keypad_dialer_num_middle_background,
            R.drawable.keypad_dialer_num_right_background,
            R.drawable.keypad_dialer_num_left_background,
            R.drawable.keypad_dialer_num_middle_background,
            R.drawable.keypad_dialer_num_right_background,
            R.drawable.keypad_dialer_num_left_background,
            R.drawable.keypad_dialer_num_middle_background,
            R.drawable.keypad_dialer_num_right_background,
            R.drawable.keypad_dialer_bottomleft_background,
            R.drawable.keypad_dialer_bottomcenter_background,
            R.drawable.keypad_dialer_bottomright_background,
    };

    /**
     * Icons follow the same order as the backgrounds and KeypadCellType, so position 13 is the
     * call icon on the bottom-center background.
     */
    private int[] mImageIdContents = {
            R.drawable.monkey_android_keypad_num_1,
            R.drawable.monkey_android_keypad_num_2,
            R.drawable.monkey_android_keypad_num_3,
            R.drawable.monkey_android_keypad_num_4,
            R.drawable.monkey_android_keypad_num_5,
            R.drawable.monkey_android_keypad_num_6,
            R.drawable.monkey_android_keypad_num_7,
            R.drawable.monkey_android_keypad_num_8,
            R.drawable.monkey_android_keypad_num_9,
            R.drawable.monkey_android_keypad_num_star,
            R.drawable.monkey_android_keypad_num_0,
            R.drawable.monkey_android_keypad_num_sharp,
            R.drawable.monkey_android_keypad_message,
            R.drawable.monkey_android_keypad_call,
            R.drawable.monkey_android_keypad_delete,
    };

    public KeypadAdapter(Context context) {
        super();
        mContext = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count comes from the background array alone; if the icon array or the enum were
        // shorter, getView would throw ArrayIndexOutOfBoundsException at the last positions.
        return mImageBackgrounds.length;
    }

    @Override
    public Object getItem(int i) {
        // The item is the position itself, boxed as an Integer.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is not reused, so every call inflates a new cell; with a null
        // parent the root's layout params are not applied.
        View inflatedView = layoutInflater.inflate(R.layout.call_keypad_cell_layout, null);
        ImageView imageView = (ImageView) inflatedView.findViewById(R.id.keypad_number_iv);
        imageView.setBackgroundResource(mImageBackgrounds[i]);
        imageView.setImageResource(mImageIdContents[i]);
        // For example, position 11 is tagged NUM_SHARP and position 14 is tagged DELETE.
        inflatedView.setTag(KeypadCellType.values()[i]);
        return inflatedView;
    }

    /**
     * Stored for subclasses or same-package code; getView does not attach it to any cell.
     */
    protected View.OnTouchListener deleteOnTouchListener;

    public void setDeleteOnTouchListener(View.OnTouchListener listener){
        deleteOnTouchListener = listener;
    }
}
