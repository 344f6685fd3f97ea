/*
 * Builds a pager over the shared message list from MailboxState. It keeps the position the user
 * started from, so leaving the screen can report how far the list screen should scroll. Extras
 * give the account and folder the list came from; merged lists instead take both from each
 * message's own folder. Pages register themselves in MessagePagerAdapter.pages while they exist,
 * which lets the page listener reach the visible MessageFragment to reload it or mark its message
 * read. Reply and forward act on the message at the pager's current item.
 */
package br.com.obnelia.email.presentation.mailbox.email;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.async.FlagUpdater;
import br.com.obnelia.email.components.CustomViewPager;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.mailbox.email.forward.ForwardEmailActivity;
import br.com.obnelia.email.presentation.mailbox.email.reply.ReplyEmailActivity;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;

/**
 * Shows the messages of the list the user came from, one page per message, starting at the one
 * that was tapped. The list is the one kept in {@link MailboxState}. Reply, reply to all and
 * forward open the compose screens for the message on screen.
 */
public class MessageActivity extends OutboxActivity {

    /**
     * Intent extras read in onCreate. All are optional: absent ones become false, 0 or null.
     */
    public static final String KEY_SELECTED_POSITION = "selected_position";
    public static final String KEY_IS_MERGED_ACCOUNT = "is_merged_account";
    public static final String KEY_SCROLL_OFFSET = "scroll_offset";
    public static final String KEY_EMAIL_ACCOUNT = "email_account";
    public static final String KEY_FOLDER_NAME = "folder_name";
    public static final String KEY_IS_OUTBOX_FOLDER = "is_outbox_folder";
    public static final String KEY_IS_DRAFT_FOLDER = "is_draft_folder";

    /**
     * First visible list position to restore when the list screen comes back.
     */
    public static final String RESULT_FIRST_ITEM = "first_item";

    private static final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Pages of the message list; notified when a message of the list changes.
     */
    public MessagePagerAdapter mailListAdapter;

