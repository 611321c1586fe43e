// Stand-in for Google's ads SDK: the error type of AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

public class LoadAdError {
}
