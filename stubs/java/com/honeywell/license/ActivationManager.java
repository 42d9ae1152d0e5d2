package com.honeywell.license;

import android.content.Context;

/**
 * Stand-in for the outside decoder SDK's licence manager, which no registry serves. It holds no
 * licence, so it always refuses: nothing is activated and no entitlement is accepted.
 */
public class ActivationManager {
    public static boolean isActivated(Context context) {
        return false;
    }

    public static ActivationResult activateEntitlement(Context context, String entitlementId) {
        return ActivationResult.FAILED_NOT_ACTIVATED;
    }
}
