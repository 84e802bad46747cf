// A stand-in for the Amazon Publisher Services (DTB) SDK's DTBAdRequest (the SDK is not available
// here): a bid request for banner sizes with custom targeting. There is no bidder to ask, so every
// request fails with NO_FILL and the ad request goes on without a bid.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new LinkedHashMap<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        Collections.addAll(this.sizes, sizes);
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid: the bidding service is not available."));
    }
}
