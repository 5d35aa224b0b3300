/*
 * Calls native initialization on construction, and returns a fresh random version-4 UUID string
 * from each `generateUuid` call, without storing it.
 */
package com.elritia.phoenix;

import java.util.UUID;

public class DCUuid {

	public DCUuid() {
		nativeInit();
	}

	public String generateUuid() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	// --------------------------------------------------------------------------
	// Native Methods
	// --------------------------------------------------------------------------

	private native void nativeInit();
}
