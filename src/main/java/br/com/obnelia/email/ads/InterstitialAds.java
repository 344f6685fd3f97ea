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
     * App actions counted since the last reset.
     */
    private int actionCount = 0;

    /**
     * Impressions since the last reset.
     */
    public int impressionCount = 0;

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
        getInstance().actionCount = 0;
        getInstance().impressionCount = 0;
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

        actionCount++;
        // a step of 0 would divide by zero, so it means only the start action
        if (actionCount == interstitial.start
                || (interstitial.step > 0 && Sequence.isStepReached(actionCount, interstitial.start, interstitial.step))) {
            impressionCount++;
            // The ad network is not part of this build, so no interstitial is shown for
            // interstitial.adUnit; only the impression is counted.
        }
    }
}
