package br.com.obnelia.email.presentation.mailbox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.async.MessageDetailLoader;
import br.com.obnelia.email.mechanism.queue.BlockPriority;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.mailbox.email.MailboxState;
import br.com.obnelia.email.presentation.mailbox.email.MessageActivity;
import br.com.obnelia.email.search.EmailSearcher;
import br.com.obnelia.email.search.SearchListener;
import br.com.obnelia.emailstorage.entity.Message2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the messages of a folder that match the text searched on the mailbox screen. The stored
 * messages are searched first and the server after them; a tapped result opens in the message
 * screen.
 */
public class SearchActivity extends OutboxActivity {

    public static final String KEY_EMAIL_ACCOUNT = "key_email_account";
    public static final String KEY_EMAIL_SEARCH = "key_email_search";
    public static final String KEY_FOLDER_NAME = "key_folder_name";

    private static final String SEARCH_ON_SERVER = "search_on_server";
    private static final String SEARCH_ON_DATABASE = "search_on_database";

    private static final String TAG = SearchActivity.class.getSimpleName();

    private String emailAccount;
    private String searchText;
    private String folderName;

    private ListView resultList;
    private LinearLayout emptyContainer;
    private ProgressBar progressBar;
    private MessageListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only allow tablets to use landscape orientation
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_search);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            emailAccount = bundle.getString(KEY_EMAIL_ACCOUNT);
            searchText = bundle.getString(KEY_EMAIL_SEARCH);
            folderName = bundle.getString(KEY_FOLDER_NAME);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(searchText);
            getSupportActionBar().setSubtitle(emailAccount);
        }

        resultList = (ListView) findViewById(R.id.search_result_list);
        emptyContainer = (LinearLayout) findViewById(R.id.search_empty_container);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);

        adapter = new MessageListAdapter(this, null);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(resultClickListener);

        // The stored messages are searched first; the server search starts when they are listed.
        progressBar.setVisibility(View.VISIBLE);
        EmailSearcher searcher = EmailSearcher.getInstance();
        searcher.listener = searchListener;
        searcher.search(emailAccount, searchText, SEARCH_ON_DATABASE, folderName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Results arriving after this screen is gone are not delivered to it.
        EmailSearcher searcher = EmailSearcher.getInstance();
        if (searcher.listener == searchListener) {
            searcher.listener = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showResults(List<Message2> messages) {
        if (messages != null && !messages.isEmpty()) {
            adapter.setMessages(messages);
            emptyContainer.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            Analytics.trackSearchResults();
        }
    }

    /**
     * Called when the search is over; nothing found shows the empty state.
     */
    private void finishSearch() {
        progressBar.setVisibility(View.GONE);
        if (adapter.getCount() == 0) {
            resultList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    private final SearchListener searchListener = new SearchListener() {
        @Override
        public void onEmpty() {
            finishSearch();
        }

        @Override
        public void onResult(List<Message2> messages, boolean onServer) {
            showResults(messages);
            if (onServer) {
                finishSearch();
            } else {
                EmailSearcher.getInstance().search(emailAccount, searchText, SEARCH_ON_SERVER, folderName);
            }
        }

        @Override
        public void onProgress(List<Message2> messages) {
            showResults(messages);
        }
    };

    private final AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Message2 message = (Message2) adapter.getItem(position);

            new MessageDetailLoader(null).fetchMessage(message.id, BlockPriority.UI_USER_REQUEST);

            // The message screen pages through the results
            MailboxState.getInstance().setMessages(new ArrayList<>(adapter.messages));

            Intent intent = new Intent(SearchActivity.this, MessageActivity.class);
            intent.putExtra("selected_position", position);
            intent.putExtra("is_merged_account", false);
            intent.putExtra("scroll_offset", resultList.getFirstVisiblePosition());
            intent.putExtra("email_account", emailAccount);
            intent.putExtra("folder_name", folderName);
            intent.putExtra("is_outbox_folder", false);
            intent.putExtra("is_draft_folder", false);
            startActivity(intent);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                overridePendingTransition(R.anim.activity_email_view_tablet_show,
                        R.anim.activity_mailbox_message_tablet_close);
            } else {
                overridePendingTransition(R.anim.activity_email_view_show,
                        R.anim.activity_mailbox_message_close);
            }
        }
    };
}
