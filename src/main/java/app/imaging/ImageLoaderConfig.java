package app.imaging;

import android.content.Context;

import c.e.a.b.d_2;
import c.e.a.b.e_2;
import c.e.a.b.j.g_2;

 public class ImageLoaderConfig
{

     public static void initImageLoader(Context context)
    {

        // Applies the built configuration to the shared instance from d_2.j().
        e_2 config = new e_2.b_2(context)
                .w(4)
                .x(4)
                .v(g_2.FIFO)
                .t();
        d_2 imageLoader = d_2.j();
        imageLoader.l(config);
        imageLoader.d(true);
    }

}
