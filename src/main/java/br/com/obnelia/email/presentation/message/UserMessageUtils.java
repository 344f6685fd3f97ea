/*
 * Static helpers for user messages. ALERT shows a Crouton banner on the activity, INFO shows a
 * toast with a custom layout, and with no activity a plain long toast is shown on the application
 * context. An alert given a non-blank URL becomes tappable and opens that URL in the external
 * browser. Each new custom toast cancels the last one, and each new alert cancels all queued
 * Croutons.
 */
package br.com.obnelia.email.presentation.message;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalBrowserLauncher;
import br.com.obnelia.email.presentation.browser.externalbrowser.ExternalContentItem;
import br.com.obnelia.tools.log.model.business.UOLLog;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public final class UserMessageUtils
{
    private static final String logTag = "UserMessageUtils";
    /**
     * Last custom toast shown, kept so the next one can cancel it; it is static and built on the
     * application context, so it spans activities.
     */
    private static Toast currentToast = null;

    /**
     * Resolves the string through the application context and delegates; any exception, such as
     * Resources.NotFoundException for an unknown id, is swallowed so a message never crashes the
     * caller.
     */
    public static void showFriendlyMessageById(final Activity activity,
                                               final int messageId,
                                               final MessageType messageType)
    {
        if (activity != null)
        {
            try
            {
                showFriendlyMessage(activity, activity.getApplicationContext().getString(messageId), messageType);
            }
            catch (final Exception ignored)
            {
            }
        }
    }

    public static void showFriendlyMessage(final Activity activity,
                                           final String message,
                                           final MessageType messageType)
    {
        // Without an activity the type is ignored, and a plain long toast appears if the
        // application context is available.
        if (activity == null)
        {
            final Context applicationContext = EmailApplication.getInstance().getApplicationContext();
            if (applicationContext != null)
            {
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
            }
            return;
        }

        final String logtag = "showFriendlyMessage: " + message + " | " + messageType;

        switch (messageType)
        {
            case ALERT:
                showAlertMessage(activity, message, null);
                break;
            case INFO:
                showInfoToast(activity.getApplicationContext(), message);
                break;
        }
    }

    /**
     * Cancels the previous toast so messages replace each other instead of queuing; the inflated
     * view carries the text shown on screen.
     */
    private static void showInfoToast(Context context, String message)
    {
        if (context != null)
        {
            if (currentToast != null)
            {
                currentToast.cancel();
            }

            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.view_message_toast, null);

            final TextView textView = (TextView) layout.findViewById(R.id.toast_message);
            textView.setText(message);

            currentToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            currentToast.setView(layout);
            currentToast.show();
        }
    }

    /**
     * Returns after a debug log if there is no activity; otherwise it cancels all queued Croutons
     * so only the newest alert shows, for 5000 ms on the notification background color.
     */
    public static void showAlertMessage(final Activity activity, final String message, final String url)
    {
        if (activity == null)
        {
            UOLLog.debug(logTag, "activity is null");
            return;
        }

        if (true)
        {
            Crouton.cancelAllCroutons();

            final Configuration config = new Configuration.Builder()
                    .setDuration(5000)
                    .build();

            int color = activity.getApplicationContext().getResources().getColor(R.color.notification_background);

            final Style style = new Style.Builder(Style.ALERT)
                    .setBackgroundColorValue(color)
                    .setConfiguration(config).build();

            UOLLog.warn(logTag, "Showing alert message: " + message);

            final Crouton croutonToast = Crouton.makeText(activity, message, style);

            // Only a non-blank URL makes the banner clickable; a tap plays the click animation and
            // launches the external browser with a new item holding that URL.
            if (url != null && !url.trim().isEmpty())
            {
                croutonToast.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.item_click);
                        view.startAnimation(anim);
                        final String logMessage = "Opening the url: " + url;
                        final ExternalContentItem externalContentItem = new ExternalContentItem();
                        externalContentItem.url = url;
                        ExternalBrowserLauncher.launch(activity, externalContentItem, null);
                    }
                });
            }

            croutonToast.show();
        }
    }

    public static enum MessageType
    {
        ALERT,
        INFO,
        ALERT_WITH_REDIRECT_URL
    }
}
