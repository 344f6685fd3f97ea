/*
 * Supplies the three rows of the settings list. Labels are read from string resources once, at
 * construction. Each row's icon, extra text and indicator are chosen from its position via
 * SettingsItem. Row views are recycled through a view holder stored in the view's tag. Only the
 * sync-frequency row shows extra text: the short label of the current setting, looked up by
 * SyncFrequency ordinal.
 */
package br.com.obnelia.email.presentation.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.SyncSettings;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.components.CustomTextView;

import java.util.ArrayList;

public final class SettingsAdapter extends BaseAdapter {

    /**
     * Holds the labels in the order addItems adds them; this order must match SettingsItem's
     * position mapping.
     */
    private final ArrayList<String> items = new ArrayList<>();

    // Auxiliary classes
    // ---------------------------------------------------------------------------------------------

    protected static enum SettingsItem {

        MANAGE_ACCOUNTS,
        TERMS_OF_USE,
        SYNC_FREQUENCY;

        /**
         * Maps a list position to its row: 0, 1 and 2 give the three constants in declaration
         * order, and any other position returns null.
         */
        public static SettingsItem fromPosition(int position) {
            SettingsItem item = null;
            switch (position) {
                case 0:
                    item = MANAGE_ACCOUNTS;
                    break;
                case 1:
                    item = TERMS_OF_USE;
                    break;
                case 2:
                    item = SYNC_FREQUENCY;
                    break;
                default:
                    break;
            }
            return item;
        }

    }

    /**
     * Caches the row's child views so a recycled row need not search its layout again.
     */
    private static final class ItemViewHolder {
        public ImageView icon;
        public CustomTextView name;
        public CustomTextView extra;
        public ImageView stepIndicator;
    }

    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    public SettingsAdapter(Context context) {
        addItems(context);
    }

    // Auxiliary tasks
    // ---------------------------------------------------------------------------------------------

    private void addItems(Context context) {
        // The order of adding defines the positions: accounts at 0, terms at 1, sync frequency at
        // 2.
        items.add(context.getResources().getString(R.string.settings_item_manage_accounts));
        items.add(context.getResources().getString(R.string.settings_item_terms_of_use));
        items.add(context.getResources().getString(R.string.settings_item_sync_frequency));
    }

    // BaseAdapter
    // ---------------------------------------------------------------------------------------------

    @Override public final int getCount() {
        return items.size();
    }

    @Override public final Object getItem(int position) {
        return items.get(position);
    }

    @Override public final long getItemId(int position) {
        // The position itself serves as the id; the list is filled only in the constructor, so
        // rows keep their order.
        return position;
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // A null convertView means there is no row to reuse, so the layout is inflated, its
        // children are looked up once and kept in the tag. Otherwise the holder comes back from
        // the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row is not attached here; the list adds the returned
            // view itself.
            convertView = inflater.inflate(R.layout.item_settings, null);
            holder = new ItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.setting_icon);
            holder.name = (CustomTextView) convertView.findViewById(R.id.setting_name);
            holder.extra = (CustomTextView) convertView.findViewById(R.id.setting_extra);
            holder.stepIndicator = (ImageView) convertView.findViewById(R.id.setting_step_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        String label = items.get(position);
        holder.name.setText(label);

        // Every branch sets the visibility of extra and of the step indicator, since a recycled
        // row may still carry another row's state. GONE removes the indicator's space on the
        // accounts row, while INVISIBLE keeps that space on the other rows.
        switch (SettingsItem.fromPosition(position)) {
            case MANAGE_ACCOUNTS:
                holder.icon.setImageResource(R.drawable.item_settings_manage_accounts_selector);
                holder.extra.setVisibility(View.GONE);
                holder.stepIndicator.setImageResource(android.R.drawable.ic_media_play);
                holder.stepIndicator.setVisibility(View.GONE);
                break;
            case TERMS_OF_USE:
                holder.icon.setImageResource(R.drawable.item_settings_terms_of_use_selector);
                holder.extra.setVisibility(View.GONE);
                holder.stepIndicator.setVisibility(View.INVISIBLE);
                break;
            case SYNC_FREQUENCY:
                holder.icon.setImageResource(R.drawable.item_settings_sync_frequency_selector);
                holder.extra.setVisibility(View.VISIBLE);
                final SyncFrequencyOptions.SyncFrequency frequency =
                        SyncFrequencyOptions.SyncFrequency
                                .fromMinutes(SyncSettings.getSyncFrequency());
                // The short array is indexed by enum ordinal, so its entries must follow the enum
                // order. For example, a stored 15 minutes gives FIFTEEN_MINUTES, ordinal 2, so the
                // third short label is shown.
                holder.extra.setText(
                        EmailApplication.getInstance().getResources().getStringArray(R.array
                                .settings_sync_frequency_types_short)[frequency.ordinal()]
                );
                holder.stepIndicator.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        return convertView;
    }

}
