/*
 * Feeds an expandable drawer list with three groups (accounts, folders and settings), whose
 * headers come from a string array resource and whose positions are mapped to a kind by
 * ItemKind.fromIndex. Callers push data with setAccounts and setFolders and move the highlight
 * with setSelectedAccount, setSelectedFolder or selectAccount, and each of these calls
 * notifyDataSetChanged so visible rows rebind. getChildView dispatches to one bind method per
 * kind, and each bind method reuses a recycled row only when its holder tag has the matching
 * holder class. The settings group is fixed at construction to two entries, and the account
 * header's add button carries the click listener given to the constructor.
 */
package br.com.obnelia.email.presentation.mailbox.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.ItemKind;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.components.CustomTypefaceSpan;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Responsável pela construção da estrutura do menu lateral.
 */
public final class MenuAdapter extends BaseExpandableListAdapter {
    /**
     * bindFolderView unboxes the lookup result into setImageResource, so every folder type that
     * reaches it needs an entry here.
     */
    private static final Map<FolderType, Integer> FOLDER_ICONS = new HashMap<FolderType, Integer>() {{
        put(FolderType.INBOX, R.drawable.item_menu_inbox_selector);
        put(FolderType.DRAFT, R.drawable.item_menu_draft_selector);
        put(FolderType.SENT, R.drawable.item_menu_sent_selector);
        put(FolderType.DELETED, R.drawable.item_menu_trash_selector);
        put(FolderType.QUARANTINE, R.drawable.item_menu_quarantine_selector);
        put(FolderType.OUTBOX, R.drawable.item_menu_outbox_selector);
        put(FolderType.COMMON, R.drawable.item_menu_default_folder_selector);
    }};

    /**
     * Number of taps on the account header title at which that title's listener throws on purpose.
     */
    private static final int CRASH_TEST_CLICKS = 10;
    private String[] headers;
    private View.OnClickListener clickListener;
    private LayoutInflater inflater = null;
    private int selectedFolder = 0;
    /**
     * selectedAccount may equal accounts.size(), a position isAddAccountSelected reads as the
     * add-account slot.
     */
    int selectedAccount = 0;
    int selectedSetting = 0;
    ArrayList<Folder2> folders;
    ArrayList<AccountItem> accounts;
    ArrayList<NavigationItem> settings;
    /**
     * Affects only the folder group's header title; the other headers set their own visibility.
     */
    boolean titleVisible = true;

    /**
     * Shared by every listener that getGroupView creates for the account title, so taps add up
     * across rebinds; it is never reset.
     */
    private int clickCount;

    /**
     * The accounts are copied into a new list the adapter owns, and the settings group is built
     * here from string resources.
     */
    public MenuAdapter(final Context context, final List<AccountItem> accounts, final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.headers = context.getResources().getStringArray(R.array.menu_header_array);
        this.folders = new ArrayList<>();
        this.accounts = new ArrayList<>();
        this.settings =  new ArrayList<>();

        // A null or empty input leaves the account group with no rows.
        if (accounts != null && accounts.size() > 0){
            this.accounts.addAll(accounts);
        }

        // Insertion order fixes the rows: the settings entry comes first and the exit entry
        // second.
        NavigationItem item1 = new NavigationItem(R.drawable.item_menu_settings_selector, context.getResources().getString(R.string.menu_item_settings), NavigationItem.ItemType.CONFIG);
        NavigationItem item2 = new NavigationItem(R.drawable.item_menu_logout_selector, context.getResources().getString(R.string.menu_item_exit), NavigationItem.ItemType.EXIT);

        this.settings.add(item1);
        this.settings.add(item2);

        // The bind methods read resources and fonts through this context, so it must be set before
        // any row is bound.
        this.context = context;
    }

    /**
     * Skips the rebind when the position is already selected.
     */
    public void setSelectedFolder(final int position) {
        if (this.selectedFolder != position) {
            this.selectedFolder = position;
            this.notifyDataSetChanged();
        }
    }

    public void setSelectedAccount(final int position) {
        if (selectedAccount != position) {
            selectedAccount = position;
            notifyDataSetChanged();
        }
    }

    private void setSelectedSetting(final int position) {
        if (this.selectedSetting != position) {
            this.selectedSetting = position;
            this.notifyDataSetChanged();
        }
    }

    /**
     * indexOf relies on AccountItem.equals, so items match by email, or by kind when both lack a
     * user. For example, with accounts [a@x, b@y], a new item for b@y selects index 1. An item
     * that is not found falls back to index 0.
     */
    public void selectAccount(final AccountItem accountItem) {
        int index = (accounts.indexOf(accountItem) < 0) ? 0 : accounts.indexOf(accountItem);
        setSelectedAccount(index);
    }

