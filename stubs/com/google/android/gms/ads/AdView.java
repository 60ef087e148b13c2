package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view: a plain empty view. The ad service is not rebuilt,
 * so a request never brings an ad and nothing is shown.
 */
public class AdView extends View {

    /**
     * Ignores adSize and adUnitId, which the real AdView reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With no ad to show, the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /** Load an ad for the request: there is none to load. */
    public void loadAd(AdRequest request) {
    }
}
