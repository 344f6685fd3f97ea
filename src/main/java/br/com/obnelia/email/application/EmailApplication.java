/*
 * Application subclass that publishes itself through a static accessor and keeps public flags that
 * other code reads and writes: whether an activity is resumed, whether a mailbox screen exists,
 * whether a download runs, and whether a restart is pending after the app went to the background.
 * At creation it opens the DAO layer, moves messages caught mid-send or mid-edit back to pending,
 * starts analytics and attaches an app-state monitor. A private routine builds Fabric kits and
 * loggers from the remote configuration, and the Fabric part must run before the logger part.
 */
package br.com.obnelia.email.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
import br.com.obnelia.email.ads.InterstitialAds;
import br.com.obnelia.email.storage.AttachmentCache;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.SendState;
import br.com.obnelia.emailstorage.persistence.dao.model.ProdOpenHelper;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;
import br.com.obnelia.tools.comscore.ComscoreManager;
import br.com.obnelia.tools.fabric.FabricManager;
import br.com.obnelia.tools.fabric.model.FabricKit;
import br.com.obnelia.tools.fabric.model.bean.config.FabricComponentConfigBean;
import br.com.obnelia.tools.log.model.bean.LoggerConfigBean;
import br.com.obnelia.tools.log.model.business.LocalLogger;
import br.com.obnelia.tools.log.model.business.LoggerRegistry;
import br.com.obnelia.tools.log.model.business.RemoteLogger;
import br.com.obnelia.tools.log.model.business.UOLLog;

import com.appstate.monitor.AppStateListener;
import com.appstate.monitor.AppStateMonitor;
import com.appstate.monitor.AppStateMonitors;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

/**
 * Email application.
 */
public class EmailApplication extends Application {

    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGED = "br.com.obnelia.imap.DownloadProgressChanged";

    public static final String EXTRA_ATTACHMENT_ID = "attachmentId";

    public static final String EXTRA_PERCENT = "percent";

    private static final String TAG = EmailApplication.class.getSimpleName();

    /**
     * Set in onCreate, so getInstance returns null if called before onCreate has run.
     */
    private static EmailApplication instance;

    /**
     * Read by ResumeListener: while true, moving to the background does not set pendingStart.
     */
    public boolean downloading;

    public boolean resumed;

    /**
     * Set when the app goes to the background with no reload requested and no download running;
     * cleared only by clearPendingStart.
     */
    public boolean pendingStart;

    /**
     * Set true when a MailBoxActivity is created and false when one is destroyed, so with two
     * instances alive, destroying either one clears it.
     */
    public boolean mailBoxVisible;

    /**
     * Suppresses pendingStart for one background transition only, because onAppBackground resets
     * it every time.
     */
    public boolean reloadRequested;

    public static synchronized EmailApplication getInstance() {
        return instance;
    }

    private void clearPendingStart() {
        pendingStart = false;
    }

    private boolean isPendingStart() {
        return pendingStart;
    }

    private boolean isMailBoxVisible() {
        return mailBoxVisible;
    }

    private boolean isResumed() {
        return resumed;
    }

