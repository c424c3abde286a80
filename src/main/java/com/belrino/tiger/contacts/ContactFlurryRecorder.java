package com.belrino.tiger.contacts;

import android.content.Context;

import com.belrino.tiger.utils.FlurryRecorder;

/**
 * Static helpers that build one FlurryRecorder per contacts event.
 */
public class ContactFlurryRecorder {

    /**
     * Records how many GTalk friends one roster brought in.
     */
    public static void recordGtalkImportedContactsFlurry(Context context, int count) {
        FlurryRecorder recorder = new FlurryRecorder();
        recorder.addFlurry("Gtalk_Contacts_Imported", "Count", String.valueOf(count));
        recorder.commit();
    }
}
