/*
 * Drives the mailbox screen: it sets up the navigation drawer, swaps in a MailboxFragment for the
 * chosen account and folder, and runs bulk actions on the messages selected in that fragment's
 * adapter. Move, delete, read and star actions start async workers (MessageMover, MessageDeleter,
 * DeleteMessagesController, FlagUpdater), and their TaskListener fields report back to clear the
 * selection, reload the list or restore a row. accountEmail and folderName name the list that most
 * actions work on. A move started by swipe keeps pendingMessage, moveSourceFolder and
 * selectedPosition until its undo snackbar closes. Account removal, the hand-off to search and the
 * last-sync banner also live here.
 */
package br.com.obnelia.email.presentation.mailbox;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.components.CustomTypefaceSpan;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.ads.InterstitialAds;
import br.com.obnelia.email.async.AttachmentListener;
import br.com.obnelia.email.async.DeleteMessagesController;
import br.com.obnelia.email.async.FlagUpdater;
import br.com.obnelia.email.async.MessageDeleter;
import br.com.obnelia.email.async.MessageMover;
import br.com.obnelia.email.folders.FolderLoader;
import br.com.obnelia.email.diagnostics.CrashReporter;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.date.DateFormatter;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.dialogs.DialogManager;
import br.com.obnelia.email.presentation.dialogs.MoveToFolderDialog;
import br.com.obnelia.email.presentation.login.LoginActivity;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.email.presentation.mailbox.drawer.AccountItem;
import br.com.obnelia.email.presentation.mailbox.drawer.DrawerSyncRunnable;
import br.com.obnelia.email.presentation.mailbox.drawer.NavigationDrawerCallbacks;
import br.com.obnelia.email.presentation.mailbox.drawer.NavigationDrawerFragment;
import br.com.obnelia.email.presentation.mailbox.drawer.NavigationDrawerToggle;
import br.com.obnelia.email.presentation.mailbox.drawer.NavigationItem;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.email.presentation.settings.SettingsActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.emailstorage.persistence.dao.SendState;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements NavigationDrawerCallbacks through the overrides of onFolderSelected, onAccountChanged
 * and onNavigationItemSelected below; removeAccountCallback also calls the first two directly
 * after an account is removed.
 */
public class MailBoxActivity extends OutboxActivity implements NavigationDrawerCallbacks {

