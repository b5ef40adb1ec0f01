// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad of any format.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
