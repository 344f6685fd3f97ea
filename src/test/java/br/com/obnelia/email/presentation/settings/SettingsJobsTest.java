/*
 * Robolectric tests of the settings screen, which they reach by signing in and tapping the side
 * menu's settings entry. The sync test picks a frequency from the row's dialog and checks three
 * results: the preference value, the row's label and the repeating alarm that targets
 * SynchronizationService. It then picks "Never" and checks that no such alarm is left. The terms
 * test sets a server configuration first, so the web view loads the configured address, and then
 * fakes a load error.
 */
package br.com.obnelia.email.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import br.com.obnelia.AppTest;
import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.mechanism.background.SynchronizationService;
import br.com.obnelia.email.presentation.mailbox.drawer.NavigationItem;

public class SettingsJobsTest extends AppTest {

    @Test
    public void syncFrequencyChosenInSettingsReschedulesTheSync() {
        Activity settings = openSettings();
        assertTrue(settings instanceof SettingsActivity);

        // Row 2 is the sync frequency row; the dialog it opens is the one ShadowAlertDialog
        // reports as latest.
        clickRow(settings, 2);
        // Item 3 is the choice that the next line expects to be stored as 30 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        assertEquals(30, app().getSharedPreferences("SettingsPrefsFile", Context.MODE_PRIVATE).getInt("SYNC_FREQUENCY", 0));
        // The label updates after the click, so idleUntil keeps running the looper until the list
        // shows it, for at most 2000 ms.
        idleUntil(() -> visibleTexts(settings.findViewById(R.id.settings_list)).contains("30 min"), 2000);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = syncAlarms();
        assertEquals(1, alarms.size());
        // The stored minutes become the alarm interval in milliseconds: 30 × 60 × 1000 =
        // 1,800,000.
        assertEquals(30 * 60 * 1000L, alarms.get(0).getIntervalMs());

        // "Never" turns the background sync off
        clickRow(settings, 2);
        // Item 0 is "Never", so the sync alarm is cancelled rather than replaced.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(syncAlarms().isEmpty());
    }

    @Test
    public void termsOfUseLoadsTheConfiguredAddress() {
        String url = "http://127.0.0.1:8089/termos.html";
        // This is assigned before openSettings signs in, so the configuration is already in place
        // when the app starts.
        serverConfig = "{\"app-email\":{\"terms-of-use-url\":\"" + url + "\"}}";
        Activity settings = openSettings();

        clickRow(settings, 1);
        Activity terms = follow(5000);

        assertTrue(terms instanceof TermsOfUseActivity);
        WebView web = terms.findViewById(R.id.webview_terms_of_use);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // A page that fails to load gives way to the error text
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url);
        // The error callback hides the web view and shows the error text in its place.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.terms_of_use_error).getVisibility());
    }

    /** Logs in and taps the settings entry of the mailbox's side menu. */
    private Activity openSettings() {
        Activity box = signIn();
        ExpandableListView menu = box.findViewById(R.id.navigation_drawer_list);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // Every group and child is scanned because the settings entry is found by its type, not by
        // a fixed position.
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                Object item = adapter.getChild(group, child);
                if (item instanceof NavigationItem && ((NavigationItem) item).type == NavigationItem.ItemType.CONFIG) {
                    // performItemClick on an ExpandableListView takes a flat position, which
                    // counts group headers and expanded children, so the packed group and child
                    // are converted first.
                    int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    menu.performItemClick(null, position, adapter.getChildId(group, child));
                    return follow(5000);
                }
            }
        }
        // This is reached only when no child of the adapter has the CONFIG type.
        throw new AssertionError("no settings entry in the side menu");
    }

    private static void clickRow(Activity settings, int position) {
        ListView list = settings.findViewById(R.id.settings_list);
        // No row view is passed, and the position also serves as the item id.
        list.performItemClick(null, position, position);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> syncAlarms() {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped, and only those whose saved intent names
            // SynchronizationService are kept, so other alarms do not change the count.
            if (alarm.operation != null && SynchronizationService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }
}
