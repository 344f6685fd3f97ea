/*
 * Shows the splash screen and decides when to leave it for the mailbox or the login screen.
 * onCreate prepares the window, schedules the outbox when online and clears notifications. Each
 * onResume ensures the sync alarm, prunes old messages and arms a one-shot timer; the first resume
 * also starts the remote configuration load with this activity as callback. The timer task and
 * every load callback except onConfirm go through the same splashReady and syncPending checks.
 * Once syncPending is cleared, initAndNavigate configures Fabric, loggers, analytics and ads, then
 * opens the next screen under navigationLock, at most once per activity instance.
 */
package br.com.obnelia.email.presentation.splash;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.account.SignatureUpdater;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.application.ExtraKeys;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.ads.InterstitialAds;
import br.com.obnelia.email.remoteconfig.RemoteConfigLoader;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.background.OutboxAlarmScheduler;
import br.com.obnelia.email.mechanism.background.SyncAlarmScheduler;
import br.com.obnelia.email.mechanism.background.SynchronizationService;
import br.com.obnelia.email.mechanism.network.NetworkUtils;
import br.com.obnelia.email.mechanism.storage.StorageUtils;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.dialogs.ErrorDialog;
import br.com.obnelia.email.presentation.login.LoginActivity;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;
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

import com.adobe.mobile.Config;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity
        extends FragmentActivity
        implements TaskListener
{

    private static final String logTag = SplashActivity.class.getSimpleName();

    /**
     * A new Timer and task are created on every onResume, and onPause cancels only the task.
     */
    private Timer splashTimer = null;

    private SplashTimerTask splashTimerTask = null;

    /**
     * Set to true at the end of onResume and by the first readiness check. Navigation is attempted
     * only when it is already true at the time of a check.
     */
    private boolean splashReady = false;

    /**
     * Ensures the remote configuration load is started only on the first resume of this instance,
     * not after every return from the background.
     */
    private boolean firstResume = true;

    /**
     * Cleared only by syncListener.onCancel. Until then no path calls initAndNavigate.
     */
    private boolean syncPending = true;

    /**
     * Read and written only inside navigationLock, so the timer thread and the callbacks cannot
     * both open the next screen.
     */
    private boolean navigated = false;

    private Object navigationLock = new Object();

    /**
     * Lets a timer tick or callback that arrives while the activity is paused skip navigation, so
     * it is not started from the background.
     */
    private boolean paused = false;

    /**
     * Used by the external storage error dialog, so acknowledging the error closes the splash
     * screen.
     */
    private ErrorDialog.ErrorListener exitListener = new ErrorDialog.ErrorListener()
    {

        @Override
        public void onAcknowledged()
        {
            SplashActivity.this.finish();
        }

    };

    private RemoteConfigManager.RemoteConfigListener syncListener = new RemoteConfigManager.RemoteConfigListener()
    {

        @Override
        public void onConfirm()
        {
            // Confirming ends the splash without navigating.
            SplashActivity.this.finish();
        }

        @Override
        public void onCancel()
        {
            // Cancelling is the only way syncPending becomes false. The readiness check then runs
            // immediately instead of waiting for the next timer or callback.
            SplashActivity.this.syncPending = false;
            SplashActivity.this.proceedIfReady();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only non-tablet devices are locked to portrait.
        if (!this.getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.setContentView(R.layout.activity_splash);

        Config.setContext(getApplicationContext());

        this.checkOutbox();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Intent intentService = new Intent(this.getApplicationContext(), SynchronizationService.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the sync alarm is
        // scheduled only when it is not already registered with request code 0.
        boolean alarmUp = (PendingIntent.getService(this.getApplicationContext(), 0, intentService, PendingIntent.FLAG_NO_CREATE) != null);
        if (!alarmUp)
            SyncAlarmScheduler.scheduleSync();

        try
        {
            int totalMessages = this.getResources().getInteger(R.integer.max_message_on_folder);
            new MessageManager().removeOldMessages(totalMessages);
        }
        catch (BusinessException e)
        {
            // cleanup errors are ignored
        }

        // The delay is read from resources in milliseconds. Timer.schedule(task, delay) fires the
        // task once after that delay.
        int splashTime = this.getResources().getInteger(R.integer.config_splash_timer);

        this.splashTimer = new Timer();
        this.splashTimerTask = this.new SplashTimerTask();
        this.splashTimer.schedule(this.splashTimerTask, splashTime);

        this.paused = false;
        if (this.firstResume)
        {
            this.firstResume = false;

            RemoteConfigLoader.getInstance().showProgress = true;
            RemoteConfigLoader.getInstance().init(this);
            RemoteConfigLoader.getInstance().fragmentManager = this.getSupportFragmentManager();
            RemoteConfigLoader.getInstance().callback = this;
            RemoteConfigLoader.getInstance().load(this.syncListener);
        }

        this.splashReady = true;

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Only the pending task is cancelled; purge drops it from the timer's queue. onResume
        // builds fresh ones.
        this.splashTimerTask.cancel();
        this.splashTimer.purge();

        this.paused = true;
    }

    private void initAndNavigate()
    {
        if (this.paused)
        {
            return;
        }

        synchronized (this.navigationLock)
        {

            if (this.navigated)
            {
                return;
            }

            EmailApplication application = EmailApplication.getInstance();

            // Atualiza as configurações locais
            RemoteConfigManager.getInstance().reloadLocalConfiguration(this);
            // Fabric is set up before the logger block, because the crashlytics logger is
            // registered only if the Crashlytics component was enabled here.
            RemoteConfigManager.getConfig().getServices();

            // Inicializando informações para o Fabric
            FabricManager fabricManager = FabricManager.getInstance();
            fabricManager.config = RemoteConfigManager.getConfig().getFabric();
            if (fabricManager.config != null && fabricManager.config.isEnabled())
            {
                for (FabricComponentConfigBean bean : fabricManager.config.getComponentsList())
                {
                    // Names are compared case-insensitively to each kit's key. Each matched
                    // component's state is recorded whether enabled or not, so isComponentEnabled
                    // can answer for it.
                    if (bean.getName().equalsIgnoreCase(FabricKit.CRASHLYTICS.key))
                    {
                        if (bean.isEnabled()) Fabric.with(this, new Crashlytics());
                        fabricManager.componentStates.put(FabricKit.CRASHLYTICS, bean.isEnabled());
                    }
                    else if (bean.getName().equalsIgnoreCase(FabricKit.ANSWERS.key))
                    {
                        if (bean.isEnabled()) Fabric.with(this, new Answers());
                        fabricManager.componentStates.put(FabricKit.ANSWERS, bean.isEnabled());
                    }
                }
            }

            // Inicializando informações remotas para o Logger
            LoggerRegistry loggerRegistry = LoggerRegistry.getInstance();
            loggerRegistry.config = RemoteConfigManager.getConfig().getLog();
            // Clearing first means a retried call, after a BusinessException below, rebuilds the
            // loggers instead of adding duplicates.
            loggerRegistry.loggersByDestination.clear();
            if (loggerRegistry.config != null && loggerRegistry.config.isEnabled() && loggerRegistry.config.getLoggersList() != null)
            {
                for (LoggerConfigBean bean : loggerRegistry.config.getLoggersList())
                {
                    if (bean.isEnabled())
                    {
                        switch (bean.getName())
                        {
                            case "crashlytics":
                                if (FabricManager.getInstance().isComponentEnabled(FabricKit.CRASHLYTICS))
                                    loggerRegistry.registerLogger(new RemoteLogger(bean.getLogLevel()));
                                break;
                            case "android":
                                loggerRegistry.registerLogger(new LocalLogger(bean.getLogLevel()));
                                break;
                            default:
                                UOLLog.warn(LoggerRegistry.TAG, "Logger n\u00e3o implementado: " + bean.getName());
                                break;
                        }
                    }
                }
            }
            // Marked initialized even when the log config is absent or disabled, leaving the
            // registry with no loggers.
            loggerRegistry.initialized = true;

            Analytics.init(this);

            RemoteConfiguration.TrackingConfig tracking = RemoteConfigManager.getConfig().getTracking();
            ComscoreManager.getInstance().start(ExtraKeys.ENCODED_CHARS, tracking.comscore, application.getApplicationContext());
            InterstitialAds.getInstance().reset();

            try
            {

                UserBusiness userBusiness = new UserBusiness();
                if (userBusiness.hasAuthenticatedUser())
                {
                    this.openMailBox();
                }
                else
                {
                    this.openLogin();
                }

                // Navigation happens only once
                this.navigated = true;

            }
            catch (BusinessException e)
            {
                // navigation is retried on the next call
            }

        }
    }

    private void openMailBox()
    {
        // When the mailbox is already visible, only the splash is finished, so no second mailbox
        // activity is stacked.
        if (!EmailApplication.getInstance().mailBoxVisible) this.startActivity(new Intent(this, MailBoxActivity.class));
        this.finish();
    }

    private void openLogin()
    {
        this.startActivity(new Intent(this, LoginActivity.class));
        this.finish();
    }

    @Override
    public void onSuccess()
    {
        this.proceedIfReady();
    }

    @Override
    public void onError(BusinessErrorResource businessErrorResource)
    {
        this.proceedIfReady();
    }

    @Override
    public void onResult(Object arg0)
    {
        try
        {
            SignatureUpdater.updateSignatures();
        }
        catch (BusinessException e)
        {
            // signature update errors are ignored
        }
        this.proceedIfReady();
    }

    private void proceedIfReady()
    {
        // The first check only marks readiness. A later check navigates, provided syncPending has
        // been cleared. For example, after onResume sets splashReady, an onCancel leads straight
        // to initAndNavigate.
        if (this.splashReady)
        {
            if (!this.syncPending) this.initAndNavigate();
        }
        else
        {
            this.splashReady = true;
        }
    }

    private void checkOutbox()
    {
        try
        {
            // Any exception, including from the connectivity check, is swallowed so startup is
            // never blocked by the outbox.
            if (NetworkUtils.isConnected(this)) OutboxAlarmScheduler.scheduleOutbox();
        }
        catch (Exception e)
        {
            // outbox scheduling errors are ignored
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread.
     */
    private final class SplashTimerTask
            extends TimerTask
    {

        @Override
        public void run()
        {
            // Without mounted external storage the splash cannot continue; the dialog's listener
            // finishes the activity.
            if (StorageUtils.isExternalStorageMounted())
            {
                if (SplashActivity.this.splashReady)
                {
                    if (!SplashActivity.this.syncPending) SplashActivity.this.initAndNavigate();
                }
                else
                {
                    SplashActivity.this.splashReady = true;
                }

            }
            else
            {
                DialogManager dialogManager = new DialogManager(SplashActivity.this);
                dialogManager.showErrorWithListener(SplashActivity.this.getString(R.string.error_external_storage), SplashActivity.this.exitListener);
            }
        }

    }

}
