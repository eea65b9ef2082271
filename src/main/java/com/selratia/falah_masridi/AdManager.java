package com.selratia.falah_masridi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fills a screen's content-ad area from the ad network ({@link AdNetwork}). When the network has no
 * ad the area is left empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Puts the network's content ad, if any, into layout (the screen's R.id.contentAdLayout). */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        View ad = AdNetwork.requestContentAd(activity);
        layout.removeAllViews();
        if (ad != null) {
            layout.addView(ad);
        }
        layout.setVisibility(ad != null ? View.VISIBLE : View.GONE);
    }

    /** Called when a screen comes back to the front, so its next load gets a fresh ad. */
    public static void reset() {
        AdNetwork.reset();
    }
}
