/* Stand-in for the Google Mobile Ads SDK (an ad service, not served here): only what AgsAdMobHelper uses. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A plain view of the ad size that shows a solid grey bar once an ad is loaded. */
public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; }

    public void setAdUnitId(String id) { }

    public void loadAd(AdRequest request) { setBackgroundColor(Color.rgb(96, 102, 112)); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * d), (int) (adSize.height * d));
    }

    public void pause() { }

    public void resume() { }

    public void destroy() { }
}
