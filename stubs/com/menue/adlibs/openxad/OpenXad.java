// Stand-in for the OpenXAd ad library, which no registry serves: an ad service is not rebuilt here.
// It takes the calls that CoinTossActivity makes and fetches no ads.
package com.menue.adlibs.openxad;

import android.app.Activity;
import android.content.Context;

public class OpenXad {

	public OpenXad(Context context) {}

	public void Start(String appId, Activity activity, int gravity) {}
}
