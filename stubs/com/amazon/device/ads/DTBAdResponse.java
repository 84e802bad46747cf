// A stand-in for the Amazon Publisher Services (DTB) SDK's DTBAdResponse (the SDK is not available
// here): a bid, as the custom key/values to add to the ad server request. The stand-in request
// never bids, so no instance is made by it.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> customParams;

    public DTBAdResponse(Map<String, List<String>> customParams) {
        this.customParams = customParams != null ? customParams : Collections.emptyMap();
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return customParams;
    }
}
