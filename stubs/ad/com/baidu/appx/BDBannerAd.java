/*
 * Stand-in for the Baidu ad SDK's banner view, which is not rebuilt here. It is an empty view that
 * serves no ad: it reports to its listener that no ad data loaded.
 */
package com.baidu.appx;

import android.app.Activity;
import android.view.View;

public class BDBannerAd extends View {

	public BDBannerAd(Activity activity, String apiKey, String adPlaceId) {
		super(activity);
	}

	public void setAdSize(int size) {
	}

	public void setAdListener(BannerAdListener listener) {
		listener.onAdvertisementDataDidLoadFailure();
	}

	public interface BannerAdListener {
		void onAdvertisementViewWillStartNewIntent();

		void onAdvertisementViewDidShow();

		void onAdvertisementViewDidClick();

		void onAdvertisementDataDidLoadSuccess();

		void onAdvertisementDataDidLoadFailure();
	}
}
