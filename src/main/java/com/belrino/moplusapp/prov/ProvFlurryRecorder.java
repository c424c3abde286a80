/*
 * Two static helpers each log one parameterless analytics event, one when the force-bind alert is
 * shown and one when it is clicked, through a fresh FlurryRecorder that is committed at once.
 */
package com.belrino.moplusapp.prov;

import com.belrino.tiger.utils.FlurryRecorder;

public class ProvFlurryRecorder {
    public static void recordForceBindAlertShowedFlurry() {
        FlurryRecorder flurryRecorder = new FlurryRecorder();
        String name = "ForceBind_Alert_Showed";
        flurryRecorder.addFlurry(name, null, null);
        flurryRecorder.commit();
    }

    public static void recordForceBindAlertClickedFlurry() {
        FlurryRecorder flurryRecorder = new FlurryRecorder();
        String name = "ForceBind_Alert_Clicked";
        flurryRecorder.addFlurry(name, null,  null);
        flurryRecorder.commit();
    }
}
