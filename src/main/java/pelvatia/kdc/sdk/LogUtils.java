/*
 * Keeps a process-wide set of enabled debug categories, which logging calls check before writing
 * at debug level through android.util.Log. ALL_CATEGORY is stored like any other entry and only
 * widens isDebugCategoryEnabled.
 */
package pelvatia.kdc.sdk;

import android.util.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Debug logging filtered by category. Every category starts disabled; ALL_CATEGORY turns on all
 * categories except where a caller asks for the category itself (explicit).
 */
class LogUtils {

	/**
	 * EnumSet alone is not thread-safe; the synchronized wrapper makes each add, remove and
	 * contains atomic.
	 */
	private static final Set<KDCConstants.DebugCategory> enabledCategories =
			Collections.synchronizedSet(EnumSet.noneOf(KDCConstants.DebugCategory.class));

	private LogUtils() {}

	static void enableDebugCategory(KDCConstants.DebugCategory category, boolean isEnable) {
		if (isEnable) {
			enabledCategories.add(category);
		} else {
			// Removing one category has no visible effect on LOGD while ALL_CATEGORY stays
			// enabled.
			enabledCategories.remove(category);
		}
	}

	static boolean isDebugCategoryEnabled(KDCConstants.DebugCategory category) {
		return enabledCategories.contains(KDCConstants.DebugCategory.ALL_CATEGORY) || enabledCategories.contains(category);
	}

	/**
	 * True only when the category itself was enabled; ALL_CATEGORY does not count. Used for
	 * per-byte logging that would flood the log under ALL_CATEGORY.
	 */
	static boolean isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory category) {
		return enabledCategories.contains(category);
	}

	static void LOGD(KDCConstants.DebugCategory category, String tag, String msg) {
		if (isDebugCategoryEnabled(category)) {
			Log.d(tag, msg);
		}
	}
}
