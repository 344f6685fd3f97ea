package br.com.obnelia.email.ads;

import br.com.obnelia.email.account.Sequence;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

import org.apache.commons.lang3.StringUtils;

/**
 * Counts the app's actions for interstitial ads, following the remote "interstitial" config: the
 * action that reaches start, then every step actions after it, is an impression.
 */
public final class InterstitialAds {

    private static InterstitialAds instance = null;

    /**
     * App actions counted since the last reset; a configuration reload resets it too.
     */
    public int impressionCount = 0;

    /**
     * Impressions reached since the last reset.
     */
    public int impressionsReached = 0;

    public static InterstitialAds getInstance() {
        if (instance == null) {
            instance = new InterstitialAds();
        }
        return instance;
    }

    private InterstitialAds() {
    }

    /**
     * Restarts both counts.
     */
    public static void reset() {
        getInstance().impressionCount = 0;
        getInstance().impressionsReached = 0;
    }

    /**
     * Counts one app action. With no interstitial config, ad unit, start or step nothing is
     * counted.
     */
    public void onAppAction() {
        RemoteConfiguration config = RemoteConfigManager.getConfig();
        RemoteConfiguration.InterstitialConfig interstitial =
                (config != null && config.getAds() != null) ? config.getAds().interstitial : null;
        if (interstitial == null || StringUtils.isBlank(interstitial.adUnit)
                || interstitial.start == null || interstitial.step == null) {
            return;
        }

        impressionCount++;
        // a step of 0 would divide by zero, so it means only the start action
        if (impressionCount == interstitial.start
                || (interstitial.step > 0 && Sequence.isStepReached(impressionCount, interstitial.start, interstitial.step))) {
            impressionsReached++;
            // The ad network is not part of this build, so no interstitial is shown for
            // interstitial.adUnit; only the impression is counted.
        }
    }
}
