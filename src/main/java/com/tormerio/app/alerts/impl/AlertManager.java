package com.tormerio.app.alerts.impl;

import com.tormerio.app.alerts.AlertItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the action of each alert whose condition holds; one that is not persistent is then dropped.
 * Nothing in the tree adds alerts yet.
 */
public class AlertManager {

    private static AlertManager instance;

    private final List<AlertItem> alerts = new ArrayList<AlertItem>();

    public static synchronized AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    public synchronized void show() {
        Iterator<AlertItem> it = alerts.iterator();
        while (it.hasNext()) {
            AlertItem item = it.next();
            if (item.condition.isSatisfied()) {
                item.action.run();
                if (!item.persistent) {
                    it.remove();
                }
            }
        }
    }
}
