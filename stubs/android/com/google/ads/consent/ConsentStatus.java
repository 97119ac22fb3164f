// Stand-in for the ads consent SDK, which no registry serves: only what the app calls.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