    private CustomViewPager viewPager;
    private List<Message2> messages;
    /**
     * Position shown first; finishWithResult measures the pages turned from here.
     */
    private int selectedPosition;
    /**
     * First visible row of the list screen when this screen opened.
     */
    private int scrollOffset;
    private boolean mergedAccount;
    private boolean outboxFolder;
    private boolean draftFolder;
    private String emailAccount;
    private String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only allow tablets to use landscape orientation
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_message);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_message));
        }

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            selectedPosition = bundle.getInt(KEY_SELECTED_POSITION, 0);
            mergedAccount = bundle.getBoolean(KEY_IS_MERGED_ACCOUNT, false);
            scrollOffset = bundle.getInt(KEY_SCROLL_OFFSET, 0);
            emailAccount = bundle.getString(KEY_EMAIL_ACCOUNT);
            folderName = bundle.getString(KEY_FOLDER_NAME);
            outboxFolder = bundle.getBoolean(KEY_IS_OUTBOX_FOLDER, false);
            draftFolder = bundle.getBoolean(KEY_IS_DRAFT_FOLDER, false);
        }

        // The field refers to the shared list itself, so the adapter's page count follows whatever
        // MailboxState holds.
        messages = MailboxState.getInstance().messages;
        // Nothing to show, for example when the process was restarted and the list is gone.
        if (messages.isEmpty()) {
            finish();
            return;
        }
        // For example, position 7 with five messages falls back to 0.
        if (selectedPosition < 0 || selectedPosition >= messages.size()) {
            selectedPosition = 0;
        }

        viewPager = (CustomViewPager) findViewById(R.id.message_view_pager);
        mailListAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mailListAdapter);
        // Jumps without animation. The listener is added afterwards, so the first page never
        // reaches onPageSelected and is tracked by the call at the end of onCreate instead.
        viewPager.setCurrentItem(selectedPosition, false);
        viewPager.addOnPageChangeListener(pageChangeListener);

        Analytics.trackReadEmail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_activity, menu);
        // Drafts and outbox messages are edited, not answered.
        boolean canAnswer = !outboxFolder && !draftFolder;
        menu.findItem(R.id.action_reply).setVisible(canAnswer);
        menu.findItem(R.id.action_reply_all).setVisible(canAnswer);
        menu.findItem(R.id.action_forward).setVisible(canAnswer);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home leaves the same way as back, returning the scroll result.
                finishWithResult();
                result = true;
                break;
            case R.id.action_reply:
                openReply(false);
                result = true;
                break;
            case R.id.action_reply_all:
                openReply(true);
                result = true;
                break;
            case R.id.action_forward:
                openForward();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // super is not called, because finishWithResult finishes the activity itself.
        finishWithResult();
    }

    /**
     * The message on screen, or null when there is none.
     */
    public Message2 getCurrentEmail() {
        Message2 current = null;
        // Both are null when onCreate finished early on an empty list, so this then returns null.
        if (viewPager != null && messages != null) {
            int position = viewPager.getCurrentItem();
            if (position >= 0 && position < messages.size()) {
                current = messages.get(position);
            }
        }
        return current;
    }

    /**
     * The list screen gets back its first visible position moved by as many pages as the user
     * turned, so the message last read stays in view.
     */
    private void finishWithResult() {
        if (viewPager != null) {
            Intent data = new Intent();
            // For example, the list was at row 10, opened on message 3, and the user swiped to 5:
            // the result is 10 + 5 − 3 = 12. Swiping back past the start can go negative and is
            // clamped: 0 + 1 − 3 gives 0.
            data.putExtra(RESULT_FIRST_ITEM, Math.max(0, scrollOffset + viewPager.getCurrentItem() - selectedPosition));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * The account of a message: the one given to this screen, or, for the list of all accounts, the
     * one owning the message's folder.
     */
    private String getAccount(Message2 message) {
        // The extra is used only for a single-account list that actually supplied it; otherwise
        // the account comes from the message's folder.
        if (!mergedAccount && emailAccount != null) {
            return emailAccount;
        }
        return message.getFolder().getUser().email;
    }

    private String getFolderName(Message2 message) {
        // Same rule as getAccount, applied to the folder name.
        if (!mergedAccount && folderName != null) {
            return folderName;
        }
        return message.getFolder().name;
    }

    private void openReply(boolean replyAll) {
        Message2 message = getCurrentEmail();
        // Nothing opens when there is no current message.
        if (message != null) {
            Intent intent = new Intent(this, ReplyEmailActivity.class);
            intent.putExtra(ReplyEmailActivity.KEY_IS_REPLY_ALL, replyAll);
            intent.putExtra(ReplyEmailActivity.KEY_MESSAGE_EMBED, message.id);
            intent.putExtra(ReplyEmailActivity.KEY_EMAIL_ACCOUNT, getAccount(message));
            startActivity(intent);
            // Reply and forward use the same transition pair.
            overridePendingTransition(R.anim.activity_email_compose_show, R.anim.activity_mailbox_compose_close);
        }
    }

    private void openForward() {
        Message2 message = getCurrentEmail();
        if (message != null) {
            Intent intent = new Intent(this, ForwardEmailActivity.class);
            intent.putExtra(ForwardEmailActivity.KEY_MESSAGE, message.id);
            intent.putExtra(ForwardEmailActivity.KEY_EMAIL_ACCOUNT, getAccount(message));
            startActivity(intent);
            overridePendingTransition(R.anim.activity_email_compose_show, R.anim.activity_mailbox_compose_close);
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Every page turn counts as one read, the same event onCreate sends for the first
            // page.
            Analytics.trackReadEmail();
            // A page still loading was fetched ahead at prefetch priority; now that it is shown
            // it is asked again at user-request priority.
            MessageFragment page = mailListAdapter.pages.get(position);
            // A page that is not registered is skipped entirely.
            if (page != null && page.loading) {
                page.onAction();
            } else if (page != null) {
                // A page that finished loading while off screen was not marked, since markRead
                // only accepts the current message; turning to it marks it now.
                markRead(page.message);
            }
        }
    };

    /**
     * Marks the message read when it is the one on screen. Called once its content is shown: the
     * content download puts the server's read flag back as it found it, so an earlier mark would
     * be undone.
     */
    void markRead(Message2 message) {
        Message2 current = getCurrentEmail();
        // The message must match the current one by id and be unread, where a null flag counts as
        // unread. Outbox and draft messages are never marked.
        if (message != null && current != null && message.id != null && message.id.equals(current.id)
                && !Boolean.TRUE.equals(message.read) && !outboxFolder && !draftFolder) {
            // message and current can be different objects with the same id; both are updated so
            // whichever is checked next already reads as read.
            message.read = true;
            current.read = true;
            List<Long> messageUids = new ArrayList<>();
            messageUids.add(message.uid);
            // Asks FlagUpdater to set the JavaMail SEEN flag for this single uid, in the message's
            // account and folder.
            new FlagUpdater(null).updateFlags(getAccount(message), getFolderName(message), messageUids, Flags.Flag.SEEN, true);
        }
    }

    /**
     * One {@link MessageFragment} per message of the list.
     */
    public final class MessagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Live pages by position: filled in instantiateItem and cleared in destroyItem, so a
         * missing key means that page is not built.
         */
        final SparseArray<MessageFragment> pages = new SparseArray<>();

        MessagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Message2 message = messages.get(position);
            // Each page gets its account and folder by the same rules that reply and forward use.
            return MessageFragment.newInstance(message, getAccount(message), getFolderName(message));
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment restored from saved state without calling
            // getItem, so registering here covers both new and restored pages.
            Object page = super.instantiateItem(container, position);
            if (page instanceof MessageFragment) {
                pages.put(position, (MessageFragment) page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the base class destroys the page, so the page listener never reaches
            // a page that is being torn down.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
