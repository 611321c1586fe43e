// Stand-in for Google's ads SDK: the status type of OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
