package app.imaging;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import c.e.a.b.j.b_2;
import c.e.a.b.o.c_2;

/**
 * Keeps fade-in state per listener instance; only the success callback a() acts, the other two
 * callbacks are empty.
 */
public class FadeInImageListener extends c_2 {

	final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());
	
	
	
	@Override
	public void b(String imageUri, View view) {
		
	}

	
	@Override
	public void c(String imageUri, View view, b_2 failReason) {

	}

	@Override
	public void a(String imageUri, View view, Bitmap loadedImage) {
		
		if (loadedImage!=null) {
			
			final ImageView imageView = (ImageView) view;
			// The list only grows, so each URI fades in once; later loads of the same URI show
			// without animation.
			boolean firstDisplay = !shownUris.contains(imageUri);

			// 只在首次显示时播放淡入动画
			if (firstDisplay) {
				c.e.a.b.l.b_2.b(imageView, 500);
				shownUris.add(imageUri);
			}			
		}
	}
	

}
