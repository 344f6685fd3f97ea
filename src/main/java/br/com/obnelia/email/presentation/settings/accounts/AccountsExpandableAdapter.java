/*
 * Feeds an ExpandableListView from two account lists: each entry of the group list is a group, and
 * the whole child list hangs under whichever group has icon 0. Group and child rows inflate the
 * same layout and cache their views in a holder kept as the row tag, so recycled rows skip
 * findViewById. A group with a logo shows it and hides the arrow, while the icon-less group shows
 * an arrow that flips with its expanded state.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.components.CustomTextView;

import java.util.List;

/**
 * Groups are the entries of the group list. Only the "other" group (the one without an icon) has
 * children, and those are the whole child list.
 */
public final class AccountsExpandableAdapter extends
		BaseExpandableListAdapter {
	
	private final LayoutInflater inflater;
	
	/**
	 * Stored as given, without copying; child positions index childAccounts alone, whatever the
	 * group.
	 */
	private final List<Account> groupAccounts;
	private final List<Account> childAccounts;

	
	@SuppressWarnings("javadoc")
	public AccountsExpandableAdapter(final Context context,
			final List<Account> groupAccountsList,
			final List<Account> childAccountsList) {
		super();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groupAccounts = groupAccountsList;
		this.childAccounts = childAccountsList;
	}

	@Override
	public int getGroupCount() {
		return this.groupAccounts.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int ret = 0;
		
		// The "other" group is the only group added without an icon, wherever the server list puts it.
		if (this.groupAccounts.get(groupPosition).icon == 0) {
			ret = this.childAccounts.size();
		} 
		
		return ret;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupAccount(groupPosition);
	}
	
	/** Get group account */
	public Account getGroupAccount(final int groupPosition) {
		return this.groupAccounts.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because only one group has children, so the child position
		// indexes the child list directly.
		return getChildAccount(childPosition);
	}
	
	/** Get child account */
	public Account getChildAccount(final int childPosition) {
		final Account account = this.childAccounts.get(childPosition);
		return account;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		View ret;
		GroupViewHolder holder;

		// A null convertView means there is no row to reuse: inflate one and store its holder as
		// the tag; otherwise take the holder back from the recycled row.
		if (convertView == null) {
			ret = this.inflater.inflate(R.layout.item_adding_account, null);

			holder = new GroupViewHolder();
			holder.icon = (ImageView)ret.findViewById(R.id.adding_account_icon);
			holder.nameView = (CustomTextView)ret.findViewById(R.id.adding_account_name);
			holder.arrowView = (ImageView)ret.findViewById(R.id.adding_accounts_rigth_icon);
			ret.setTag(holder);
		} else {
			ret = convertView;
			holder = (GroupViewHolder)ret.getTag();
		}

		final Account account = this.groupAccounts.get(groupPosition);
		
		// A positive icon id marks a provider group. Otherwise this is the group with children, so
		// the arrow replaces the logo and shows the close arrow when expanded and the open arrow
		// when collapsed.
		if (account.icon > 0) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(account.icon);
			holder.arrowView.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.arrowView.setVisibility(View.VISIBLE);
			
			if (isExpanded) {
				holder.arrowView.setImageResource(R.drawable.ic_menu_arrow_close);
			} else {
				holder.arrowView.setImageResource(R.drawable.ic_menu_arrow_open);
			}
		}
		
		// The alias wins when set; with the empty default the display name is shown, as for every
		// entry AddingAccountsListActivity builds.
		final String nameText = (!account.alias.isEmpty()) ? account.alias : account.displayName;
		holder.nameView.setText(nameText);
		
		return ret;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View ret;
		ChildViewHolder holder;

		if (convertView == null) {
			ret = this.inflater.inflate(R.layout.item_adding_account, null);

			holder = new ChildViewHolder();
			holder.icon = (ImageView)ret.findViewById(R.id.adding_account_icon);
			holder.nameView = (CustomTextView)ret.findViewById(R.id.adding_account_name);
			holder.arrowView = (ImageView)ret.findViewById(R.id.adding_accounts_rigth_icon);
			ret.setTag(holder);
		} else {
			ret = convertView;
			holder = (ChildViewHolder)ret.getTag();
		}
		
		final Account account = this.childAccounts.get(childPosition);
		
		// In child rows the arrow view carries the account's logo; children built with icon 0 hide
		// it.
		if (account.icon > 0) {
			holder.arrowView.setVisibility(View.VISIBLE);
			holder.arrowView.setImageResource(account.icon);
		} else {
			holder.arrowView.setVisibility(View.GONE);
		}
		
		final String nameText = (!account.alias.isEmpty()) ? account.alias : account.displayName;
		holder.nameView.setText(nameText);

		// Always no icon
		holder.icon.setVisibility(View.INVISIBLE);

		return ret;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows take clicks, which then reach the activity's child click
		// listener.
		return true;
	}
	
	/**
	 * Two holder types with the same fields; each getView casts the recycled tag to its own type.
	 */
	private static final class GroupViewHolder {
		public ImageView icon, arrowView;
		public CustomTextView nameView;
	}
	
	private static final class ChildViewHolder {
		public ImageView icon, arrowView;
		public CustomTextView nameView;
	}
}
