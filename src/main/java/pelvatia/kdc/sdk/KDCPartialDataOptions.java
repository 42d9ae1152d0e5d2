/*
 * Immutable holder for a partial-data span and its action. Nothing is range-checked, so a negative
 * start or length is kept as given and returned by the getters.
 */
package pelvatia.kdc.sdk;

/**
 * Partial data settings: which part of the data (start position and length) is erased or
 * selected.
 */
public class KDCPartialDataOptions {

	private final int startingPosition;
	private final int length;
	private final KDCConstants.PartialDataAction dataAction;

	public KDCPartialDataOptions(int startingPosition, int length, KDCConstants.PartialDataAction dataAction) {
		this.startingPosition = startingPosition;
		this.length = length;
		this.dataAction = dataAction;
	}

	public int GetStartingPosition() {
		return startingPosition;
	}

	public int GetLength() {
		return length;
	}

	public KDCConstants.PartialDataAction GetDataAction() {
		return dataAction;
	}
}
