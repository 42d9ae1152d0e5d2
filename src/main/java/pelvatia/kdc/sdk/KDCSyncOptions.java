/*
 * Plain mutable fields, read and written directly with no accessors or locking. Every attachment
 * starts off and both delimiters start at NONE.
 */
package pelvatia.kdc.sdk;

/**
 * Which fields the agents add around the data when they build a record, and the delimiters
 * between them. Set through KDCReader's EnableAttach... and Set...Delimiter methods.
 */
class KDCSyncOptions {
	boolean attachSerialNumber = false;
	boolean attachType = false;
	boolean attachTimestamp = false;
	boolean attachLocation = false;
	boolean attachAppQuantity = false;
	KDCConstants.DataDelimiter dataDelimiter = KDCConstants.DataDelimiter.NONE;
	KDCConstants.RecordDelimiter recordDelimiter = KDCConstants.RecordDelimiter.NONE;
}
