/*
 * Receives changes to the discovered media server list, including a full clear.
 */
package com.galronor.android.photostudio.dlna;

import org.teleal.cling.model.meta.Device;

public interface IDlnaServerListChangeCallback
{
	/**
	 * Called after stopping, once the server list has already been emptied.
	 */
	void onDisconnect();

	void onServerAdded(Device<?, ?, ?> device);
	void onServerRemoved(Device<?, ?, ?> device);
}