    /**
     * Loads the remote configuration and sets up Fabric kits, loggers, analytics and ads.
     */
    private void initServices(Context context) {
        RemoteConfigManager.getInstance();
        // Reloading before any getConfig call makes the Fabric, log and tracking sections below
        // come from the freshly loaded configuration.
        RemoteConfigManager.reloadLocalConfiguration(context);
        RemoteConfigManager.getConfig().getServices();
        FabricManager.getInstance().config = RemoteConfigManager.getConfig().getFabric();
        FabricManager fabricManager = FabricManager.getInstance();
        // With Fabric config null or disabled, no kit starts and componentStates keeps whatever it
        // held before.
        if (fabricManager.config != null && fabricManager.config.isEnabled()) {
            for (FabricComponentConfigBean bean : fabricManager.config.getComponentsList()) {
                // Kit names match case-insensitively against FabricKit keys; a bean matching
                // neither key is ignored.
                if (bean.getName().equalsIgnoreCase(FabricKit.CRASHLYTICS.key)) {
                    if (bean.isEnabled()) {
                        Fabric.with(context, new Crashlytics());
                    }
                    // The state is recorded even when false, so later lookups see the kit as
                    // explicitly disabled.
                    fabricManager.componentStates.put(FabricKit.CRASHLYTICS, bean.isEnabled());
                    // Skips the Answers check for a bean already handled as Crashlytics.
                    continue;
                }
                if (bean.getName().equalsIgnoreCase(FabricKit.ANSWERS.key)) {
                    if (bean.isEnabled()) {
                        Fabric.with(context, new Answers());
                    }
                    fabricManager.componentStates.put(FabricKit.ANSWERS, bean.isEnabled());
                }
            }
        }
        LoggerRegistry.getInstance().config = RemoteConfigManager.getConfig().getLog();
        LoggerRegistry loggerRegistry = LoggerRegistry.getInstance();
        // Clearing first lets a repeated call rebuild the loggers instead of adding duplicates.
        loggerRegistry.loggersByDestination.clear();
        if (loggerRegistry.config != null && loggerRegistry.config.isEnabled()
                && loggerRegistry.config.getLoggersList() != null) {
            for (LoggerConfigBean bean : loggerRegistry.config.getLoggersList()) {
                if (bean.isEnabled()) {
                    // Unlike the Fabric matching above, this switch is case-sensitive. Example: an
                    // enabled bean named "crashlytics" registers a RemoteLogger only if the
                    // Crashlytics state recorded above is enabled, so the Fabric loop must run
                    // first.
                    switch (bean.getName()) {
                        case "crashlytics":
                            if (FabricManager.getInstance().isComponentEnabled(FabricKit.CRASHLYTICS)) {
                                loggerRegistry.registerLogger(new RemoteLogger(bean.getLogLevel()));
                            }
                            break;
                        case "android":
                            loggerRegistry.registerLogger(new LocalLogger(bean.getLogLevel()));
                            break;
                        default:
                            // Unknown logger names only produce a debug message and register
                            // nothing.
                            UOLLog.debug(LoggerRegistry.TAG, "Logger n\u00e3o implementado: " + bean.getName());
                            break;
                    }
                }
            }
        }
        // Marked initialized even when logging is disabled or the list is empty.
        loggerRegistry.initialized = true;
        Analytics.init(context);
        // A null tracking section would throw NullPointerException on the next line when comscore
        // is read.
        RemoteConfiguration.TrackingConfig tracking = RemoteConfigManager.getConfig().getTracking();
        ComscoreManager.getInstance().start(ExtraKeys.ENCODED_CHARS, tracking.comscore, getApplicationContext());
        InterstitialAds.getInstance();
        InterstitialAds.reset();
    }

    private boolean isDownloading() {
        return downloading;
    }

    private void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    private void markReloadRequested() {
        reloadRequested = true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned right after super.onCreate so code reached from the steps below can already use
        // getInstance.
        instance = this;

        // Registered before any activity exists, so resumed and mailBoxVisible follow every
        // activity from the first one.
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // The DAO layer must be ready before the MessageManager calls below; the listener reacts
        // to schema upgrades.
        DaoManager.init(this, new UpgradeListener());

        // messages left sending or editing are set back to pending to send
        MessageManager.changeSentState(SendState.SENDING, SendState.PENDING_TO_SEND);
        MessageManager.changeSentState(SendState.EDITING, SendState.PENDING_TO_SEND);

        Analytics.init(this);

        startUpdateWatcher();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files are
        // loadable by the time onCreate runs.
        MultiDex.install(this);
    }

    private void startUpdateWatcher() {
        AppStateMonitor manager = AppStateMonitors.create(this);
        manager.addListener(new ResumeListener());
        manager.start();
    }

    private final class ResumeListener implements AppStateListener {

        @Override
        public void onAppForeground() {
            // nothing to do
        }

        @Override
        public void onAppBackground() {
            // Example: a background event while downloading is true leaves pendingStart unchanged;
            // one after markReloadRequested also leaves it unchanged but clears reloadRequested.
            if (!reloadRequested
                    && !downloading) {
                pendingStart = true;
            }
            reloadRequested = false;
        }

    }

    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity instanceof MailBoxActivity) {
                mailBoxVisible = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Holds only the latest resume or pause across all activities, so between one activity
            // pausing and the next resuming it reads false.
            resumed = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof MailBoxActivity) {
                mailBoxVisible = false;
            }
        }

    }

    private final class UpgradeListener implements ProdOpenHelper.ApplicationUpdate {

        @Override
        public void onUpgrade(int currentVersion, int newVersion) {
            // Clears the cache only when newVersion is exactly 3; currentVersion is not checked.
            if (newVersion == 3) {
                AttachmentCache.clearCache(getApplicationContext());
            }
        }

    }

}
