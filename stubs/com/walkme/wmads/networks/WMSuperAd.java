// Stands in for the WalkMe ads SDK's WMSuperAd (only its ad locations are used).
package com.walkme.wmads.networks;

public class WMSuperAd {
    public enum WMAdsLocation {
        VideoDefault,
        FullScreenDefault
    }
}
