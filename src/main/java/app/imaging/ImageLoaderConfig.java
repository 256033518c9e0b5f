/*
 * Sets up the shared Universal Image Loader instance with four worker threads, which take tasks in
 * first-in, first-out order. Network downloads are turned off, so only non-network sources load.
 */
package app.imaging;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

 public class ImageLoaderConfig
{

     public static void initImageLoader(Context context)
    {

        // Applies the built configuration to the shared instance from ImageLoader.getInstance().
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(4)
                .threadPriority(4)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        imageLoader.denyNetworkDownloads(true);
    }

}
