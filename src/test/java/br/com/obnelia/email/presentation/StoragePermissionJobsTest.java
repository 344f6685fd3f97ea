/*
 * A Robolectric test of what happens when storage access is refused. The splash screen starts the
 * login screen, which asks for READ_EXTERNAL_STORAGE. The test answers "denied", and the neutral
 * button of the resulting "LibError" dialog must open this app's page in the system settings.
 * Activities are driven through ActivityController, so the test itself does the pause and resume
 * the system prompt would cause.
 */
package br.com.obnelia.email.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.presentation.login.LoginActivity;
import br.com.obnelia.email.presentation.splash.SplashActivity;

public class StoragePermissionJobsTest extends AppTest {

    @Test
    public void refusedStorageOffersTheAppSettings() {
        // With the permission denied, the permission check fails and the login screen has to ask
        // for it.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash starts the login screen asynchronously. peek leaves the intent in place so
        // that getNextStartedActivity can take it below.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 20000);
        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class, shadowOf(app()).getNextStartedActivity()).setup();

        // The system's prompt opens over the screen, asking for the storage
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        // The answer below reuses this request's code and permission list, so the activity matches
        // it to its own request.
        ShadowActivity.PermissionsRequest request = shadowOf(login.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The user refuses
        login.pause();
        // The result arrives between pause and resume, in the same order as when the system prompt
        // closes over the screen.
        login.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        login.resume();
        // The warning is shown only after the screen resumes, so the test polls for it for up to 5
        // s.
        idleUntil(() -> login.get().getSupportFragmentManager().findFragmentByTag("LibError") != null, 5000);

        DialogFragment warning = (DialogFragment) login.get().getSupportFragmentManager().findFragmentByTag("LibError");
        AlertDialog dialog = (AlertDialog) warning.getDialog();
        assertEquals(login.get().getString(R.string.external_storage_permission_warning), shadowOf(dialog).getMessage().toString());
        // The neutral button is the one that leads to the app's settings. Its activity is started
        // asynchronously, so the test polls again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);

        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by the app's package, so settings open on this app's
        // details page.
        assertEquals("package:br.com.obnelia.bolmail", settings.getDataString());
    }
}
