/*
 * Fades in each successfully loaded image the first time its URI passes through this listener;
 * later loads of the same URI show without animation. The record of shown URIs belongs to this
 * instance only, and the start and failure callbacks do nothing.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Keeps fade-in state per listener instance; only the success callback onLoadingComplete() acts,
 * the other two callbacks are empty.
 */
public class FadeInImageListener extends SimpleImageLoadingListener {

	/**
	 * URIs this instance has already faded in. The list is synchronized, and contains() searches
	 * it linearly.
	 */
	final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());
	
	
	
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		
	}

	
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		
		if (loadedImage!=null) {
			
			// The cast assumes this listener is only attached to loads whose target view is an
			// ImageView.
			final ImageView imageView = (ImageView) view;
			boolean firstDisplay = !shownUris.contains(imageUri);

			// 只在首次显示时播放淡入动画
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				shownUris.add(imageUri);
			}			
		}
	}
	

}
