/*
 * Handles the Google Mobile Ads display events for a rewarded ad by passing a fixed event name to
 * D.i for each one.
 */
package com.solvelin.appsupport.payment;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.zalvotec.debug.D;

final class RewardedAdCallbackListener extends RewardedAdCallback {
	
	@Override
	public void onRewardedAdClosed() {
		D.i("onRewardedAdClosed");
	}
	
	@Override
	public void onRewardedAdFailedToShow(int errorCode) {
		D.i("onRewardedAdFailedToShow");
	}
	
	@Override
	public void onRewardedAdOpened() {
		D.i("onRewardedAdOpened");
	}
	
	@Override
	public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
		// The reward's type and amount in rewardItem are not read here, so this only records that
		// the event happened.
		D.i("onUserEarnedReward");
	}
}
