package com.elritia.phoenix;

import android.app.Application;

/**
 * Hands native code the app's private files and cache directories once, at construction.
 */
public class DCFile {

	public DCFile() {
		buildInfo();
	}

	private void buildInfo() {
		try {
			Application application = DCCore.getInstance().getApplication();
			nativeInit(application.getFilesDir().getAbsolutePath(), application.getCacheDir().getAbsolutePath());
		} catch (Exception e) {}
	}

	// --------------------------------------------------------------------------
	// Native Methods
	// --------------------------------------------------------------------------

	private native void nativeInit(String filesPath, String cachePath);
}
