/*
 * Collects device facts for the native side and answers feature queries from native code. The
 * constructor calls `buildInfo`, which sends the manufacturer and brand model strings, ASCII-only
 * copies of them, an install UUID stored in shared preferences and the Android release to
 * `nativeInit`. `getDeviceFeatures` ORs bit flags from the activity's configuration, attached
 * input devices and sensors. The other public methods forward to `DCCore` or to native functions,
 * so `DCCore` must already hold an activity and preferences.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCPlatform {

	/**
	 * Preferences key under which the install UUID persists.
	 */
	private static final String UUID_NAME = "UUID";
	/**
	 * Bits ORed into the `getDeviceFeatures` result; a touchscreen with an accelerometer gives 2 |
	 * 8 = 10.
	 */
	private static final int KEYBOARD_SUPPORTED_FLAG = 1;
	private static final int TOUCHSCREEN_SUPPORTED_FLAG = 1 << 1;
	private static final int MOUSE_SUPPORTED_FLAG = 1 << 2;
	private static final int ACCELEROMETER_SUPPORTED_FLAG = 1 << 3;
	private static final int GYROSCOPE_SUPPORTED_FLAG = 1 << 4;

	public DCPlatform() {
		buildInfo();
	}

	// --------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------

	public String getCountryCode() {
		// May return an empty string when the default locale has no region.
		return Locale.getDefault().getCountry();
	}

	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Flags are only ever added: first from the configuration, then from non-virtual input devices
	 * on API 16 and later, then from sensors.
	 */
	public int getDeviceFeatures() {
		Activity activity = DCCore.getInstance().getActivity();
		Configuration config = activity.getResources().getConfiguration();
		int deviceFeaturesFlags = 0;

		// A keyboard counts only if it is QWERTY and not currently hidden.
		if (config.keyboard == Configuration.KEYBOARD_QWERTY && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			deviceFeaturesFlags |= KEYBOARD_SUPPORTED_FLAG;
		}

		if (config.touchscreen == Configuration.TOUCHSCREEN_FINGER) {
			deviceFeaturesFlags |= TOUCHSCREEN_SUPPORTED_FLAG;
		}

		// Listing input devices needs API 16; older devices rely only on the configuration checks
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			InputManager inputManager = (InputManager)activity.getSystemService(Context.INPUT_SERVICE);
			int[] inputDeviceIds = inputManager.getInputDeviceIds();
			InputDevice inputDevice;
			int sources;

			for (int inputDeviceId : inputDeviceIds) {
				inputDevice = inputManager.getInputDevice(inputDeviceId);

				// Don't count soft keyboards, sensors, etc.
				if (!inputDevice.isVirtual()) {
					sources = inputDevice.getSources();

					// The keyboard source alone is not enough: only alphabetic keyboards set the
					// flag, not devices whose keys are non-alphabetic.
					if ((sources & InputDevice.SOURCE_KEYBOARD) > 0) {
						if (inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
							deviceFeaturesFlags |= KEYBOARD_SUPPORTED_FLAG;
						}
					}

					if (inputDevice.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) {
						deviceFeaturesFlags |= TOUCHSCREEN_SUPPORTED_FLAG;
					}

					// Mouse, touchpad and trackball all set one pointer flag.
					if (inputDevice.supportsSource(InputDevice.SOURCE_MOUSE) || inputDevice.supportsSource(InputDevice.SOURCE_TOUCHPAD) || inputDevice.supportsSource(InputDevice.SOURCE_TRACKBALL)) {
						deviceFeaturesFlags |= MOUSE_SUPPORTED_FLAG;
					}
				}
			}
		}

		SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);

		// Only checks that a default sensor exists; nothing is registered.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			deviceFeaturesFlags |= ACCELEROMETER_SUPPORTED_FLAG;
		}

		if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
			deviceFeaturesFlags |= GYROSCOPE_SUPPORTED_FLAG;
		}

		return deviceFeaturesFlags;
	}

	public void doUpdate() {
		DCCore.getInstance().doUpdate();
	}

	public void enableAdvertisingID(String ID) {
		nativeEnableAdvertisingID(ID);
	}

	public void disableAdvertisingID() {
		nativeDisableAdvertisingID();
	}

	// --------------------------------------------------------------------------
	// Private Methods
	// --------------------------------------------------------------------------

	private void buildInfo() {
		// Any exception skips `nativeInit` entirely, with nothing reported.
		try {
			String manufacturerAndModel = Build.MANUFACTURER + " " + Build.MODEL;
			String brandAndModel = Build.BRAND + " " + Build.MODEL;

			// Drops every character outside 0x00 to 0x7F; "Café X1" becomes "Caf X1".
			Pattern pattern = Pattern.compile("[^\\x00-\\x7F]");
			Matcher matcher = pattern.matcher(manufacturerAndModel);
			String ascii7manufacturerAndModel = matcher.replaceAll("");

			matcher = pattern.matcher(brandAndModel);
			String ascii7brandAndModel = matcher.replaceAll("");

			DCCore core = DCCore.getInstance();
			SharedPreferences preferences = core.getSharedPreferences();
			String uuid = preferences.getString(UUID_NAME, "");

			// A missing key yields the empty default, so a UUID is made once and saved with a
			// synchronous `commit`; later launches reuse it until app data is cleared.
			if (uuid.isEmpty()) {
				UUID uuidData = UUID.randomUUID();
				uuid = uuidData.toString();
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				preferencesEditor.putString(UUID_NAME, uuid);
				preferencesEditor.commit();
			}

			nativeInit(manufacturerAndModel, brandAndModel, ascii7manufacturerAndModel, ascii7brandAndModel, uuid, Build.VERSION.RELEASE);
		} catch (Exception e) {}
	}

	// --------------------------------------------------------------------------
	// Native Methods
	// --------------------------------------------------------------------------

	private native void nativeInit(String manufacturerAndModel, String brandAndModel, String ascii7manufacturerAndModel, String ascii7brandAndModel, String uuid, String buildVersionRelease);
	private native void nativeEnableAdvertisingID(String ID);
	private native void nativeDisableAdvertisingID();
}
