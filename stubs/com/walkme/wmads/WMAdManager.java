// Stands in for the WalkMe ads SDK's WMAdManager: shows no ads and loads nothing; a reward video,
// when asked for, is ready and runs its delegate's callbacks through to the reward (on the main thread).
package com.walkme.wmads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.walkme.wmads.interfaces.IWMRewardVideoDelegate;
import com.walkme.wmads.networks.WMSuperAd;

public class WMAdManager {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public void init(Activity activity) {
            Log.d("WMAdManager", "init");
        }

        public void setPremium(boolean premium) {
            Log.d("WMAdManager", "premium " + premium);
        }

        public void loadFullScreenAds(Activity activity, WMSuperAd.WMAdsLocation location) {
        }

        public void showFullScreenAd(Activity activity, WMSuperAd.WMAdsLocation location) {
        }

        public boolean checkRewardVideoForZone(WMSuperAd.WMAdsLocation location, boolean load) {
            return true;
        }

        public void showRewardVideoWithDelegate(final IWMRewardVideoDelegate delegate, WMSuperAd.WMAdsLocation location) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    delegate.onWillDisplayRewardVideo();
                    delegate.onWillStartRewardVideo();
                    delegate.rewardVideoGiveReward(true);
                    delegate.videoDidHide();
                }
            });
        }
    }
}
