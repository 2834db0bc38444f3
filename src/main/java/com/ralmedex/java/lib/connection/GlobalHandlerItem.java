/*
 * Pairs one object with a list of global handlers and holds each of them through a weak reference,
 * so this entry keeps none of them alive.
 */
package com.ralmedex.java.lib.connection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class GlobalHandlerItem {
	private WeakReference<Object> object;
	private final List<WeakReference<RalmedexGlobalHandler>> objectHandlers = new ArrayList<>();

	GlobalHandlerItem(Object object) {
		this.object = new WeakReference<>(object);
	}

	void addGlobalHandler(RalmedexGlobalHandler ralmedexGlobalHandler) {
		objectHandlers.add(new WeakReference<>(ralmedexGlobalHandler));
	}

	WeakReference<Object> getObject() {
		return object;
	}


	List<WeakReference<RalmedexGlobalHandler>> getObjectHandlers() {
		return objectHandlers;
	}
}
