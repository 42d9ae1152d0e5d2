/*
 * Keeps the enabled settings as a set: adding a setting that is already there and removing one
 * that is absent both change nothing, and exist reports membership.
 */
package pelvatia.kdc.sdk;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The reader's on/off settings. Safe to use from several threads.
 */
class KDCReaderSettingManager {
	enum Setting {
		AUTO_CONNECTION_MODE,
		AUTO_BLE_RECONNECTION,
		ACTIVATED,
		AUTO_USB_RECONNECTION,
		REINITIALIZATION_PROCESS
	}

	/**
	 * Each single call is atomic, but an exist check followed by an add is not atomic as a pair.
	 */
	private final Set<Setting> settings = Collections.synchronizedSet(EnumSet.noneOf(Setting.class));

	void add(Setting setting) {
		settings.add(setting);
	}

	void remove(Setting setting) {
		settings.remove(setting);
	}

	boolean exist(Setting setting) {
		return settings.contains(setting);
	}
}
