package quasavo.com.babymonitor.util;

import java.io.Serializable;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public class AdController implements Serializable {
    public void showInterstitialAd() {
        Logger.d("no ad in this build");
    }
}
