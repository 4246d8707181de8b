/*
 * Declares methods to set a listener, load with a Context, check load state, and show within an
 * Activity.
 */
package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

public interface InterstitialAd {

	public void setAdListener(AdListener listener);

	public void loadAd(Context context);

	public boolean isLoaded();

	public void show(Activity activity);

	public String getAdUnitId();

	public String getDebugAdInfo();
}
