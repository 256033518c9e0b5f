/*
 * Runs a left drawer with a two-tab ViewPager: a book index and a bookmark list. The host supplies
 * data through setIndexItems and loadBookmarks, and showTab then builds the pager, whose adapters
 * share the fragment's indexItems and bookmarks lists. refreshIndexPages and refreshBookmarkPages
 * work out page numbers from a PageLayout on a background thread, then post notifyDataSetChanged
 * to the UI thread. Selections, edits and deletions are passed to IndexListener, and a selection
 * closes the drawer after 150ms. Closing the drawer hides the host BookActivity's sidePanel.
 */
package com.zalratec.textclip.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.DbConnection;
import app.database.FileUtils;
import app.database.MemoDao;

import com.zalratec.textclip.FileType.EpubFile;
import com.zalratec.textclip.FileType.PageLayout;
import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.ReadPosition;
import com.zalratec.textclip.etc.SavedState;
import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.widget.BookmarkDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class IndexFragment extends Fragment
{

	Context context;
	View rootView;
	DrawerLayout drawerLayout;
	FrameLayout frameLayout;
	ListView indexList;
	ListView bookmarkList;
	IndexAdapter indexAdapter;
	BookmarkAdapter bookmarkAdapter;

	ArrayList<ReadPosition> indexItems = new ArrayList<>();
	ArrayList<com.zalratec.textclip.etc.SavedState> bookmarks = new ArrayList<>();
	IndexListener listener;

	private void setupDrawer()
	{
		// The host context must be a BookActivity, since both callbacks cast it to reach
		// sidePanel.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this.getActivity(),
				drawerLayout, R.string.empty_string, R.string.empty_string)
		{
			@Override
			public void onDrawerStateChanged(int newState)
			{
				// A right edge of 0 means the drawer panel has settled fully off-screen, so idle
				// here counts as a close.
				if (newState == DrawerLayout.STATE_IDLE)
				{
					//关闭抽屉事件
					if (frameLayout.getRight() == 0)
					{
						frameLayout.post(new Runnable() {
								@Override
								public void run()
								{
									BookActivity activity = (BookActivity) context;
									activity.sidePanel.setVisibility(View.INVISIBLE);
								}
							});
					}
				}

			}
			@Override
			public void onDrawerClosed(View drawerView)
			{
				BookActivity activity = (BookActivity) context;
				activity.sidePanel.setVisibility(View.INVISIBLE);
			}
		}; 
		
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}
	
	/**
	 * Page numbers are computed off the UI thread and the adapter is notified back on it. floor
	 * finds the last page start at or before the bookmark; indexOf plus one gives a 1-based page.
	 * With offsets [0, 1200, 2500] and position 1300, floor is 1200, index 1, pageNo 2. A
	 * position before every offset gives floor null, indexOf -1, pageNo 0.
	 */
	public void refreshBookmarkPages(final PageLayout layout)
	{
		// The background loop walks a copy of the list, but the bookmark objects themselves are
		// shared, so the adapter sees the updated numbers.
		final ArrayList<com.zalratec.textclip.etc.SavedState> items = new ArrayList<>(bookmarks);
		Thread thread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					ArrayList<Integer> pageOffsets = layout.getOffsets();
					TreeSet<Integer> pageTree = layout.getSortedOffsets();
					
					for (int i = 0; i < items.size(); i++)
					{
						com.zalratec.textclip.etc.SavedState bookmark = items.get(i);
						Integer offset = pageTree.floor(bookmark.position);
						// The page number is kept in backgroundColor, which
						// BookmarkAdapter.getView shows as the page text.
						bookmark.backgroundColor = pageOffsets.indexOf(offset) + 1;
					}
					
					rootView.post(new Runnable() {
							@Override
							public void run()
							{
								if (bookmarkAdapter != null)
								{
									bookmarkAdapter.notifyDataSetChanged();
								}

							}
						});
				}
			});
		
		thread.start();
	}
	
	public void refreshBookmarks()
	{
		if (bookmarkAdapter != null)
		{
			bookmarkAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Like refreshBookmarkPages, but the page number stays 0-based: charNo 2600 with offsets [0,
	 * 1200, 2500] gives pageNo 2, and no matching offset gives -1. Item i is paired with
	 * epub.getTocOffset(i), so indexItems must follow the book's index order.
	 */
	public void refreshIndexPages(final EpubFile epub, final PageLayout layout)
	{
		Thread thread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					ArrayList<Integer> pageOffsets = layout.getOffsets();
					TreeSet<Integer> pageTree = layout.getSortedOffsets();
					
					for (int i = 0; i < indexItems.size(); i++)
					{
						ReadPosition index = indexItems.get(i);
						int charNo = epub.getTocOffset(i);
						Integer offset = pageTree.floor(charNo);
						int pageNo = pageOffsets.indexOf(offset);
						// start holds the character offset and end holds the 0-based page.
						// IndexAdapter shows end + 1 and hides the number when end is -1.
						index.setStart(charNo);
						index.setEnd(pageNo);
					}
					
					rootView.post(new Runnable() {
							@Override
							public void run()
							{
								if (indexAdapter != null)
								{
									indexAdapter.notifyDataSetChanged();
								}

							}
						});
				}
			});
		
		thread.start();

		
	}
	
	public void showTab(int index)
	{
		// A fresh adapter is set on each call, which rebuilds both tabs and replaces indexAdapter
		// and bookmarkAdapter.
		ViewPager viewPager = rootView.findViewById(R.id.frag_index_pager);
        viewPager.setAdapter(new IndexPagerAdapter());
		// Only index 0 changes the selection, and it moves to page 1, the bookmark tab.
		if (index == 0)
			viewPager.setCurrentItem(1);
	}
	
	public void closeDrawer()
	{
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	public void loadBookmarks(long bookId, String profile)
	{
		DbConnection connection = new DbConnection(context, false);
		MemoDao dao = new MemoDao(connection.getDb());
		// profile is passed straight to findByFileAndName along with bookId.
		com.zalratec.textclip.etc.SavedState[] bookmarks = dao.findByFileAndName(bookId, profile);
		connection.close();

		// The list is refilled in place because the adapters hold this same list object. Nothing
		// is notified here, so refreshBookmarks or refreshBookmarkPages must follow.
		this.bookmarks.clear();
		this.bookmarks.addAll(Arrays.asList(bookmarks));
	}
	
	public void selectBookmarkTab()
	{
		ViewPager viewPager = rootView.findViewById(R.id.frag_index_pager);
		viewPager.setCurrentItem(1);
	}
	
	public void setIndexItems(ArrayList<ReadPosition> indexItems)
	{
		// Refilled in place for the same reason as bookmarks. refreshIndexPages pairs item i with
		// TOC entry i, so order matters.
		this.indexItems.clear();
		this.indexItems.addAll(indexItems);
	}
	
	public void setListener(IndexListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Reads drawerLayout, so it needs onCreateView to have run.
	 */
	public Boolean isDrawerOpen()
	{
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	public void openDrawer()
	{
		drawerLayout.openDrawer(Gravity.LEFT);
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onAttach(Activity context)
	{
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("debug IndexFragment", "---------onCreateView----------");
		
		rootView = inflater.inflate(R.layout.fragment_index, container, false);

		drawerLayout = rootView.findViewById(R.id.frag_index_drawer_layout);
		frameLayout = rootView.findViewById(R.id.frag_index_frame_layout);
		setupDrawer();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	private class IndexPagerAdapter extends PagerAdapter
	{
		private LayoutInflater inflater;
		
		IndexPagerAdapter()
		{
			// Built from the attached context, so the fragment must be attached before showTab is
			// called.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public int getCount()
		{
			// There are two fixed pages: 0 is the index and 1 is the bookmarks.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			if (position == 0)
				return getResources().getString(R.string.index_tab_index);
			else if (position == 1)
				return getResources().getString(R.string.index_tab_bookmark);
			else
				return null;

		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager destroy and re-instantiate its pages whenever the
			// adapter is notified.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key, so the check is plain
			// equality.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View item = null;
			
			// 目次
			if (position == 0)
			{
				item = inflater.inflate(R.layout.item_tab_index, container, false);
				
				ListView listView = item.findViewById(R.id.item_tab_index_list);
				IndexAdapter adapter = new IndexAdapter(indexItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
							ReadPosition index = indexItems.get(position);
							// listener has no null check, so setListener must be called before any
							// row is tapped.
							listener.onIndexSelected(index);
							
							// The drawer closes after a 150ms delay.
							drawerLayout.postDelayed(new Runnable() {
									@Override
									public void run()
									{
										closeDrawer();
									}
								}, 150);
						}
					});
				
				// The empty-state text stays visible only when there are no index entries at build
				// time. This tab has no observer to update it later.
				if (adapter.getCount() > 0) {
					TextView state = item.findViewById(R.id.item_tab_index_state);
					state.setVisibility(View.GONE);
				}
				
				// These fields are replaced on every instantiation, so the refresh methods always
				// notify the most recently built tab.
				indexList = listView;
				indexAdapter = adapter;
			}

			// ブックマーク
			if (position == 1)
			{
				item = inflater.inflate(R.layout.item_tab_bookmark, container, false);
				ListView listView = item.findViewById(R.id.item_tab_bookmark_list);
				final BookmarkAdapter adapter = new BookmarkAdapter(bookmarks);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							final com.zalratec.textclip.etc.SavedState bookmark = bookmarks.get(position);
							listener.onBookmarkSelected(bookmark);
							
							drawerLayout.postDelayed(new Runnable() {
									@Override
									public void run()
									{
										closeDrawer();
									}
								}, 150);
						}
					});
				
				final TextView stateText = item.findViewById(R.id.item_tab_bookmark_state);
				if (adapter.getCount() > 0) {
					stateText.setVisibility(View.GONE);
				}

				final BookmarkAdapter finalAdapter = adapter;
				// This observer keeps the empty-state text in step with later changes such as
				// deletions. When the list becomes empty, the text fades in over 200ms.
				adapter.registerDataSetObserver(new DataSetObserver() {
						@Override
						public void onChanged()
						{
							super.onChanged();
							Log.d("debug DataSetObserver", "BookmarkAdapter onChanged:" + finalAdapter.getCount());
							if (finalAdapter.getCount() > 0) {
								stateText.setVisibility(View.GONE);
							} else
							{
								Animation anim = new AlphaAnimation(0, 1);
								anim.setDuration(200);
								stateText.startAnimation(anim);
								stateText.setVisibility(View.VISIBLE);
							}
						}
					});
				
				
				bookmarkList = listView;
				bookmarkAdapter = adapter;
				
			}
			
			container.addView(item);
			return item;
		}
	}

	private class IndexAdapter extends BaseAdapter
	{

		ArrayList<ReadPosition> indexItems;

		IndexAdapter(ArrayList<ReadPosition> indexItems)
		{
			this.indexItems = indexItems;
		}

		@Override
		public int getCount()
		{
			return indexItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself; callers read indexItems directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.item_tab_index_row, null);
			}

			ReadPosition index = indexItems.get(position);
			if (index != null)
			{
				TextView index1 = row.findViewById(R.id.item_tab_index1_txt);
				TextView index2 = row.findViewById(R.id.item_tab_index2_txt);
				index1.setText(index.getTitle());
				// end holds the 0-based page from refreshIndexPages, so it is shown 1-based.
				index2.setText(String.valueOf(index.getEnd() + 1));

				if (index.getEnd() == -1)
					index2.setVisibility(View.INVISIBLE);
				else
					index2.setVisibility(View.VISIBLE);

				if (index.getLevel() == 0)
				{
					index1.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					index1.setTypeface(null, Typeface.NORMAL);
				}

				// The indent grows with level. The dp value is truncated before multiplying, so at
				// a density where 14dp is 14px, level 0 gets 14px and level 2 gets 42px. Level 0
				// entries are also bold.
				int left = (int) FileUtils.dpToPx(context, 14) * (index.getLevel() + 1);
				index1.setPadding(left, 0, 0, 0);
			}

			return row;
		}
	}

	class BookmarkAdapter extends BaseAdapter
	{

		ArrayList<com.zalratec.textclip.etc.SavedState> bookmarks;

		BookmarkAdapter(ArrayList<com.zalratec.textclip.etc.SavedState> bookmarks)
		{
			this.bookmarks = bookmarks;
		}

		@Override
		public int getCount()
		{
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.item_tab_bookmark_row, null);
			}

			TextView pageNo = row.findViewById(R.id.item_tab_bookmark_pageno_txt);
			TextView percent = row.findViewById(R.id.item_tab_bookmark_percent_txt);
			TextView memoTxt = row.findViewById(R.id.item_tab_bookmark_memo_txt);
			TextView content = row.findViewById(R.id.item_tab_bookmark_content_txt);
			ImageButton overflowButton = row.findViewById(R.id.item_tab_bookmark_overlow_btn);

			final com.zalratec.textclip.etc.SavedState bookmark = bookmarks.get(position);
			pageNo.setText(String.valueOf(bookmark.backgroundColor)); // 页码

			// spacing is shown as the reading progress percentage.
			percent.setText(bookmark.spacing + "%"); // 进度

			memoTxt.setText(String.valueOf(bookmark.text)); // 标签
			if (bookmark.text == null || bookmark.text.isEmpty())
			{
				memoTxt.setVisibility(View.GONE);
			}
			else
			{
				memoTxt.setVisibility(View.VISIBLE);
			}

			content.setText(bookmark.bookPath); // 摘录
			if (bookmark.bookPath.isEmpty())
			{
				content.setVisibility(View.GONE);
			}
			else
			{
				content.setVisibility(View.VISIBLE);
			}

			// format 1 uses the theme background and the memo's text colours. Any other format
			// uses startOffset as the background colour, with a text colour taken from
			// SelectionSpan.getContrastTextColor on the memo's text colour.
			if (bookmark.format == 1)
			{
				//框色
				content.setBackgroundColor(FileUtils.getThemeAttrData(context, R.attr.bookmark_row_text_bg));
				//文本颜色
				content.setTextColor(memoTxt.getTextColors());
			}
			else
			{
				content.setBackgroundColor(bookmark.startOffset);
				content.setTextColor(SelectionSpan.getContrastTextColor(memoTxt.getCurrentTextColor()));
			}

			if (bookmark.bookmarked)
			{
				// Only the strike-through bit is set or cleared, so other paint flags survive when
				// rows are recycled.
				content.setPaintFlags(content.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else
			{
				content.setPaintFlags(content.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			//更多按钮
			overflowButton.setFocusable(false);

			// A new popup is built on each getView call and bound to this row's bookmark. The
			// location item is removed from it.
			final android.widget.PopupMenu popup = new android.widget.PopupMenu(context, overflowButton); 
			popup.getMenuInflater().inflate(R.menu.menu_popup_memo, popup.getMenu());
			popup.getMenu().removeItem(R.id.menu_bookmark_location);
			popup.setOnMenuItemClickListener(new BookmarkMenuListener(this, bookmark));

			overflowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						popup.show();
					}
				});

			return row;
		}

		class BookmarkMenuListener implements android.widget.PopupMenu.OnMenuItemClickListener
		{
			BookmarkAdapter adapter;
			com.zalratec.textclip.etc.SavedState bookmark;

			BookmarkMenuListener(BookmarkAdapter adapter, com.zalratec.textclip.etc.SavedState bookmark)
			{
				this.adapter = adapter;
				this.bookmark = bookmark; 
			}

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.menu_bookmark_Delete:
						// 删除
						DbConnection connection = new DbConnection(context, true);
						MemoDao dao = new MemoDao(connection.getDb());
						dao.deleteItem(bookmark);
						connection.close();

						bookmarks.remove(bookmark);
						adapter.notifyDataSetChanged();
						
                        // 书签更新事件
						if (bookmark.format == 1)
						{
							listener.onBookmarksChanged();
						}

                        // 文本选择删除事件
						if (bookmark.format == 2)
							listener.onBookmarkDeleted(bookmark);

						return true;

					case R.id.menu_bookmark_Edit:
						// 编辑
						new BookmarkDialog(context, bookmark, new EditDoneCallback(this));
						return true;
					default:
						// Unknown items are still reported as handled.
						return true;
				}
			}

			class EditDoneCallback implements BookmarkDialog.OnFinishedListener
			{
				BookmarkMenuListener menuListener;

				EditDoneCallback(BookmarkMenuListener menuListener)
				{
					this.menuListener = menuListener;
				}

				@Override
				public void onFinished()
				{
					// The row is refreshed, then the same format split as deletion applies: format
					// 1 triggers onBookmarksChanged and format 2 triggers onBookmarkEdit.
					menuListener.adapter.notifyDataSetChanged();
					
					if (menuListener.bookmark.format == 1)
					{
						listener.onBookmarksChanged();
					}
					
					if (menuListener.bookmark.format == 2)
					{
						listener.onBookmarkEdit(menuListener.bookmark);
					}
				}
			}
		}
	}

	/**
	 * The host implements this interface to act on drawer choices and on bookmark changes made
	 * here.
	 */
	public interface IndexListener
	{

		void onIndexSelected(ReadPosition index);

		void onBookmarksChanged();
		
		void onBookmarkEdit(com.zalratec.textclip.etc.SavedState bookmark);
		
		void onBookmarkDeleted(com.zalratec.textclip.etc.SavedState bookmark);
		
		void onBookmarkSelected(com.zalratec.textclip.etc.SavedState bookmark);
	}
}
