/*
 * Base activity that, on each resume, reports the foreground state to comScore, restarts remote
 * configuration loading when a start is pending or no configuration exists, counts an app action
 * for interstitial ads, asks for READ_EXTERNAL_STORAGE on Android 6.0 and later, and registers a
 * receiver for outbox broadcasts; onPause undoes the comScore state and the receiver. Subclasses
 * hook onPermissionGranted and onSyncComplete. onPermissionGranted is reached from onResume when
 * the permission is held and a configuration already exists, from a granted permission result, or
 * from SyncCallback once a configuration load returns a result.
 */
package br.com.obnelia.email.presentation;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.ads.InterstitialAds;
import br.com.obnelia.email.remoteconfig.RemoteConfigLoader;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.dialogs.ErrorDialog;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.tools.comscore.ComscoreManager;

import com.comscore.analytics.comScore;

public class OutboxActivity extends AppCompatActivity {

    private static final String TAG = OutboxActivity.class.getSimpleName();
    private DialogManager dialogManager = new DialogManager(this);

    protected static final int REQUEST_CODE = 99;

    /**
     * Set to true by every startActivity and startActivityForResult override here, and cleared on
     * each resume and when StateCallback.onConfirm runs.
     */
    private boolean launchingActivity;
    /**
     * Remembers that the system prompt was shown, so the next resume with the permission still
     * denied shows the settings warning instead of prompting again; it is cleared once the
     * permission is held.
     */
    private boolean permissionRequested = false;

    private BroadcastReceiver outboxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter also admits ACTION_OUTBOX, but only the invalid-recipients action
            // produces a message here; other actions are ignored.
            if (action.equals("br.com.obnelia.mail.intent.INTENT_ACTION_OUTBOX_INVALID_RECIPIENTS")) {
                UserMessageUtils.showFriendlyMessageById(OutboxActivity.this, R.string.error_send_message_invalid_recipients,
                        UserMessageUtils.MessageType.ALERT);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        if (ComscoreManager.getInstance().isReady()) {
            comScore.onEnterForeground();
        }

        // pendingStart is cleared first, so later resumes do not restart loading while a
        // configuration exists. The loader's fields, including both callbacks, are set before
        // load() starts, and the ad impression count restarts at 0 with each fresh load.
        if (EmailApplication.getInstance().pendingStart || RemoteConfigManager.getInstance().getConfig() == null) {
            EmailApplication.getInstance().pendingStart = false;
            RemoteConfigLoader.getInstance().showProgress = true;
            RemoteConfigLoader.getInstance().init(this);
            RemoteConfigLoader.getInstance().fragmentManager = getSupportFragmentManager();
            RemoteConfigLoader.getInstance().callback = new SyncCallback();
            RemoteConfigLoader.getInstance().load(new StateCallback());
            InterstitialAds.getInstance().impressionCount = 0;
        }

        // The flag is read and cleared in one step, so a resume that follows a download skips
        // onAppAction once and the next resume counts again.
        boolean wasDownloading = EmailApplication.getInstance().downloading;
        EmailApplication.getInstance().downloading = false;
        if (!wasDownloading) {
            InterstitialAds.getInstance().onAppAction();
        }

        launchingActivity = false;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

            // Showing the system permission prompt pauses this activity, so it resumes again when
            // the prompt closes; if the permission is still denied then, this flag is already true
            // and the warning dialog with a link to the app's settings page is shown instead.
            if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                dialogManager.showErrorWithListener(getString(R.string.external_storage_permission_warning), new ErrorDialog.ErrorListener() {
                    @Override
                    public void onAcknowledged() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }
        } else {
            permissionRequested = false;
            // Without a configuration, onPermissionGranted waits for SyncCallback.onResult after
            // the load instead.
            if (RemoteConfigManager.getInstance().getConfig() != null) {
                onPermissionGranted();
            }
        }

        // Registered here and unregistered in onPause, so broadcasts reach this activity only
        // while it is in the foreground.
        IntentFilter intentFilter = new IntentFilter("br.com.obnelia.mail.intent.ACTION_OUTBOX");
        intentFilter.addAction("br.com.obnelia.mail.intent.INTENT_ACTION_OUTBOX_INVALID_RECIPIENTS");
        registerReceiver(outboxReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        if (ComscoreManager.getInstance().isReady()) {
            comScore.onExitForeground();
        }

        super.onPause();

        if (outboxReceiver != null) {
            unregisterReceiver(outboxReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the request made in onResume; only the first result is checked
            // because just one permission is asked for, and an empty result array leaves
            // onPermissionGranted uncalled.
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                }
            }
        }
    }

    protected void onPermissionGranted() {

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @TargetApi(16)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        launchingActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        launchingActivity = true;
        super.startActivity(intent);
    }

    @TargetApi(16)
    public void startActivity(Intent intent, Bundle options) {
        launchingActivity = true;
        super.startActivity(intent, options);
    }

    public void onSyncComplete() {
    }

    private final class SyncCallback implements TaskListener {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onResult(Object result) {
            // Calls the permission hook only if the permission is not denied, which is always the
            // case below Android 6.0; onSyncComplete runs either way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(OutboxActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                onPermissionGranted();
            }
            onSyncComplete();
        }

        @Override
        public void onError(BusinessErrorResource business) {

        }
    }

    private final class StateCallback implements RemoteConfigManager.RemoteConfigListener {

        @Override
        public void onConfirm() {
            launchingActivity = false;
        }

        @Override
        public void onCancel() {

        }
    }
}
