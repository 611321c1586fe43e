/*
 * Static AdMob helpers. They start the SDK, build a banner and load it into a container in the
 * activity, and keep banners under string keys so other screens can look them up or show and hide
 * them.
 */
package com.fenletec.qrbarscanner.lib;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.fenletec.qrbarscanner.R;

import java.util.HashMap;

/**
 * Static banner helper. adViewMap is created on first put and maps caller-chosen keys to banners.
 */
public class AdManager {

    private static final boolean HIDE_ADS_WHEN_DEBUGGING = true;

    /**
     * Stays null until the first putAdView, so both readers check for null first.
     */
    private static HashMap<String, AdView> adViewMap;

    /**
     * 기본 광고 초기화 -------------------------------------------------------------
     */
    public static void initializeAdmob(Context context) {
        // The completion callback is empty, so callers do not wait for initialisation to finish.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }



    /**
     * 배너 추가하기 -------------------------------------------------------------
     *
     * @param activity
     * @param rootContainerId : 배너를 넣을 ViewGroup
     * @return 추가된 배너
     */
    public static AdView makeAdmobBanner(Activity activity, int rootContainerId, ViewGroup.LayoutParams layoutParams) {
        AdView adView = new AdView(activity);
        adView.setLayoutParams(layoutParams);
        adView.setAdSize(AdSize.BANNER);
        // The ad unit id and the view id come from app resources. The load starts before the view
        // is attached.
        adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        adView.setId(R.id.adview_banner);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The container must be in the activity's current layout. If findViewById returns null,
        // addView throws.
        ViewGroup container = activity.findViewById(rootContainerId);
        container.addView(adView);

        return adView;
    }



    // 광고 보관 창고 -------------------------------------------------------------
    public static void putAdView(String key, AdView adView) {
        // Null banners are not stored, so a key maps to null only when it is absent.
        if (adView == null) {
            return;
        }
        if (adViewMap == null) {
            adViewMap = new HashMap<>();
        }
        // Putting the same key again replaces the earlier banner.
        adViewMap.put(key, adView);
    }

    public static AdView getAdView(String key) {
        if (adViewMap == null) {
            return null;
        }
        return adViewMap.get(key);
    }

    public static void setVisibility(String key, int visibility) {
        if (adViewMap == null) {
            return;
        }
        // An unknown key is ignored.
        if (adViewMap.containsKey(key)) {
            AdView adView = adViewMap.get(key);
            adView.setVisibility(visibility);
        }
    }
}
