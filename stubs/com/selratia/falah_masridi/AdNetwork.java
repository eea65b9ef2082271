// Stand-in for the ad network behind AdManager: it serves no ads (see the class comment).
package com.selratia.falah_masridi;

import android.content.Context;
import android.view.View;

/**
 * STAND-IN for the ad network behind {@link AdManager}. No ad network is part of this build: this
 * class serves no ads and makes no network calls, so the screens' content-ad area stays empty.
 */
public final class AdNetwork {

    private AdNetwork() {
    }

    /** @return the view of a content ad to show, or null when there is none (always, here) */
    public static View requestContentAd(Context context) {
        return null;
    }

    /** Forgets the ads served so far, so the next request asks afresh (the stand-in keeps none). */
    public static void reset() {
    }
}
