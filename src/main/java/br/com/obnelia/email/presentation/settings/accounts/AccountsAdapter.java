/*
 * Feeds a list widget with one row per account, showing each account's display name, email and
 * icon resource. The constructor copies the caller's list so later changes to that list do not
 * change what this adapter reports. getView reuses recycled rows through a ViewHolder kept in the
 * row's tag.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.components.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public final class AccountsAdapter
        extends BaseAdapter
{

    private final LayoutInflater inflater;

    private final List<Account> accounts;

    public AccountsAdapter(Context context, List<Account> accounts)
    {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Holds its own ArrayList so getCount and getView stay consistent even if the caller's
        // list is edited after construction.
        this.accounts = new ArrayList<>();
        this.accounts.addAll(accounts);
    }

    @Override
    public int getCount()
    {
        return this.accounts.size();
    }

    public Account getAccount(int position)
    {
        return this.accounts.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return this.getAccount(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids are stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        final ViewHolder holder;

        // A null convertView means no recycled row is available. The row is inflated once and its
        // child views are looked up once, then cached in the tag for later reuse.
        if (convertView == null)
        {

            convertView = this.inflater.inflate(R.layout.item_settings_account_item, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.account_icon);
            holder.title = (CustomTextView) convertView.findViewById(R.id.account_title);
            holder.email = (CustomTextView) convertView.findViewById(R.id.account_email);

            convertView.setTag(holder);

        }
        else
        {
            // The tag set in the branch above is the only thing stored there, so this cast holds
            // for rows this adapter created.
            holder = (ViewHolder) convertView.getTag();
        }

        Account account = this.accounts.get(position);

        holder.title.setText(account.displayName);
        holder.email.setText(account.email);
        holder.icon.setImageResource(account.icon);

        return convertView;

    }

    private static final class ViewHolder
    {
        public ImageView icon;

        public CustomTextView title;

        public CustomTextView email;
    }
}
