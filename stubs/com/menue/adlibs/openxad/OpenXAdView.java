// Stand-in for the OpenXAd banner view: a plain grey view where the ad would show. No network, no ads.
package com.menue.adlibs.openxad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class OpenXAdView extends View {

	public OpenXAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}
}
