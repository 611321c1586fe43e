// Stand-in for Google's ads SDK: the listener AdManager subclasses; the stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
