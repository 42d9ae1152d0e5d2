/*
 * Wraps one KVSPState value. Code in the SDK package sets it through the package-private setter,
 * while apps can only read it, and GetStateCode returns null until a state has been set.
 */
package pelvatia.kdc.sdk;

/**
 * State of the EzVSP service, passed to KVSPServiceStateListener.
 */
public class KVSPServiceInfo {

	public enum KVSPState
	{
		/** connected to the service */
		CONNECTED,
		/** disconnected from the service */
		DISCONNECTED,
		/** no service answers the intent */
		SERVICE_NOT_EXIST,
		/** more than one service answers the intent */
		SECURITY_PROBLEM,
		/** the service could not be started */
		START_SERVICE_FAILED,
		/** the service could not be bound */
		BIND_SERVICE_FAILED,
		/** no context or no package information */
		NULL_POINTER
	}

	private KVSPState stateCode;

	void setStateCode(KVSPState stateCode) {
		this.stateCode = stateCode;
	}

	public KVSPState GetStateCode() {
		return stateCode;
	}
}