    /**
     * Returns null when there are no folders or the stored index is past the end. For example, if
     * setFolders shrinks the list to 3 while selectedFolder is 5, the result is null.
     */
    public Folder2 getSelectedFolder() {
        return (this.folders != null && this.folders.size() > 0 && this.folders.size() > selectedFolder) ? this.folders.get(selectedFolder) : null;
    }

    /**
     * True only when the index sits one past the last account.
     */
    private boolean isAddAccountSelected() {
        return (selectedAccount == accounts.size());
    }

    /**
     * Throws IndexOutOfBoundsException when the add-account position is selected.
     */
    private AccountItem getSelectedAccount(){
        return accounts.get(selectedAccount);
    }

    private NavigationItem getSelectedSetting(){
        return (this.settings.get(this.selectedSetting));
    }

    /**
     * An out-of-range position yields an empty label.
     */
    private String getSettingLabel(int position){
        return (this.settings.size() > position ? this.settings.get(position).title : "");
    }

    /**
     * Replaces the contents with a copy of the given list, and null leaves it empty.
     * selectedAccount is kept as it was.
     */
    public void setAccounts(final List<AccountItem> accounts) {
        this.accounts.clear();
        this.accounts = new ArrayList<>();
        if (accounts != null) {
            this.accounts.addAll(accounts);
        }

        this.notifyDataSetChanged();
    }

    public void resetSelectedFolder() {
        this.selectedFolder = 0;
        this.notifyDataSetChanged();
    }
    /**
     * Same replacement as setAccounts. selectedFolder is kept, so getSelectedFolder can return
     * null if the new list is shorter.
     */
    public void setFolders(final List<Folder2> folders) {
        this.folders.clear();
        this.folders = new ArrayList<>();
        if (folders != null) {
            this.folders.addAll(folders);
        }

        this.notifyDataSetChanged();
    }

    private int getFolderCount(){
        return this.folders.size();
    }


    /**
     * Maps the group position to a kind and returns the child at that position from the matching
     * list.
     */
    @Override
    public Object getChild(int groupid, int childid) {
        Object item = null;
        ItemKind kind = ItemKind.fromIndex(groupid);

        switch (kind) {
            case ACCOUNT:
                item = this.accounts.get(childid);
                break;
            case FOLDER:
                item = this.folders.get(childid);
                break;
            case SETTING:
                item = this.settings.get(childid);
                break;
        }

        return item;
    }

    @Override
    public long getChildId(int groupid, int childid) {
        // Ids are plain positions, so they shift whenever a list changes, which matches
        // hasStableIds returning false.
        return childid;
    }

    @Override
    public View getChildView(int groupid, int childid, boolean lastChild,
                             View view, ViewGroup parent) {
        // Groups share one pool of recycled rows, so the view passed in may have been built for
        // another kind; each bind method checks its holder type.
        ItemKind kind = ItemKind.fromIndex(groupid);

        switch (kind) {
            case ACCOUNT:
                view = this.bindAccountView(view, childid);
                break;
            case FOLDER:
                view = this.bindFolderView(view, childid);
                break;
            case SETTING:
                view = this.bindSettingView(view, childid);
                break;
        }

        return view;
    }

