/*
 * Shows a horizontal strip of PDF page thumbnails. onCreate opens the document from a file path
 * (storage 1) or a content URI (storage 4) using the arguments packed by newInstance, and
 * onCreateView builds the RecyclerView and a single-thread executor. Each bind queues a render job
 * on that executor: the job skips pages far from the visible range, scales the page into the
 * holder's box, renders it off the UI thread and posts the bitmap back. When scrolling stops,
 * visible holders still lacking an image are rebound. onDestroy queues the document close behind
 * pending renders, and page taps are reported through ItemClickListener.
 */
package com.zalratec.textclip.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.FileUtils;
import app.model.FitMode;
import app.model.PdfDocumentWrapper;

import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.PageSize;
import com.shockwave.pdfium.util.Size;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GalleryFragment extends Fragment
{
	private Context context;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private boolean reverse;

	private GalleryAdapter adapter;
	private ItemClickListener itemClickListener;
	private PdfDocumentWrapper document;

	private ExecutorService executor;

	/**
	 * Called from render jobs on the executor thread. The accepted range is the visible range
	 * widened by one on each side: with items 4..7 visible, positions 3 and 8 render and 9 is
	 * skipped. A -1 from either lookup means nothing is laid out yet, so every position is treated
	 * as near.
	 */
	private boolean isPositionNearVisible(int position) {
        int firstPos = layoutManager.findFirstVisibleItemPosition();
        int lastPos = layoutManager.findLastVisibleItemPosition();

        if (firstPos == -1 || lastPos == -1) return true;

        return position >= firstPos - 1 && position <= lastPos + 1;
    }
	
	/**
	 * The keys written here must match the ones read in onCreate, including "isRerverse" exactly
	 * as spelled. Storage 1 uses path and storage 4 uses contentUri.
	 */
	static GalleryFragment newInstance(int storage, String path, String contentUri, String passWord, boolean reverse)
	{
		GalleryFragment fragment = new GalleryFragment();
		
		Bundle args = new Bundle();
        args.putInt("storage", storage);
        args.putString("path", path);
		args.putString("contentUri", contentUri);
		args.putString("passWord", passWord);
		args.putBoolean("isRerverse", reverse);
        fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * A single worker runs renders and the final close one at a time, in submission order. Daemon
	 * threads do not keep the process alive.
	 */
	private void setupExecutor() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
    }

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Kept for resource lookups, the layout manager and dp conversion.
		this.context = context;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int storage = getArguments().getInt("storage");
		String path = getArguments().getString("path");
		String contentUri = getArguments().getString("contentUri");
		String passWord = getArguments().getString("passWord");
		boolean reverse = getArguments().getBoolean("isRerverse");

		// Only storage 1 and storage 4 build a wrapper here.
		if(storage == 1)
		{
			document = new PdfDocumentWrapper(path);
		}
		else if(storage == 4)
		{
			Uri uri = Uri.parse(contentUri);
			document = new PdfDocumentWrapper(uri);
		}
		
		// A failed open is only logged, and the fragment carries on with the wrapper in whatever
		// state it was left.
		try
		{
			document.setPassword(passWord);
			document.open(getContext());
			document.buildPageSizes();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		this.reverse = reverse;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		// The executor is created once and reused if the view is rebuilt.
		if (executor == null)
			setupExecutor();

		recyclerView = (RecyclerView) rootView.findViewById(R.id.frag_gallery_recycler);
		adapter = new GalleryAdapter();
		// When reverse is true, the layout is reversed, so page 0 sits at the far end of the
		// strip.
		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, reverse);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The decoration adds 5dp on each side of every item, which gives 10dp between neighbours.
		recyclerView.addItemDecoration(new SpacingDecoration((int) FileUtils.dpToPx(context, 5)));
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state)
            {
                // Renders skipped while scrolling leave empty thumbnails. Once scrolling stops,
                // visible holders with no drawable, or one with no intrinsic width, are passed to
                // adapter.notifyItemChanged.
                if (state == RecyclerView.SCROLL_STATE_IDLE)
				{
					Log.d("debug  RecyclerView", "-----------------SCROLL_STATE_IDLE--------------");
					int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    
					for(int pos = first; pos <= last; pos++)
				    {
					    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
					    if (holder == null)
						    continue;
					    GalleryAdapter.ThumbViewHolder thumbViewHolder = (GalleryAdapter.ThumbViewHolder)holder;

					    Drawable currentDrawable = thumbViewHolder.thumbnail.getDrawable();
					    if (currentDrawable == null || currentDrawable.getIntrinsicWidth() == -1)
					    {
						    adapter.notifyItemChanged(pos);
					    }
				    }
				    
				}
            }
        });
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		// The adapter is detached first so no new binds queue work. The close is queued behind
		// renders already waiting, and those renders return early once isReleased is true.
		// shutdown lets queued jobs finish but refuses new ones.
		Log.d("debug GalleryFragment", "onDestroy");
		if (recyclerView != null)
			recyclerView.setAdapter(null);
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				document.close();
			}
		});
		executor.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Needs onCreateView to have run, since layoutManager is created there.
	 */
	public void setReverse(boolean isReverse)
	{
	    reverse = isReverse;
		layoutManager.setReverseLayout(isReverse);
	}

	public void setItemClickListener(ItemClickListener listener)
	{
		itemClickListener = listener;
	}
	
	public void scrollToPage(int pageNo, int offset)
	{
		// Only half the given offset is applied: an offset of 200 places the page 100px from the
		// start edge.
		layoutManager.scrollToPositionWithOffset(pageNo, offset / 2);
	}

	private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ThumbViewHolder>
	{
		
		public class ThumbViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{

			public ImageView thumbnail;
			public TextView pageLabel;

			public ThumbViewHolder(View itemView)
			{
				super(itemView);
				thumbnail = itemView.findViewById(R.id.hslide_item_image);
				pageLabel = itemView.findViewById(R.id.hslide_item_txt);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v)
			{
				// The tag holds the adapter position set in onBindViewHolder.
				final int pageNo = (int) this.thumbnail.getTag();
				Log.d("debug ViewHolder Click", String.valueOf(pageNo));
				
				if (itemClickListener != null)
				{
					itemClickListener.onItemSelected(pageNo);
				}
			}
		}
		
		/**
		 * These are view type codes. Landscape pages use the two-page layout and its dimensions,
		 * and all other pages use the one-page layout.
		 */
		private final int spanTwoPage = 2;
        private final int spanOnePage = 1;
		
		@Override
		public void onBindViewHolder(final ThumbViewHolder holder, final int position)
		{
			// The old bitmap is cleared so a recycled holder shows no stale page; the resulting
			// null drawable is also what the idle-scroll check looks for.
			holder.thumbnail.setImageBitmap(null);
			holder.thumbnail.setTag(Integer.valueOf(position));
			holder.pageLabel.setText(String.valueOf(position + 1));

			int width, height;
			if (holder.getItemViewType() == spanTwoPage) 
			{
				width = (int) context.getResources().getDimension(R.dimen.gallery_thumb_2p_width);
				height = (int) context.getResources().getDimension(R.dimen.gallery_thumb_2p_height);
			}
			else
			{
				width = (int) context.getResources().getDimension(R.dimen.gallery_thumb_1p_width);
				height = (int) context.getResources().getDimension(R.dimen.gallery_thumb_1p_height);
			}

			final int finalwidth = width;
			final int finalheight = height;

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try 
					{
						if(document.isReleased())
							return;
		
						// A skipped page stays blank until the idle-scroll listener rebinds it.
						if (!isPositionNearVisible(position))
						{
							Log.d("debug  onBindViewHolder", "-----------------------------skip " + position + "-----------------------");
							return;
						}
					
						Size pageSize = document.getPageSize(position);
						
						// Zero-sized pages are skipped, and no bitmap is created for them.
						if (pageSize.getWidth() == 0 || pageSize.getHeight() == 0)
							return;
						
						PageSize dimensions = FileUtils.calcScaledSize(FitMode.BOTH, pageSize.getWidth(), pageSize.getHeight(), finalwidth, finalheight);
			
						// RGB_565 uses 2 bytes per pixel and has no alpha channel.
						final Bitmap bitmap = Bitmap.createBitmap(dimensions.getWidth(), dimensions.getHeight(), Bitmap.Config.RGB_565);
						
						// The page is opened, rendered into the bitmap and closed, all on the
						// executor thread.
						document.openPage(position);
						document.renderPage(position, bitmap);
						document.closePage(position);
						
						//Android 9 bitmap内存复制
                        final Bitmap displayBitmap;
                        if (Build.VERSION.SDK_INT == 28)
                        {
                            displayBitmap = FileUtils.copyBitmap(bitmap);
                        }
                        else
                        {
							displayBitmap = bitmap;
						}
						
						// The ImageView is updated on the UI thread through post.
						holder.thumbnail.post(new Runnable()
					    {
							@Override
							public void run() 
							{
							    holder.thumbnail.setImageBitmap(displayBitmap);
						    }
					    });
					    
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			};
			
			executor.execute(runnable);
		}

        @Override
        public int getItemViewType(int position)
        {
            // Pages wider than tall, such as 842x595, get spanTwoPage. Square and portrait pages
            // get spanOnePage.
            Size pageSize = document.getPageSize(position);
            if (pageSize.getWidth() > pageSize.getHeight())
            {
                return spanTwoPage;
            }
            else
            {
                return spanOnePage;
            }
        }

		@Override
		public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view;
			
			if (viewType == spanTwoPage)
			{
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_frag_gallery_2p_holder, parent, false);
			}
			else
			{
				view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_frag_gallery_1p_holder, parent, false);
			}
					
			ThumbViewHolder holder = new ThumbViewHolder(view);
			return holder;
		}

		@Override
		public int getItemCount()
		{
			// There is one item per document page.
			return document.getPageCount();
		}
	}

	private class SpacingDecoration extends RecyclerView.ItemDecoration
    {

        private int spacing;

        public SpacingDecoration(int spacing)
        {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Only horizontal offsets are set, so items are spaced side by side with no vertical
            // padding.
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

	/**
	 * Receives the 0-based page index of a tapped thumbnail.
	 */
	public interface ItemClickListener
	{
		void onItemSelected(int pageNo);
	}
}
