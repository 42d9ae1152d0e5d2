package pelvatia.kdc.sdk;

parcelable KDCDevice;
