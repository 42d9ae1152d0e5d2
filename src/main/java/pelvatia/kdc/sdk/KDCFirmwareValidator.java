/*
 * Rejects only a null or empty image; getFirmware returns the very array passed in, unchanged and
 * not copied, so callers validate before fetching.
 */
package pelvatia.kdc.sdk;

/**
 * Checks a firmware image before a download. Images reach it in the form each download type
 * takes (a binary image, or Intel Hex text for the interface, power delivery and UHF firmware), so
 * it requires no container format: any non-empty image passes, and the image is used as given.
 */
class KDCFirmwareValidator {

    boolean validate(byte[] firmwareData) {
        return firmwareData != null && firmwareData.length > 0;
    }

    byte[] getFirmware(byte[] firmwareData) {
        return firmwareData;
    }
}
