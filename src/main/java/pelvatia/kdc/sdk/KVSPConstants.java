package pelvatia.kdc.sdk;

/**
 * Constant container for KVSP related intent actions.
 */
class KVSPConstants {

	/**
	 * Intent matching compares these strings exactly, so any change breaks existing receivers.
	 */
	public final static String ACTION_START = "intent.action.pelvatia.kdc.ezvsp.START";
	public final static String ACTION_BIND = "intent.action.pelvatia.kdc.ezvsp.BIND";
	
}
