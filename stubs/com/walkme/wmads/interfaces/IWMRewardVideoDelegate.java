// Stands in for the WalkMe ads SDK's reward video delegate.
package com.walkme.wmads.interfaces;

import android.app.Activity;

public interface IWMRewardVideoDelegate {
    void onVideoError();

    void rewardVideoGiveReward(boolean giveReward);

    void videoDidHide();

    void onWillDisplayRewardVideo();

    void onWillStartRewardVideo();

    Activity getActivityContext();
}
