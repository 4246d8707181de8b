/*
 * Links the loading of a rewarded ad to its display: once loading succeeds, the stored activity
 * and ad are passed to RewardedAds.showAd.
 */
package com.solvelin.appsupport.payment;

import com.solvelin.appsupport.activity.BaseActivity;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

final class RewardedAdLoadListener extends RewardedAdLoadCallback {
	
	/**
	 * Held so showAd still has an activity to present from when the load callback arrives later.
	 */
	final BaseActivity activity;
	final RewardedAd rewardedAd;
	
	RewardedAdLoadListener(BaseActivity activity, RewardedAd rewardedAd) {
		super();
		this.activity = activity;
		this.rewardedAd = rewardedAd;
	}
	
	@Override
	public void onRewardedAdFailedToLoad(int errorCode) {
		// A failed load is only logged with its code, and no retry is started here.
		D.i("errorCode=" + errorCode);
	}
	
	@Override
	public void onRewardedAdLoaded() {
		D.i();
		RewardedAds.showAd(activity, rewardedAd);
	}
}