    // Fields
    private static final int SEARCH_DELAY_MS = 200;
    /**
     * Label sent to Analytics.saveUserLogin when onAccountChanged receives a null account name.
     */
    private static final String ALL_INBOXES_LABEL = "todas as entradas";
    private static final String TAG3 = MailBoxActivity.class.getSimpleName();
    /**
     * Non-null only while the selection action mode is showing: startActionMode sets it and
     * onDestroyActionMode clears it, so finishActionMode and resetSelection check it before
     * finishing.
     */
    public ActionMode actionMode;
    MenuItem searchMenuItem;
    /**
     * Kept so that onCreateOptionsMenu can apply a visibility that setSearchMenuVisible chose
     * before the menu item existed.
     */
    private boolean searchVisible = true;
    private NavigationDrawerFragment drawerFragment;
    private MailboxMergedFragment secondaryFragment;
    /**
     * Drawer position of the current folder. It is passed to the drawer each time the drawer is
     * rebuilt, and onFolderSelected compares against it to spot a real change of folder.
     */
    private int selectedFolderIndex;
    /**
     * Copied from removeAccountCalled in onAccountChanged. While true, removeAccountCallback goes
     * to login even if the controller's result is false.
     */
    private boolean loggedOut = false;
    /**
     * Set on rotation so that the next onFolderSelected for the same account carries the current
     * selection into the new fragment; it is cleared once used.
     */
    private boolean configChanged = false;
    private DialogManager listPresenter = new DialogManager(this);
    /**
     * Flipped on every onMenuOpened, so the menu analytics event fires on the second, fourth and
     * later even-numbered openings.
     */
    private boolean menuToggle = false;
    // Callback for when a new folder is selected.
    private MoveToFolderDialog.MoveToFolderListener moveFolderCallback = new MoveToFolderDialog.MoveToFolderListener() {

        // Takes one of two paths. With no pending message, the adapter's current selection is
        // moved. With a pending message (a swipe), the row is hidden and the real move waits until
        // the undo snackbar closes without an undo.
        @Override
        public final void onFolderSelected(final String targetFolder, Integer folderType) {
            if (getPendingMessage() == null) {
                // With nothing selected, size is 0 and moveSelectedMessages finds no uids, so
                // nothing starts.
                int size = messageListFragment.adapter.getSelectedMessages().size();
                // Example: three selected messages and a DELETED target open the confirmation with
                // count 3. One message, or a target of any other type, is moved at once.
                if (folderType.intValue() == FolderType.DELETED.code && size > 1) {
                    AlertDialog dialog = new AlertDialog.Builder(MailBoxActivity.this).create();
                    dialog.setTitle(getString(R.string.confirmation));
                    dialog.setMessage(getString(R.string.move_to_trash2, String.valueOf(size)));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // folderName is read when Yes is tapped, so the source is whatever
                            // folder is shown at that moment.
                            moveSelectedMessages(folderName, targetFolder);
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    moveSelectedMessages(folderName, targetFolder);
                }
            } else {
                // Reset for this snackbar; the undo action sets it and the detach handler reads
                // it.
                undoClicked = false;
                // Copied into final locals because the snackbar callbacks run later, after the
                // undo action may have set pendingMessage to null or another swipe may have
                // replaced these fields.
                final Message2 swipedMessage = pendingMessage;
                final String swipeOrigin = moveSourceFolder;

                String targetName = "";
                try {
                    FolderBO folder = new FolderBO();
                    Folder2 f = folder.getFolder(accountEmail, targetFolder);
                    // The snackbar text is built from the folder's displayName field; if the lookup
                    // throws, the text ends with an empty name.
                    targetName = f.displayName;
                } catch (BusinessException e) {
                    // Keep the empty folder name
                }
                // Example: if the folder lookup throws, the text is the move label followed by one
                // space and no folder name.
                String content = String.format("%s %s", getString(R.string.snackbar_move_message_text), targetName);

                // Anchored on the list fragment's view with a long duration; the undo action is
                // the only way to cancel the deferred move.
                Snackbar snackbar = Snackbar.make(messageListFragment.getView(), content, Snackbar.LENGTH_LONG)
                                            .setAction(R.string.snackbar_action_message_text, new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // Tells the detach handler to skip the move.
                                                    undoClicked = true;
                                                    // The row goes back at its old position only if the
                                                    // list still shows the folder the message came from;
                                                    // otherwise the visible list never held it.
                                                    if (folderName.equals(moveSourceFolder)) {
                                                        messageListFragment.adapter
                                                                           .insertMessage(pendingMessage, selectedPosition);
                                                    }
                                                    messageListFragment.swipeInProgress = false;
                                                    // Clearing the pending message ends the swipe state,
                                                    // so later folder picks take the normal path.
                                                    setPendingMessage(null);
                                                }
                                            });

                // The message leaves the list while the snackbar is shown and is only
                // moved once the snackbar goes away without an undo.
                snackbar.getView()
                        .addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                            @Override
                            public void onViewAttachedToWindow(View v) {
                                // Removing the row when the snackbar attaches hides it
                                // immediately. This is skipped when another folder is now shown.
                                if (folderName.equals(moveSourceFolder)) {
                                    messageListFragment.adapter.removeMessage(selectedPosition);
                                }
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {
                                // If the fragment is gone by the time the snackbar detaches, no
                                // move starts and the swipe flag is not touched.
                                if (messageListFragment != null) {
                                    if (!undoClicked && messageListFragment.adapter != null) {
                                        // Selects the swiped message again because
                                        // moveSelectedMessages reads the adapter's selection, not
                                        // pendingMessage.
                                        messageListFragment.adapter.selectMessage(swipedMessage, true);
                                        // The folder captured at the swipe, not folderName, is the
                                        // origin, because the user may have changed folder while
                                        // the snackbar was shown.
                                        moveSelectedMessages(swipeOrigin, targetFolder);
                                    }
                                    // Reset whether or not the move ran, so that a new swipe can
                                    // begin.
                                    messageListFragment.swipeInProgress = false;
                                }
                            }
                        });
                snackbar.show();
            }
        }

        @Override
        public void onCancel() {
            // Cancelling the picker only undoes swipe state; a selection made in action mode is
            // left as it is.
            if (messageListFragment.swipeInProgress) {
                messageListFragment.adapter.clearSelection();
                messageListFragment.swipeInProgress = false;
                setPendingMessage(null);
            }
        }

        @Override
        public void onSameFolderSelected() {
            // Does the same swipe cleanup as onCancel, then alerts that the source and target are
            // the same folder.
            if (messageListFragment.swipeInProgress) {
                messageListFragment.adapter.clearSelection();
                messageListFragment.swipeInProgress = false;
                setPendingMessage(null);
            }
            UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                    R.string.error_move_folder_same,
                    UserMessageUtils.MessageType.ALERT);
        }
    };
    // Command bar action listener
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Inflates the bulk-action menu and keeps the star and read items so that refreshMenuIcons
        // can retitle them as the selection changes.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_mailbox_action, menu);
            markStarredItem = menu.findItem(R.id.action_mark_starred_unstarred);
            markReadItem = menu.findItem(R.id.action_mark_read_unread);

            Folder2 folder = null;

            try {
                FolderBO business = new FolderBO();
                folder = business.getFolder(accountEmail, folderName);
            } catch (BusinessException e) {
                // All actions stay visible
            }

            // The folder type is stored in type. Draft and outbox folders hide move, read
            // and star; if the lookup fails every action stays visible.
            if (folder != null && (folder.type == FolderType.DRAFT.code || folder.type == FolderType.OUTBOX.code)) {
                MenuItem action_move_messages = menu.findItem(R.id.action_move_messages);
                action_move_messages.setVisible(false);

                MenuItem action_mark_read_unread = menu.findItem(R.id.action_mark_read_unread);
                action_mark_read_unread.setVisible(false);

                MenuItem action_mark_starred_unstarred = menu.findItem(R.id.action_mark_starred_unstarred);
                action_mark_starred_unstarred.setVisible(false);
            }

            // Sets the toggle titles and icons from the selection present when the mode starts.
            refreshMenuIcons();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here; later title and
            // icon changes go through refreshMenuIcons instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled;
            // Handled items return true so the framework stops dispatching; unknown ids return
            // false.
            switch (item.getItemId()) {
                case R.id.action_move_messages:
                    Analytics.trackMoveEmailAlert();
                    setPendingMessage(null); // reset the pending operation (if the move was called by a swipe)
                    openFolderPicker();
                    handled = true;
                    break;
                case R.id.action_mark_starred_unstarred:
                    toggleStarred();
                    handled = true;
                    break;
                case R.id.action_mark_read_unread:
                    markReadUnread();
                    handled = true;
                    break;
                case R.id.action_delete_messages:
                    // Passes true for permanent, so deleteMessages decides from folder type and
                    // count whether to ask first; the current folderName is the source.
                    deleteMessages(messageListFragment.adapter.getSelectedMessages(), folderName, true);
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that later finishActionMode or resetSelection calls do not finish a
            // mode that has already ended.
            actionMode = null;

            // Leaving action mode drops both the adapter's selection and its selection mode; the
            // fragment or adapter may be absent, so both are checked.
            if (messageListFragment != null && messageListFragment.adapter != null) {
                messageListFragment.adapter.clearSelection();
                messageListFragment.adapter.setSelectionMode(false);
            }

            boolean isSearchVisible = false;
            if (searchMenuItem != null) {
                isSearchVisible = searchMenuItem.isActionViewExpanded();
            }
            // An expanded search view is collapsed together with the action mode.
            if (isSearchVisible) {
                collapseSearch();
            }
        }

    };
    /**
     * True once the snackbar's undo is tapped; the detach handler then skips the move.
     */
    private boolean undoClicked;
    /**
     * Receives the folder list that openFolderPicker requests from FolderLoader.
     */
    private TaskListener moveFolderListener = new TaskListener() {

        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            // Only an ArrayList result is handled; any other result type is ignored.
            if (result instanceof ArrayList) {
                @SuppressWarnings("unchecked") final List<Folder2> folders = (List<Folder2>) result;
                // An empty list leaves no target to pick, so any swipe in progress is ended and an
                // alert is shown.
                if (folders != null && folders.size() > 0) {
                    showFolderChooser(folders);
                } else {
                    // Folder list is empty
                    if (messageListFragment != null && messageListFragment.swipeInProgress) {
                        // Finish swipe behavior, as nothing was done
                        messageListFragment.swipeInProgress = false;
                        messageListFragment.adapter.clearSelection();
                        setPendingMessage(null);
                    }
                    UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                            R.string.error_move_folder_empty_list,
                            UserMessageUtils.MessageType.ALERT);
                }
            }
        }

        @Override
        public void onError(BusinessErrorResource result) {
            UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                    result.resourceId,
                    UserMessageUtils.MessageType.ALERT);

        }

    };
    private TaskListener moveMessageCallback = new TaskListener() {

        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            // A finished move clears the selection, reloads the list from the top and ends action
            // mode.
            resetSelection();
        }

        @Override
        public void onError(BusinessErrorResource result) {

            // Message and connectivity errors show the generic move-failure text; any other error
            // shows its own resource.
            if (result.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) || result.equals(BusinessErrorResource.INTERNET_UNAVAILABLE)) {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        R.string.error_move_message,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        result.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            }

            // Put the pending message back in the list
            if (getPendingMessage() != null) {
                messageListFragment.adapter.clearSelectedMessages();
                messageListFragment.adapter.insertMessage(getPendingMessage(), selectedPosition);
            }
        }

    };
    /**
     * Shared by MessageDeleter, DeleteMessagesController and DeleteConfirmClickListener; package
     * access lets DeleteConfirmClickListener reach it.
     */
    AttachmentListener deleteCallback = new AttachmentListener() {

        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            // Same finish as a move: clear the selection, reload from the top and end action mode.
            resetSelection();
        }

        @Override
        public void onError(BusinessErrorResource result) {
            // Message and connectivity errors show the delete-failure text, not-found errors show
            // nothing, and any other error shows its own resource.
            if (!(result.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) || result.equals(BusinessErrorResource.INTERNET_UNAVAILABLE))) {
                if (!result.equals(BusinessErrorResource.MAIL_MESSAGE_NOT_FOUND_ERROR)) {
                    UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                            result.resourceId,
                            UserMessageUtils.MessageType.ALERT);
                }
            } else {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        R.string.error_delete_message,
                        UserMessageUtils.MessageType.ALERT);
            }

            // On every delete error the selection is cleared and action mode ends before the
            // pending row is restored.
            messageListFragment.adapter.clearSelectedMessages();
            finishActionMode();

            // Put the pending message back in the list
            if (getPendingMessage() != null) {
                messageListFragment.adapter.insertMessage(getPendingMessage(), selectedPosition);
            }

            messageListFragment.adapter.notifyDataSetChanged();
        }

        // Takes one deleted id and scans the adapter's list for the first row with that uid. The
        // removal itself goes through removeMessageFromList; an id with no matching row changes
        // nothing.
        @Override
        public void onMessageDeleted(final long messageId) {
            for (Message2 exMessage : messageListFragment.adapter.messages) {
                // Matches on uid, the same id that toUids passes to the deleters.
                if (exMessage.uid == messageId) {
                    // The break must follow the removal: if this runs on the UI thread,
                    // runOnUiThread performs the removal at once, and continuing the loop would
                    // walk a list that has just changed.
                    removeMessageFromList(exMessage);
                    break;
                }
            }
        }
    };
    /**
     * Set when the action mode menu is created; refreshMenuIcons skips it while it is null.
     */
    private MenuItem markStarredItem;
    private MenuItem markReadItem;
    private TaskListener markUnreadCallback = new TaskListener() {

        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            // Reloads from the top so the rows show the new SEEN state, then retitles the toggles
            // for the current selection.
            messageListFragment.reloadFromTop();
            refreshMenuIcons();
        }

        @Override
        public void onError(BusinessErrorResource result) {
            // Message and connectivity errors show the mark-unread failure text; any other error
            // shows its own resource.
            if (!(result.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) || result.equals(BusinessErrorResource.INTERNET_UNAVAILABLE))) {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        result.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        R.string.error_mark_message_unread,
                        UserMessageUtils.MessageType.ALERT);
            }
        }
    };
    private TaskListener markReadCallback = new TaskListener() {

        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            // Same refresh as the unread path: reload from the top, then retitle the toggles.
            messageListFragment.reloadFromTop();
            refreshMenuIcons();
        }

        @Override
        public void onError(BusinessErrorResource result) {
            // Message and connectivity errors show the mark-read failure text; any other error
            // shows its own resource.
            if (!(result.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) || result.equals(BusinessErrorResource.INTERNET_UNAVAILABLE))) {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        result.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        R.string.error_mark_message_read,
                        UserMessageUtils.MessageType.ALERT);
            }
        }
    };
    /**
     * Receives the result when toggleStarred clears FLAGGED.
     */
    private TaskListener unstarCallback = new TaskListener() {

        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            messageListFragment.reloadFromTop();
            refreshMenuIcons();
        }

        @Override
        public void onError(BusinessErrorResource result) {
            // Message and connectivity errors show the unstar failure text; any other error shows
            // its own resource.
            if (!(result.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) || result.equals(BusinessErrorResource.INTERNET_UNAVAILABLE))) {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        result.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        R.string.error_mark_message_unstarred,
                        UserMessageUtils.MessageType.ALERT);
            }
        }
    };
    /**
     * Receives the result when toggleStarred sets FLAGGED.
     */
    private TaskListener starCallback = new TaskListener() {
        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            messageListFragment.reloadFromTop();
            refreshMenuIcons();
        }

        @Override
        public void onError(BusinessErrorResource result) {
            // Message and connectivity errors show the star failure text; any other error shows
            // its own resource.
            if (!(result.equals(BusinessErrorResource.MAIL_MESSAGE_ERROR) || result.equals(BusinessErrorResource.INTERNET_UNAVAILABLE))) {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        result.resourceId,
                        UserMessageUtils.MessageType.ALERT);
            } else {
                UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                        R.string.error_mark_message_starred,
                        UserMessageUtils.MessageType.ALERT);
            }
        }

    };
    /**
     * Package access lets RemoveAccountClickListener install this on the removal controller. A
     * success toast is shown before deciding whether to leave the screen.
     */
    TaskListener removeAccountCallback = new TaskListener() {


        @Override
        public void onSuccess() {
            // Do nothing
        }

        @Override
        public void onResult(final Object result) {
            Boolean canRemove = (Boolean) result;
            UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                    R.string.account_configuration_remove_success,
                    UserMessageUtils.MessageType.INFO);

            // A true result, or a removal started through onAccountChanged with
            // removeAccountCalled true, opens LoginActivity. setResult(99) matches the check in
            // onActivityResult, which finishes on that code.
            if (canRemove || loggedOut) {
                Intent intent = new Intent(MailBoxActivity.this, LoginActivity.class);
                MailBoxActivity.this.startActivity(intent);
                MailBoxActivity.this.setResult(99);
                MailBoxActivity.this.finish();
                // Returns right after finish so the drawer and account refresh below never run on
                // a finishing activity.
                return;
            }

            // Otherwise the screen stays open: the drawer reloads accounts and folders, then the
            // view switches to the primary user and that user's inbox.
            drawerFragment.refreshAccounts();
            drawerFragment.refreshFolders();

            try {
                UserBusiness userBusiness = new UserBusiness();
                User primaryUser = userBusiness.getPrimaryUser();
                if (primaryUser != null) {
                    // Passing false also clears loggedOut for later removals.
                    onAccountChanged(primaryUser.name, false);
                    setActionBarSubtitle(primaryUser.email);
                    try {
                        FolderBO folder = new FolderBO();
                        Folder2 folderObj = folder.getFolderByType(primaryUser.email, FolderType.INBOX);

                        if (folderObj != null) {
                            // Opens the primary user's inbox with drawer index 0.
                            onFolderSelected(0, folderObj);
                        }
                    } catch (BusinessException e) {
                        // No inbox to open
                    }
                }
            } catch (BusinessException e) {
                // No primary user to switch to
            }
        }

        @Override
        public void onError(BusinessErrorResource result) {
            UserMessageUtils.showFriendlyMessageById(MailBoxActivity.this,
                    R.string.account_configuration_remove_fail,
                    UserMessageUtils.MessageType.ALERT);

        }
    };
    /**
     * Folder shown by the list; it is the source for move, flag and action-mode delete requests.
     */
    String folderName;
    /**
     * Folder that a swiped message came from; compared with folderName to decide whether the
     * visible list holds that row.
     */
    String moveSourceFolder;
    /**
     * Adapter row of the swiped message, used to hide the row and to re-insert it on undo or
     * error.
     */
    int selectedPosition;
    int savedScrollPosition;
    /**
     * Replaced each time onFolderSelected opens a folder; most callbacks read its adapter's
     * selection and list.
     */
    MailboxFragment messageListFragment;
    /**
     * Set in onCreate, onFolderSelected and onAccountChanged; the account passed to every worker
     * started here.
     */
    String accountEmail;
    /**
     * Last account handled by onResume or onFolderSelected; onResume refreshes the drawer only
     * when AccountStore's current user differs from it.
     */
    private AccountItem currentFilter;
    /**
     * Set when a folder is chosen; updateSyncInfo shows the banner only while this is set and then
     * clears it, so the banner appears once per folder change.
     */
    boolean syncCheckPending;
    /**
     * True between a search intent and the delayed SearchActivity launch.
     */
    boolean searchRequested;
    /**
     * Message moved by swipe; when it is non-null, moveFolderCallback takes the undo-snackbar path
     * instead of moving the selection at once.
     */
    Message2 pendingMessage;

    /**
     * Maps messages to their uid values in order. Null input gives an empty list, so callers
     * can check isEmpty before starting a task.
     */
    private static List<Long> toUids(List<Message2> messages) {

        final List<Long> messageUids = new ArrayList<>();
        if (messages != null) {
            for (Message2 m : messages) {
                messageUids.add(m.uid);
            }
        }
        return messageUids;
    }

    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            // lock to portrait only on phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_mailbox);
        // The drawer is built before the account is read, so drawerFragment already exists when
        // onResume refreshes it.
        setupDrawer();
        AccountItem current = AccountStore.getInstance()
                                          .getCurrentUser();
        // Only a single-account selection fills accountEmail here; otherwise it stays null until a
        // folder or account is chosen.
        if (current.kind != null && current.kind
                                            .equals(AccountItem.AccountKind.SINGLE)) {
            if (current.user != null) {
                if (current.user
                           .email != null) {
                    accountEmail = current.user
                                          .email;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AccountItem current = AccountStore.getInstance()
                                          .getCurrentUser();
        // Runs on each resume; MailboxState limits each server's alert to one showing.
        showServerStatusAlert(current);

        // Compared by equals with the store's current user. The first resume, or a changed
        // account, resets the account state for a single account and reloads the drawer's accounts
        // and folders.
        if (null == currentFilter || !currentFilter.equals(current)) {
            currentFilter = current;
            if (current.kind != null && current.kind
                                               .equals(AccountItem.AccountKind.SINGLE)) {
                if (current.user != null) {
                    // false because this is not a removal, which also clears loggedOut.
                    onAccountChanged(current.user
                                            .name, false);
                }
            }
            drawerFragment.refreshAccounts();
            drawerFragment.refreshFolders();
        }
    }


// Properties


    private void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    private void setMoveSourceFolder(String moveSourceFolder) {
        this.moveSourceFolder = moveSourceFolder;
    }

    private Message2 getPendingMessage() {
        return pendingMessage;
    }

    private void setPendingMessage(Message2 pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    private void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Moves whatever the adapter has selected. The origin comes in as a parameter rather than
     * folderName so a swipe can pass the folder it captured earlier. An empty selection starts
     * nothing.
     */
    private void moveSelectedMessages(String originFolder, String targetFolder) {

        List<Message2> list = messageListFragment.adapter.getSelectedMessages();
        List<Long> messageUids = toUids(list);
        if (!messageUids.isEmpty()) {
            MessageMover mover = new MessageMover(moveMessageCallback);
            mover.setActivity(this);

            // The result arrives in moveMessageCallback.
            mover.moveMessages(accountEmail, originFolder, targetFolder, messageUids);
        }
    }

    /**
     * Shows at most one remote status alert per call. The alert comes from the first server config
     * that allows this account's email, has a status with showAlert set and has not been alerted
     * before in MailboxState.
     */
    private void showServerStatusAlert(final AccountItem filter) {
        RemoteConfigManager mgr = RemoteConfigManager.getInstance();
        RemoteConfiguration remoteConfiguration = mgr.getConfig();
        // No remote config, or no app e-mail section, means no alert.
        if (null == remoteConfiguration || null == remoteConfiguration.getAppEmail()) {
            return;
        }
        List<RemoteConfiguration.ServerConfig> accounts = remoteConfiguration.getAppEmail()
                                                                             .servers;
        // A user is needed to match against the server list; a null filter or user returns
        // quietly.
        if (null == filter || null == filter.user) {
            return;
        }

        // Show the status alert of the first matching account that was not alerted yet
        for (RemoteConfiguration.ServerConfig account : accounts) {
            if (MailboxState.isAccountAllowed(filter.user
                                                    .email, account)
                    && null != account.statusAccount && account.statusAccount
                                                               .getShowAlert()
                    && !MailboxState.getInstance()
                                    .isAlertShown(account.serverName)) {
                listPresenter.showError(account.statusAccount
                                               .alertMessage);
                // Recorded in MailboxState, which the condition above checks, so the same server
                // is skipped on later calls.
                MailboxState.getInstance()
                            .markAlertShown(account.serverName);
                // The break keeps each call to one alert even when several servers match.
                break;
            }
        }
    }

    private void setupDrawer() {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // A new drawer fragment is built on every call, including after rotation, from the current
        // selectedFolderIndex.
        drawerFragment = NavigationDrawerFragment.newInstance(selectedFolderIndex);

        // commitAllowingStateLoss lets this run after state has been saved, at the cost of losing
        // the transaction if that state is later restored.
        fragmentManager.beginTransaction()
                       .replace(R.id.navigation_drawer, drawerFragment)
                       .commitAllowingStateLoss();

        NavigationDrawerFragment drawer = drawerFragment;
        View view = findViewById(R.id.drawer_layout);
        // The toggle, shadow and listener are wired only when the layout's drawer view is a
        // DrawerLayout; otherwise the fragment is placed without drawer behavior.
        if (view instanceof DrawerLayout) {
            drawer.fragmentContainerView = findViewById(R.id.navigation_drawer);
            drawer.drawerLayout = (DrawerLayout) view;
            drawer.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            drawer.drawerToggle = new NavigationDrawerToggle(drawer, this, drawer.drawerLayout);
            // The drawer opens by itself on a fresh start until the user has learned it, and never
            // when restoring from saved state.
            if (!drawer.fromSavedInstanceState && !drawer.userLearnedDrawer) {
                drawer.drawerLayout.openDrawer(drawer.fragmentContainerView);
            }
            // Posted so that it runs after the current layout pass instead of during setup.
            drawer.drawerLayout.post(new DrawerSyncRunnable(drawer));
            drawer.drawerLayout.setDrawerListener(drawer.drawerToggle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to whichever list fragment is attached, using the activity's held
        // references rather than the loop variable.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof MailboxFragment && messageListFragment != null) {
                    messageListFragment.onActivityResult(requestCode, resultCode, data);
                } else if (f instanceof MailboxMergedFragment && secondaryFragment != null) {
                    secondaryFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // 99 is the code removeAccountCallback sets before finishing; receiving it closes this
        // screen as well.
        if (resultCode == 99) {
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On an orientation change the layout is inflated again and the drawer rebuilt;
        // configChanged lets the next onFolderSelected keep the selection.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_mailbox);
            configChanged = true;
            setupDrawer();
        }

    }

    /**
     * Spans the custom font over the whole title. The title must not be null, because its length
     * is read before the bar is checked.
     */
    public final void setActionBarTitle(final String title) {
        final ActionBar bar = getSupportActionBar();
        final SpannableString s = new SpannableString(title);
        final int end = title.length();
        s.setSpan(new CustomTypefaceSpan(this, "fonts/UOLtext_regular.ttf"), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != bar) {
            bar.setTitle(s);
        }
    }

    /**
     * Same font span as the title; subtitle must not be null either.
     */
    public final void setActionBarSubtitle(final String subtitle) {
        final ActionBar bar = getSupportActionBar();
        final SpannableString s = new SpannableString(subtitle);
        final int end = subtitle.length();
        s.setSpan(new CustomTypefaceSpan(this, "fonts/UOLtext_regular.ttf"), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (null != bar) {
            bar.setSubtitle(s);
        }
    }

    @Override
    public final void onFolderSelected(int index, Folder2 folderObj) {
        // Makes the next updateSyncInfo show the last-sync banner for this folder.
        syncCheckPending = true;
        FragmentManager fragmentManager = getSupportFragmentManager();

        AccountItem current = AccountStore.getInstance()
                                          .getCurrentUser();
        // Only single-account mode switches folders here; other kinds leave the screen as it is
        // apart from syncCheckPending.
        if (current.kind
                   .equals(AccountItem.AccountKind.SINGLE)) {
            // A real change of folder counts as an app action for interstitial ads; choosing the
            // same index again does not.
            if (selectedFolderIndex != index) {
                InterstitialAds ads = InterstitialAds.getInstance();
                ads.onAppAction();
            }
            currentFilter = current;
            selectedFolderIndex = index;
            if (folderObj != null) {
                Analytics.saveUserFolder(folderObj.name, FolderType.fromCode(folderObj.type));
            }

            // Taken from the store's current user, so the folder opens under that account.
            accountEmail = currentFilter.user
                                        .email;

            ArrayList<Message2> selectedMessages = null;
            // The selection is carried over only after a rotation and only if the old fragment
            // showed the same account. It is copied before the fragment is replaced.
            if (null != messageListFragment && null != messageListFragment.adapter && messageListFragment.emailAccount
                                                                                                         .equals(accountEmail)) {
                if (configChanged) {
                    selectedMessages = new ArrayList<>(messageListFragment.adapter
                                                                           .getSelectedMessages());
                    configChanged = false;
                }
            }

            // A null folder updates the account and index but keeps the current fragment and skips
            // the analytics save.
            if (folderObj != null) {
                messageListFragment = MailboxFragment.newInstance(accountEmail, folderObj);
                fragmentManager.beginTransaction()
                               .replace(R.id.container, messageListFragment)
                               .commitAllowingStateLoss();

                if (null != selectedMessages) {
                    // Fragment commits run asynchronously, so this field is set on the new
                    // fragment before its transaction executes.
                    messageListFragment.selectedMessages = new ArrayList<>(selectedMessages);
                }
            }
        }
    }

    @Override
    public final void onAccountChanged(String accountName, boolean removeAccountCalled) {
        // A null name stands for all inboxes in analytics.
        if (accountName == null) {
            Analytics.saveUserLogin(ALL_INBOXES_LABEL);
        } else {
            Analytics.saveUserLogin(accountName);
        }
        loggedOut = removeAccountCalled;
        // During a removal the list area is replaced by the merged fragment, and secondaryFragment
        // is kept for result forwarding.
        if (removeAccountCalled) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            secondaryFragment = MailboxMergedFragment.newInstance();
            fragmentManager.beginTransaction()
                           .replace(R.id.container, secondaryFragment)
                           .commitAllowingStateLoss();
        }
        // May return the name itself when no known user matches it.
        accountEmail = emailForAccountName(accountName);
        showServerStatusAlert(AccountStore.getInstance()
                                .getCurrentUser());
    }

    /**
     * Looks up the address for a display name, checking the store's current user first and then
     * the primary user. With no match the name itself is returned, and null gives null. Example: a
     * name equal to the primary user's name returns that user's email.
     */
    private String emailForAccountName(String accountName) {
        AccountItem current = AccountStore.getInstance()
                                          .getCurrentUser();
        if (current != null && current.user != null && accountName != null
                && accountName.equals(current.user.name)) {
            return current.user.email;
        }
        try {
            User primaryUser = new UserBusiness().getPrimaryUser();
            if (primaryUser != null && accountName != null && accountName.equals(primaryUser.name)) {
                return primaryUser.email;
            }
        } catch (BusinessException e) {
            // No primary user to match
        }
        return accountName;
    }

    @Override
    public final void onNavigationItemSelected(NavigationItem item) {

        if (item.type == NavigationItem.ItemType.CONFIG) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 0);
        } else if (item.type == NavigationItem.ItemType.EXIT) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.account_configuration_remove_primary_message));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new RemoveAccountClickListener(this));

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Applies the same action bar setup that onCreateOptionsMenu uses while the drawer is closed.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_action_bar);
    }

    /**
     * Collapses the search action view, if there is one.
     */
    public final void collapseSearch() {
        if (null != searchMenuItem) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    /**
     * False until the options menu has created the search item.
     */
    private boolean isSearchExpanded() {
        if (null != searchMenuItem) {
            return searchMenuItem.isActionViewExpanded();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // handle back.
        if (drawerFragment.isDrawerOpen()) {
            NavigationDrawerFragment drawer = drawerFragment;
            if (drawer.drawerLayout != null) {
                drawer.drawerLayout.closeDrawer(drawer.fragmentContainerView);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Search intents reach SearchActivity after SEARCH_DELAY_MS with the account, query and
        // folder; other intents are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchRequested = true;
            final String query = intent.getStringExtra(SearchManager.QUERY);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // accountEmail and folderName are read when the delay ends, so SearchActivity
                    // gets their values at that time.
                    Intent intent = new Intent(MailBoxActivity.this, SearchActivity.class);
                    intent.putExtra("key_email_account", accountEmail);
                    intent.putExtra("key_email_search", query);
                    intent.putExtra("key_folder_name", folderName);
                    startActivity(intent);
                    // Zero animations make the hand-off to search look immediate.
                    overridePendingTransition(0, 0);
                    searchRequested = false;
                }
            }, SEARCH_DELAY_MS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mailbox_activity, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                searchMenuItem);
        // Maximum width lets the expanded search view fill the action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Links the view to this activity's searchable configuration, so submitting sends an
        // ACTION_SEARCH intent that onNewIntent handles.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchMenuItem.setVisible(searchVisible);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String s) {
                // Collapses the view and returns false so the SearchView still performs its
                // default submit.
                MenuItemCompat.collapseActionView(searchMenuItem);
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Both expand and collapse are allowed; only expanding records a search event.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                Analytics.trackSearch();
                return true;
            }
        });

        boolean createOptionsMenu;
        // With the drawer closed, the action bar is reset and the menu is shown. With it open, or
        // with no drawer yet, the parent class decides.
        if (drawerFragment != null && !drawerFragment.isDrawerOpen()) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setIcon(R.drawable.ic_action_bar);
            createOptionsMenu = true;
        } else {
            createOptionsMenu = super.onCreateOptionsMenu(menu);
        }
        return createOptionsMenu;
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        if (menuToggle) {
            Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES, Analytics.EmailAction.OPENED_MENU);
        }
        menuToggle = !menuToggle;
        return super.onMenuOpened(featureId, menu);
    }

    private boolean isSearchRequested() {
        return searchRequested;
    }


    /**
     * Stores the value for a menu created later and applies it now if the item exists.
     */
    public final void setSearchMenuVisible(final boolean visible) {
        searchVisible = visible;
        if (null != searchMenuItem) {
            searchMenuItem.setVisible(visible);
        }
    }

    /**
     * Keeps the returned mode so that finishActionMode and resetSelection can close it.
     */
    public final ActionMode startActionMode() {
        actionMode = startSupportActionMode(actionModeCallback);
        return actionMode;
    }

    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Routes a delete by the source folder's type. Draft and outbox messages go to MessageDeleter
     * as whole messages; all others go to DeleteMessagesController by uid. With permanent true it
     * always asks first for draft, outbox and trash, and elsewhere only for more than one message.
     */
    public final void deleteMessages(final List<Message2> messages, String folderName, boolean permanent) {
        Folder2 folder = null;
        try {
            FolderBO business = new FolderBO();
            // A failed lookup returns at once: nothing is deleted and no analytics event is sent.
            folder = business.getFolder(accountEmail, folderName);
        } catch (BusinessException e) {
            return;
        }

        if (folder != null && (folder.type == FolderType.DRAFT.code || folder.type == FolderType.OUTBOX.code)) {
            // A single message still being sent blocks the whole batch with an alert.
            for (Message2 m : messages) {
                if (m.sendState.equals(SendState.SENDING.code)) {
                    UserMessageUtils.showFriendlyMessageById(this,
                            R.string.error_removing_message_being_sent,
                            UserMessageUtils.MessageType.ALERT);
                    return;
                }
            }
            String message = "";
            // Example: two drafts with permanent true use delete_mail2 with count 2 and the plural
            // draft word; one outbox message uses delete_mail with the e-mail word.
            if (folder.type == FolderType.DRAFT.code && permanent) {
                if (messages.size() == 1) {
                    message = getString(R.string.delete_mail, "rascunho");
                } else {
                    message = getString(R.string.delete_mail2, messages.size() + "", "rascunhos");
                }
            } else if (permanent) {
                if (messages.size() == 1) {
                    message = getString(R.string.delete_mail, "e-mail");
                } else {
                    message = getString(R.string.delete_mail2, messages.size() + "", "e-mails");
                }
            }

            // Empty text means permanent was false, so the delete runs without a dialog.
            if (!message.isEmpty()) {
                final AlertDialog creationDialog = new AlertDialog.Builder(this).create();
                creationDialog.setTitle(getString(R.string.confirmation));
                creationDialog.setMessage(message);
                creationDialog.setCancelable(false);
                creationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // MessageDeleter takes the Message2 objects themselves rather than their
                        // uids.
                        MessageDeleter delete = new MessageDeleter(deleteCallback);
                        delete.setActivity(MailBoxActivity.this);
                        delete.deleteMessages(messages);
                    }
                });

                creationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                creationDialog.show();
            } else {
                MessageDeleter delete = new MessageDeleter(deleteCallback);
                delete.setActivity(this);
                delete.deleteMessages(messages);
            }


        } else {

            // Other folder types, and a lookup that returned null, delete by uid.
            List<Long> messageUids = toUids(messages);
            String message = "";

            // Example: three messages from trash with permanent true ask with delete_mail2 and
            // count 3; three from the inbox ask with move_to_trash2; one from the inbox goes
            // straight through.
            if (folder != null && folder.type == FolderType.DELETED.code && permanent) {
                if (messages.size() == 1) {
                    message = getString(R.string.delete_mail, "e-mail");
                } else {
                    message = getString(R.string.delete_mail2, messages.size() + "", "e-mails");
                }
            } else if (permanent && messages.size() > 1) {
                message = getString(R.string.move_to_trash2, messages.size() + "");
            }

            if (message.isEmpty()) {
                DeleteMessagesController controller = new DeleteMessagesController(deleteCallback);
                controller.setActivity(this);
                // Uses the folderName parameter, which shadows the field. The unconfirmed path
                // passes false for permanent, and so does DeleteConfirmClickListener.
                controller.deleteMessages(accountEmail, folderName, messageUids, false);
            } else {

                final AlertDialog creationDialog = new AlertDialog.Builder(this).create();
                creationDialog.setTitle(getString(R.string.confirmation));
                creationDialog.setMessage(message);
                creationDialog.setCancelable(false);
                creationDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.yes),
                        new DeleteConfirmClickListener(this, folderName, messageUids));

                creationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                creationDialog.show();
            }

        }

        // Analytics tracking
        Analytics.EmailAction emailAction = Analytics.EmailAction.SEND_TO_TRASH;

        // Recorded when the request starts, before any dialog is answered. Trash gives
        // DELETE_FROM_TRASH, draft gives REMOVE_DRAFT, and any other type or a null folder gives
        // SEND_TO_TRASH.
        if (null != folder) {
            if (folder.type == FolderType.DELETED.code) {
                emailAction = Analytics.EmailAction.DELETE_FROM_TRASH;
            } else if (folder.type == FolderType.DRAFT.code) {
                emailAction = Analytics.EmailAction.REMOVE_DRAFT;
            }
        }
        Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES, emailAction);

    }

    private void markReadUnread() {
        // isNoneSelectedRead is true when no selected message has read set; then the SEEN flag
        // is set, otherwise it is cleared.
        final boolean markRead = isNoneSelectedRead();
        List<Message2> list = messageListFragment.adapter.getSelectedMessages();

        List<Long> messageUids = toUids(list);

        // Example: with three selected and one read, markRead is false, so SEEN is cleared on all
        // three. An empty selection starts nothing and records no event.
        if (!messageUids.isEmpty()) {
            if (!markRead) {
                FlagUpdater read = new FlagUpdater(markUnreadCallback);
                read.setActivity(this);
                read.showProgress = true;
                // The result goes to markUnreadCallback, which reloads the list and retitles the
                // toggles.
                read.updateFlags(accountEmail, folderName, messageUids, Flags.Flag.SEEN, false);
                Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES, Analytics.EmailAction.MARK_EMAIL_AS_UNREAD);
            } else {
                FlagUpdater read = new FlagUpdater(markReadCallback);
                read.setActivity(this);
                read.showProgress = true;
                // The result goes to markReadCallback.
                read.updateFlags(accountEmail, folderName, messageUids, Flags.Flag.SEEN, true);
                Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES, Analytics.EmailAction.MARK_EMAIL_AS_READ);
            }
        }
    }

    private void toggleStarred() {
        // hasUnstarredSelected is true when any selected message has flagged false; then FLAGGED is set,
        // otherwise it is cleared.
        final boolean markStarred = hasUnstarredSelected();
        List<Message2> list = messageListFragment.adapter.getSelectedMessages();
        List<Long> messageUids = toUids(list);
        // Example: with two selected and one starred, markStarred is true, so FLAGGED is set on
        // both. An empty selection starts nothing.
        if (!messageUids.isEmpty()) {
            if (!markStarred) {
                FlagUpdater updater = new FlagUpdater(unstarCallback);
                updater.setActivity(this);
                updater.showProgress = true;
                updater.updateFlags(accountEmail, folderName, messageUids, Flags.Flag.FLAGGED, false);
                Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES, Analytics.EmailAction.UNMARK_EMAIL_AS_HIGHLIGHT);
            } else {
                FlagUpdater updater = new FlagUpdater(starCallback);
                updater.setActivity(this);
                updater.showProgress = true;
                updater.updateFlags(accountEmail, folderName, messageUids, Flags.Flag.FLAGGED, true);
                Analytics.trackEvent(Analytics.MessageEvent.LIST_MESSAGES, Analytics.EmailAction.MARK_EMAIL_AS_HIGHLIGHT);
            }
        }
    }

    /**
     * Asynchronous: the folder list arrives in moveFolderListener.onResult. The listener is
     * assigned on the shared loader at each call, replacing any earlier one.
     */
    public final void openFolderPicker() {
        FolderLoader loader = FolderLoader.getInstance();
        loader.listener = moveFolderListener;
        loader.load(accountEmail, "storage_folders");
    }

    private void showFolderChooser(List<Folder2> folders) {
        // Drafts, outbox and sent folders are not offered as move targets
        final List<Folder2> filteredList = new ArrayList<>();
        for (Folder2 folder : folders) {
            // The folder type is read from type, as elsewhere in this class.
            if ((folder.type != FolderType.DRAFT.code) && (folder.type != FolderType.OUTBOX.code) && (folder
                    .type != FolderType.SENT.code)) {
                filteredList.add(folder);
            }
        }
        final DialogManager dialog = new DialogManager(this);
        // The current folderName goes with the filtered list; the user's choice comes back through
        // moveFolderCallback.
        dialog.showMoveToFolder(filteredList, folderName, moveFolderCallback);
    }

    private void removeMessageFromList(Message2 message) {
        // Must be on UI thread
        runOnUiThread(new RemoveMessageRunnable(this, message));
    }

    /**
     * Also true for an empty or null selection, so refreshMenuIcons then shows the mark-read
     * title.
     */
    private boolean isNoneSelectedRead() {
        List<Message2> list = messageListFragment.adapter.getSelectedMessages();
        boolean noneRead = true;
        if (list != null) {
            for (final Message2 message : list) {
                if (message.read) {
                    noneRead = false;
                    break;
                }
            }
        }
        return noneRead;
    }

    /**
     * Returns false when there is no fragment, no adapter or no selection, which makes
     * refreshMenuIcons show the unstar title.
     */
    private boolean hasUnstarredSelected() {
        if (null != messageListFragment && null != messageListFragment.adapter) {
            List<Message2> list = messageListFragment.adapter.getSelectedMessages();
            boolean hasUnstarred = false;
            if (list != null) {
                for (final Message2 message : list) {
                    if (!message.flagged) {
                        hasUnstarred = true;
                        break;
                    }
                }
            }
            return hasUnstarred;
        } else {
            return false;
        }
    }

    /**
     * Optionally stamps the current time as the last sync for the account and folder. The banner
     * with that time shows only if a time is stored and a folder change is pending; otherwise it
     * is hidden. syncCheckPending is cleared either way, so later calls hide the banner until
     * another folder is chosen.
     */
    public final void updateSyncInfo(boolean updateTimestamp, String accountEmail, String folderName) {
        TextView dateTextView = (TextView) findViewById(R.id.mailbox_update_text);

        if (updateTimestamp) {
            Date date = Calendar.getInstance()
                                .getTime();
            AccountStore.getInstance()
                        .setLastSync(accountEmail, folderName, date.getTime());
        }

        long lastSyncDate = AccountStore.getInstance()
                                        .getLastSync(accountEmail, folderName);
        // A stored value of 0 counts as no sync recorded.
        if (lastSyncDate != 0 && syncCheckPending) {
            String e = DateFormatter.formatMessageDate(new Date(lastSyncDate));
            // A blank formatted date leaves the old text in place, but the banner is still shown.
            if (null != dateTextView && StringUtils.isNotBlank(e)) {
                dateTextView.setText(getString(R.string.mailbox_update_text, e));
            }
            final FrameLayout container = (FrameLayout) findViewById(R.id.container);
            // The list container is moved down by the banner height so the banner does not overlap
            // it.
            setContentTopMargin(container, getResources().getDimensionPixelOffset(R.dimen.mailbox_update_height));
            View view = findViewById(R.id.mailbox_update_container);
            if (null != view) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            hideSyncBanner();
        }
        syncCheckPending = false;
    }

    /**
     * Makes the next updateSyncInfo show the banner.
     */
    private void requestSyncCheck() {
        syncCheckPending = true;
    }

    /**
     * The margin is always reset; the close animation plays only if the banner was visible.
     */
    public final void hideSyncBanner() {
        final FrameLayout container = (FrameLayout) findViewById(R.id.container);
        setContentTopMargin(container, 0);
        View view = findViewById(R.id.mailbox_update_container);
        if (null != view && view.getVisibility() == View.VISIBLE) {
            Animation closeAnimation = AnimationUtils.loadAnimation(EmailApplication.getInstance()
                                                                                    .getApplicationContext(),
                                                                    R.anim.activity_mailbox_last_sync_date_close);
            view.startAnimation(closeAnimation);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the banner without updating its text and sets the same margin as updateSyncInfo.
     */
    private void showSyncBanner() {
        final FrameLayout container = (FrameLayout) findViewById(R.id.container);
        setContentTopMargin(container, getResources().getDimensionPixelOffset(R.dimen.mailbox_update_height));
        View view = findViewById(R.id.mailbox_update_container);
        if (null != view) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The container's params are a DrawerLayout type in one layout and are treated as
     * RelativeLayout params otherwise. The margin is changed on the existing params and then
     * applied again with setLayoutParams so the next layout pass uses it.
     */
    private void setContentTopMargin(FrameLayout container, int topMargin) {

        if (container.getLayoutParams() instanceof DrawerLayout.LayoutParams) {
            DrawerLayout.LayoutParams existingParams = (DrawerLayout.LayoutParams) container.getLayoutParams();
            existingParams.topMargin = topMargin;
            container.setLayoutParams(existingParams);
        } else {
            RelativeLayout.LayoutParams existingParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            existingParams.topMargin = topMargin;
            container.setLayoutParams(existingParams);
        }

        try {
            if (getResources().getBoolean(R.bool.isTablet)) {
                container.getLayoutParams();
            }
        } catch (ClassCastException e) {
            // Report the error together with the device and screen configuration
            Map<String, String> customParameters = new HashMap<>();

            if (this != null) {

                DisplayMetrics dm = new DisplayMetrics();
                final Display defaultDisplay = getWindowManager().getDefaultDisplay();
                defaultDisplay.getMetrics(dm);

                customParameters.put("os.version", System.getProperty("os.version"));
                customParameters.put("version.RELEASE", Build.VERSION.RELEASE);
                customParameters.put("version.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
                customParameters.put("version.DEVICE", Build.DEVICE);
                customParameters.put("version.MODEL", Build.MODEL);
                customParameters.put("version.PRODUCT", Build.PRODUCT);
                customParameters.put("version.BRAND", Build.BRAND);
                customParameters.put("version.MANUFACTURER", Build.MANUFACTURER);
                customParameters.put("metrics.density", String.valueOf(dm.density));
                customParameters.put("metrics.Pixels",
                        String.valueOf(dm.widthPixels) + "x" + String.valueOf(dm.heightPixels));
                Configuration config = getResources().getConfiguration();
                customParameters.put("config.screenDp", String.valueOf(config.screenWidthDp) + "x" + String.valueOf(config.screenHeightDp));
                customParameters.put("config.smallestScreenWidthDp", String.valueOf(config.smallestScreenWidthDp));
                customParameters.put("config.orientation", String.valueOf(config.orientation));

                // Rotation, size class and density are each logged as the raw value plus a label;
                // values outside the listed cases get unknown.
                int rotation = defaultDisplay.getRotation();
                String rot;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        rot = "0°";
                        break;
                    case Surface.ROTATION_90:
                        rot = "90°";
                        break;
                    case Surface.ROTATION_180:
                        rot = "180°";
                        break;
                    case Surface.ROTATION_270:
                        rot = "270°";
                        break;
                    default:
                        rot = "unknown";
                }
                customParameters.put("display.rotation", "[ " + rotation + " ] " + rot);

                // The mask keeps only the size bits of screenLayout.
                int screenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                String layoutSize;
                switch (screenLayout) {
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        layoutSize = "xlarge";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        layoutSize = "large";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        layoutSize = "normal";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        layoutSize = "small";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                        layoutSize = "undefined";
                        break;
                    default:
                        layoutSize = "unknown";
                }

                customParameters.put("screenlayout_size", "[ " + screenLayout + " ] " + layoutSize);

                int dpi = dm.densityDpi;
                String screenDensity;
                switch (dpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        screenDensity = "low";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        screenDensity = "medium | default";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        screenDensity = "high";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        screenDensity = "xhigh";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        screenDensity = "tv";
                        break;
                    case 400:
                        screenDensity = "400";
                        break;
                    case 480:
                        screenDensity = "xxhigh";
                        break;
                    case 560:
                        screenDensity = "560";
                        break;
                    case 640:
                        screenDensity = "xxxhigh";
                        break;
                    default:
                        screenDensity = "unknown";
                }

                customParameters.put("screen_density", "[ " + dpi + " ] " + screenDensity);
            }

            CrashReporter.report(e, customParameters);
        }

    }

    /**
     * Common finish for move and delete results: clear the selection, reload from the top and end
     * action mode. Ending the mode clears the adapter's selection again in onDestroyActionMode.
     */
    private void resetSelection() {
        if (null != messageListFragment && null != messageListFragment.adapter) {
            messageListFragment.adapter.clearSelection();
            messageListFragment.reloadFromTop();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Each toggle shows the action a tap would take: star when any selected message is unstarred,
     * and mark read when none is read.
     */
    public final void refreshMenuIcons() {

        if (markStarredItem != null) {
            boolean markStarred = hasUnstarredSelected();

            if (markStarred) {
                markStarredItem.setTitle(getResources().getString(R.string.action_mark_starred));
                markStarredItem.setIcon(getResources().getDrawable(R.drawable.ic_action_starred));
            } else {
                markStarredItem.setTitle(getResources().getString(R.string.action_mark_unstarred));
                markStarredItem.setIcon(getResources().getDrawable(R.drawable.ic_action_unstarred));
            }
        }

        if (markReadItem != null) {
            boolean markRead = isNoneSelectedRead();

            if (markRead) {
                markReadItem.setTitle(getResources().getString(R.string.action_mark_read));
                markReadItem.setIcon(getResources().getDrawable(R.drawable.ic_action_read));
            } else {
                markReadItem.setTitle(getResources().getString(R.string.action_mark_unread));
                markReadItem.setIcon(getResources().getDrawable(R.drawable.ic_action_unread));
            }
        }

    }

    /**
     * Same confirmation as the drawer's exit item, leading to removal of all accounts.
     */
    private void showLogoutDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.account_configuration_remove_primary_message));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new RemoveAccountClickListener(this));

        final AlertDialog alert = builder.create();
        alert.show();

    }

    private int getSavedScrollPosition() {
        return savedScrollPosition;
    }

    private void setSavedScrollPosition(int savedScrollPosition) {
        this.savedScrollPosition = savedScrollPosition;
    }

}
