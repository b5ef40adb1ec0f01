// Stand-in for the FairBid SDK (com.fyber.fairbid.ads): options of a show, its custom parameters.
package com.fyber.fairbid.ads;

import java.util.Map;

public class ShowOptions {
    private Map<String, String> customParameters;

    public Map<String, String> getCustomParameters() { return customParameters; }

    public void setCustomParameters(Map<String, String> customParameters) { this.customParameters = customParameters; }
}
