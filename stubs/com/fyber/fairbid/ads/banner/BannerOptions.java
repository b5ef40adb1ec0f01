// Stand-in for the FairBid SDK (com.fyber.fairbid.ads.banner): options of a banner load/show.
package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;
import java.util.Map;

public class BannerOptions {
    public enum RefreshMode { ON, OFF }

    private ViewGroup container;
    private RefreshMode refreshMode = RefreshMode.ON;
    private BannerSize size = BannerSize.SMART;
    private Map<String, String> customParameters;

    public BannerOptions placeInContainer(ViewGroup container) { this.container = container; return this; }

    public BannerOptions setRefreshMode(RefreshMode refreshMode) { this.refreshMode = refreshMode; return this; }

    public BannerOptions withSize(BannerSize size) { this.size = size; return this; }

    public BannerOptions setCustomParameters(Map<String, String> customParameters) { this.customParameters = customParameters; return this; }

    public ViewGroup getContainer() { return container; }

    public RefreshMode getRefreshMode() { return refreshMode; }

    public BannerSize getSize() { return size; }

    public Map<String, String> getCustomParameters() { return customParameters; }
}
