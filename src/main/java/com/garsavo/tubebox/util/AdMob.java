/*
 * Keeps one shared banner ad view for the whole process and loads ads into it when asked,
 * throttled by a load time kept in the app config. initAdView must run before startAdmob, which
 * does nothing while the view is null; destroy releases the view and clears it.
 */
package com.garsavo.tubebox.util;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.garsavo.tubebox.App;

import java.util.Date;

public class AdMob {
	private static AdView mAdView = null;
	private static AdRequest mAdRequest = null;
	
	public static void initAdView(Activity activity){
		mAdView = new AdView(activity, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
	}
	
	public static AdView getAdView(){
		return mAdView;
	}
	
	public static void destroy(){
		if(mAdView != null){
			mAdView.destroy();
			mAdView = null;
		}
	}
	
	public static void startAdmob(){
		try {
			if(mAdView != null){
				boolean is_load = false;
				
				// Times are whole seconds since the epoch. A load happens when more than 360 s
				// have passed, e.g. last 1000 and now 1361, or when the view has no ready ad.
				int now = (int)(new Date().getTime() / 1000);
				int last = App.getInstance().getConfig().getLastAdmob();
				if(now - last > 360) is_load = true;
				
				if(!mAdView.isReady()) is_load = true;
				
				if(is_load){
					if(mAdRequest == null){
						mAdRequest = new AdRequest();
						mAdRequest.addTestDevice(AdRequest.TEST_EMULATOR);
					}
					
					App.getInstance().getConfig().setLastAdmob(now);
					
					mAdView.loadAd(mAdRequest);
				}
			}
		} catch (Exception e) {}
	}
}
