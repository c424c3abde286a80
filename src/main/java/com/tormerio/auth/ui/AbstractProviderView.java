/*
 * Base for provider views: it holds the container they draw into and a list of ViewListener
 * observers, and provides an empty onAttach hook.
 */
package com.tormerio.auth.ui;

import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class AbstractProviderView implements ViewLifecycle {

	protected ViewGroup container;
	protected ArrayList<ViewListener> listeners;

	public void onAttach() {
	}

	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	public void addListener(ViewListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ViewListener listener) {
		listeners.remove(listener);
	}
}