    private View bindAccountView(View view, int childid){
        AccountHolder holder;
        // A row tagged with another holder class is discarded and a fresh one is inflated.
        if (view == null || !(view.getTag(R.id.holder_id) instanceof AccountHolder)) {
            view = this.inflater.inflate(R.layout.item_menu_account, null);
            holder = new AccountHolder();
            holder.icon = (ImageView) view.findViewById(R.id.account_icon);
            holder.title = (TextView) view.findViewById(R.id.account_title);
            holder.email = (TextView) view.findViewById(R.id.user_email);
            holder.checkBox = (CheckBox) view.findViewById(R.id.check_account);
            view.setTag(R.id.holder_id, holder);
        } else {
            holder = (AccountHolder) view.getTag(R.id.holder_id);
        }

        final AccountItem account = this.accounts.get(childid);

        // kind must be non-null here, since equals is called on it. A kind that is neither value
        // leaves the title, email and icon as they were on the recycled row.
        if(account.kind.equals(AccountItem.AccountKind.SINGLE)){

            final User user = account.user;

            String config = user.getConfig().serverName;
            String domain = user.email.substring(user.email.indexOf("@") + 1, user.email.length());
            // The title falls back from the user's name to the server name, then to the email
            // domain, and blank strings count as missing.
            String title = user.name;
            if(title == null || title.trim().isEmpty()){
                if(config == null || config.trim().isEmpty()){
                    title = domain;
                }else{
                    title = config;
                }
            }
            // The icon is picked by comparing the server name with the provider enum's names. A
            // null or unmatched name gets the generic mail icon.
            if(MailProvider.UOLHOST.toString().equals(config)){
                holder.icon.setImageResource(R.drawable.ic_logo_host);
            }else if(MailProvider.UOL.toString().equals(config)){
                holder.icon.setImageResource(R.drawable.ic_logo_uol);
            }else if(MailProvider.BOL.toString().equals(config)){
                holder.icon.setImageResource(R.drawable.ic_logo_bol);
            }else{
                holder.icon.setImageResource(R.drawable.ic_action_othermail);
            }

            holder.title.setText(title);
            holder.email.setText(user.email);
            holder.email.setVisibility(View.VISIBLE);
        }else if(account.kind.equals(AccountItem.AccountKind.MULTIPLE)){

            // The font span covers the whole label, and the email line is hidden for the aggregate
            // entry.
            SpannableString s = new SpannableString(this.context.getResources().getString(R.string.menu_account_see_all_accounts));
            s.setSpan(new CustomTypefaceSpan(this.context, "fonts/UOLtext_regular.ttf"), 0, s.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(s);
            holder.email.setVisibility(View.GONE);
            holder.icon.setImageResource(R.drawable.item_menu_all_folders_selector);
        }

        // The height is forced back to WRAP_CONTENT on every bind, overriding whatever the layout
        // or a previous bind set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        holder.title.setLayoutParams(params);

        // Both branches set the state because recycled rows keep the previous row's bold and
        // checked state.
        if (this.selectedAccount == childid) {
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.checkBox.setChecked(true);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.checkBox.setChecked(false);
        }

        return view;
    }

    private View bindFolderView(View view, int childid){
        FolderHolder folderHolder;
        if (view == null || !(view.getTag(R.id.holder_id) instanceof FolderHolder)) {
            view = this.inflater.inflate(R.layout.item_menu_folder, null);
            folderHolder = new FolderHolder();
            folderHolder.name = (TextView) view.findViewById(R.id.folder_name);
            folderHolder.count = (TextView) view.findViewById(R.id.folder_count);
            folderHolder.icon = (ImageView) view.findViewById(R.id.folder_icon);
            folderHolder.background = (ImageView) view.findViewById(R.id.selector_background);
            view.setTag(R.id.holder_id, folderHolder);
        } else {
            folderHolder = (FolderHolder) view.getTag(R.id.holder_id);
        }

        final Folder2 folder = this.folders.get(childid);

        // The unread badge shows only for a positive count; zero or less hides it.
        if(folder.unreadCount > 0){
            folderHolder.count.setText("" + folder.unreadCount);
            folderHolder.count.setVisibility(View.VISIBLE);
        }else{
            folderHolder.count.setVisibility(View.GONE);
        }

        folderHolder.name.setText(folder.displayName);

        // fromCode turns the stored type into a FolderType to pick the icon.
        Integer iconResId = FOLDER_ICONS.get(FolderType.fromCode(folder.type));
        folderHolder.icon.setImageResource(iconResId);

        // Stores the folder on the row under folder_id, so code holding the row can read the
        // folder back from it.
        view.setTag(R.id.folder_id, folder);

        // The selected flag is set on all four views so their selector drawables switch together;
        // the else branch clears state left by a recycled row.
        if (this.selectedFolder == childid) {
            folderHolder.name.setSelected(true);
            folderHolder.icon.setSelected(true);
            folderHolder.count.setSelected(true);
            folderHolder.background.setSelected(true);
        } else {
            folderHolder.name.setSelected(false);
            folderHolder.icon.setSelected(false);
            folderHolder.count.setSelected(false);
            folderHolder.background.setSelected(false);
        }

        // A null or non-positive depth counts as 0, and then one is added so top-level folders are
        // indented one step. For example, with depth 2 and an offset of 16px, level becomes 3 and
        // the left margin is 48px.
        int level = 0;
        if(folder.depth != null && folder.depth > 0){
            level = folder.depth;
        }

        float offset = this.context.getResources().getDimension(R.dimen.folder_level_space);
        level++;

        float iconSize = this.context.getResources().getDimension(R.dimen.folder_icon_size);
        // Fresh params each bind replace those from the layout: a square of folder_icon_size,
        // centered vertically, with the computed left margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)iconSize, (int)iconSize);
        params.setMargins((int) (level * offset), 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        folderHolder.icon.setLayoutParams(params);

        return view;
    }

    private View bindSettingView(View view, int childid){
        SettingHolder holder;
        if (view == null || !(view.getTag(R.id.holder_id) instanceof SettingHolder)) {
            view = this.inflater.inflate(R.layout.item_menu_setting, null);
            holder = new SettingHolder();
            holder.name = (TextView) view.findViewById(R.id.setting_name);
            holder.icon = (ImageView) view.findViewById(R.id.setting_icon);
            view.setTag(R.id.holder_id, holder);
        } else {
            holder = (SettingHolder) view.getTag(R.id.holder_id);
        }

        // Setting rows carry no selected state; only the title and icon are bound.
        NavigationItem item = this.settings.get(childid);
        holder.name.setText(item.title);
        holder.icon.setImageResource(item.iconRes);
        return view;
    }

    @Override
    public int getChildrenCount(int groupid) {
        int count = 0;
        ItemKind kind = ItemKind.fromIndex(groupid);
        switch (kind) {
            case ACCOUNT:
                count = this.accounts.size();
                break;
            case FOLDER:
                count = this.folders.size();
                break;
            case SETTING:
                count = this.settings.size();
                break;
        }
        return count;
    }

    @Override
    public Object getGroup(int groupid) {
        // The header array also fixes getGroupCount, so its length decides how many groups are
        // shown.
        return (headers[groupid]);
    }

    @Override
    public int getGroupCount() {
        return this.headers.length;
    }

    @Override
    public long getGroupId(int groupid) {
        return groupid;
    }

    @Override
    public View getGroupView(int groupid, boolean isExpanded,
                             View view, ViewGroup parent) {
        GroupHolder holder;
        // A non-null view is reused by reading its GroupHolder tag, with no check of its class as
        // the child rows do.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_menu_header, null);
            holder = new GroupHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.addButton = (Button) view.findViewById(R.id.add_button);

            view.setTag(R.id.holder_id, holder);
        } else {
            holder = (GroupHolder) view.getTag(R.id.holder_id);
        }

        final String title = (String) getGroup(groupid);

        // A blank title leaves the text that a recycled view already had.
        if (title != null && title.trim().length() > 0) {
            holder.title.setText(title);
        }

        ItemKind kind = ItemKind.fromIndex(groupid);
        switch (kind) {
            // Only the account header shows the add button, wired to the listener passed to the
            // constructor.
            case ACCOUNT:
                holder.title.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addButton.setOnClickListener(clickListener);

                // A new listener is set on each bind, but all of them share the clickCount field.
                // The tenth tap overall throws a RuntimeException, which is not caught here.
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickCount++;
                        if (clickCount == CRASH_TEST_CLICKS) {
                            throw new RuntimeException("Forced exception to test crashlytics.");
                        }
                    }
                });

