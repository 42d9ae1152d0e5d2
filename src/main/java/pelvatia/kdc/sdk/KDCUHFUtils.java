/*
 * Builds each region's channel table from a five-number arithmetic plan. Entry i has frequency
 * first + i times spacing and channel number first number + i times step. The map keeps insertion
 * order, so its entries stay ascending, and the list variant copies the map's keys into a separate
 * list.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * UHF channel plans per region. Frequencies are decimal kHz strings, the form GetUHFChannelList
 * returns and SetUHFChannelList sends as 6 hex digits; channel numbers are decimal strings sent as
 * 2 hex digits. Both lists run in ascending frequency.
 */
class KDCUHFUtils {

	private KDCUHFUtils() {}

	/**
	 * {first frequency (kHz), spacing (kHz), channel count, first channel number, channel number
	 * step}. KR, JP and EU use their regulatory 200 kHz channel numbers; US numbers 1 to 50.
	 */
	private static int[] getChannelPlan(KDCConstants.UHFRegion region) {
		if (region == null) return null;
		switch (region) {
			case US:	// FCC: 902.75 - 927.25 MHz
				return new int[] {902750, 500, 50, 1, 1};
			case KR:	// 917.3 - 920.3 MHz, channels 2, 5, ... 17
				return new int[] {917300, 600, 6, 2, 3};
			case JP:	// 916.8 - 920.4 MHz, channels 5, 11, 17, 23
				return new int[] {916800, 1200, 4, 5, 6};
			case EU:	// ETSI EN 302 208: 865.7 - 867.5 MHz, channels 4, 7, 10, 13
				return new int[] {865700, 600, 4, 4, 3};
			// Any region without a plan yields null from both public methods, just as a null
			// region does.
			default:
				return null;
		}
	}

	/**
	 * Returns null for a null region.
	 */
	static Map<String, String> GetUHFChannelNumberMapByRegion(KDCConstants.UHFRegion region) {
		int[] plan = getChannelPlan(region);
		if (plan == null) return null;
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < plan[2]; i++) {
			// Example for KR: i = 0 gives 917300 with number 2, and i = 5 gives 917300 + 5 times
			// 600 = 920300 with number 2 + 5 times 3 = 17. For US, i = 49 gives 927250 with number
			// 50.
			map.put(String.valueOf(plan[0] + i * plan[1]), String.valueOf(plan[3] + i * plan[4]));
		}
		return map;
	}

	/**
	 * Returns null for a null region.
	 */
	static List<String> GetUHFChannelFrequencyListByRegion(KDCConstants.UHFRegion region) {
		Map<String, String> map = GetUHFChannelNumberMapByRegion(region);
		return (map != null) ? new ArrayList<>(map.keySet()) : null;
	}
}
