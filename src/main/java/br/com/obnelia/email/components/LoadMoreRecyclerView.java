package br.com.obnelia.email.components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Custom Recycler View that loads more elements when the last element is visible
 */
public class LoadMoreRecyclerView extends RecyclerView {
	
	/*
	 * Class data
	 */
	private static final String LOG_TAG = "LoadMoreRecyclerView";
	
	/*
	 * Local attributes
	 */
	public boolean isLoading = false;
	private OnLoadMoreListener loadMoreListener;
	private int scrollState;
	
	/*
	 * Constructors
	 */
	public LoadMoreRecyclerView (Context context) {
		super(context);
		
		// Register the scroll listener
		this.registerScrollListener();
	}

	public LoadMoreRecyclerView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);

		// Register the scroll listener
		this.registerScrollListener();
	}

	public LoadMoreRecyclerView (Context context, AttributeSet attrs) {
		super (context, attrs);

		// Register the scroll listener
		this.registerScrollListener();
	}
	
	/*
	 * Listeners
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public final void onScrolled(RecyclerView view, int dx, int dy) {
			// Gets the visible, first visible and total item counts
			int visibleItems = view.getChildCount();
			
			// This assumes a LinearLayoutManager; any other layout manager throws a
			// ClassCastException here.
			LinearLayoutManager layoutManager = ((LinearLayoutManager) view.getLayoutManager());
			
			int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			
			int totalItems = layoutManager.getItemCount();
			
			super.onScrolled(view, dx, dy);

			// No load is requested when every item is already visible. For example, with 5
			// children visible and 5 items total, scrolling triggers nothing.
			if (LoadMoreRecyclerView.this.loadMoreListener != null && visibleItems != totalItems) {
				// Check if the last visible item reached the total items
				boolean loadMore = (visibleItems + firstVisibleItem) >= totalItems;
				// Requiring a non-idle scroll state ensures only user or fling scrolling triggers
				// a load, not layout changes.
				if (!isLoading && loadMore && LoadMoreRecyclerView.this.scrollState != SCROLL_STATE_IDLE) {
					isLoading = true;
					notifyLoadMore();
				}
			}
		}
		
		@Override
		public final void onScrollStateChanged (RecyclerView view, int newState) {
			// Notifies the current data set changed when scrolling stops
			if (newState==SCROLL_STATE_IDLE) {
				// This throws if no adapter is set.
				view.getAdapter().notifyDataSetChanged();
			}
			LoadMoreRecyclerView.this.scrollState = newState;
			super.onScrollStateChanged(view, newState);
		}
	};
	
	/*
	 * Class Interface
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener listener){
		this.loadMoreListener = listener;
	}
	
	private void notifyLoadMore() {
		if (this.loadMoreListener != null) {
			this.loadMoreListener.onLoadMore();
		}
	}
	
	private void resetLoading() {
		this.isLoading = false;
	}
	
	/**
	 * Gets the first visible position
	 * @return first visible position
	 */
	public int getFirstVisiblePosition(){
		// This throws a ClassCastException unless the layout manager is a LinearLayoutManager.
		return ((LinearLayoutManager) this.getLayoutManager()).findFirstVisibleItemPosition();
	}
	
	/**
	 * Register the scroll listener
	 */
	private void registerScrollListener(){
		super.addOnScrollListener(this.scrollListener);
	}
	
	/*
	 * Classes and interfaces
	 */
	public interface OnLoadMoreListener {
		void onLoadMore();
	}
	
}