                // The account header is white, and the other two groups use the menu_background
                // color.
                view.setBackgroundColor(Color.WHITE);
                break;
            case FOLDER:
                if(titleVisible) {
                    holder.title.setVisibility(View.VISIBLE);
                }else{
                    holder.title.setVisibility(View.GONE);
                }
                holder.addButton.setVisibility(View.GONE);
                // Hidden buttons drop their listener so a recycled account header does not keep
                // it.
                holder.addButton.setOnClickListener(null);

                view.setBackgroundColor(this.context.getResources().getColor(R.color.menu_background));
                break;
            case SETTING:
                holder.title.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.GONE);
                holder.addButton.setOnClickListener(null);

                view.setBackgroundColor(this.context.getResources().getColor(R.color.menu_background));
                break;
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupid, int childid) {
        // Every child, including the setting rows, reports as selectable.
        return true;
    }

    /**
     * Caches a header row's views under the holder_id tag.
     */
    static final class GroupHolder {
        protected TextView title;
        protected Button addButton;
    }

    /**
     * Views of a folder row; all four receive the selected state together.
     */
    private static final class FolderHolder {
        protected TextView name;
        protected TextView count;
        protected ImageView icon;
        protected ImageView background;
    }

    /**
     * Views of an account row; the check box mirrors selectedAccount.
     */
    private static final class AccountHolder {
        protected TextView title;
        protected TextView email;
        protected ImageView icon;
        protected CheckBox checkBox;
    }

    private static final class SettingHolder {
        protected TextView name;
        protected ImageView icon;
    }

    private Context context;


    /**
     * Unlike the selection setters, this always rebinds, even when the value is unchanged.
     */
    public void setTitleVisible(final boolean titleVisible) {
        this.titleVisible = titleVisible;
        notifyDataSetChanged();
    }
}
