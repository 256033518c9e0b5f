/*
 * Holds, per document, a lazily built worker pool and a page cache of up to 30 entries whose
 * evictions close pages. getExecutor() and getCache() create their object on the first call.
 * shutdownExecutor() stops the pool and waits up to 15 seconds, and isTerminated() reports true
 * when no pool was ever made.
 */
package app.model;

import android.util.Log;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PdfThreadPool {

    private ThreadPoolExecutor executor;
    private PageBitmapCache cache;
    PdfDocumentWrapper document;
    public PdfThreadPool(PdfDocumentWrapper document){
        this.document =document;
    }
    public void shutdownExecutor()
    {
        if(this.executor!=null)
        {
            this.executor.shutdown();
            try {
                this.executor.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public PageBitmapCache getCache() {
        if(cache==null)
        {
            cache = new PageBitmapCache(document, 30);
        }
        return cache;
    }

    public ThreadPoolExecutor getExecutor() {
        if(executor==null)
        {
			int cpus = Runtime.getRuntime().availableProcessors();
			if(cpus>4)
				cpus = 4;

            // The core size is the processor count, capped at 4. Because the deque is unbounded,
            // the pool never starts threads beyond the core size, so the maximum of twice that is
            // not reached. Idle core threads are kept alive.
            executor =  new ThreadPoolExecutor( cpus, cpus*2, 20, TimeUnit.SECONDS,  new LinkedBlockingDeque() )
            {
                @Override
                public void shutdown()
                {
                    super.shutdown();
                    Log.d("debug threadExecutor", "------------------shutdown---------------");
                }

            };

        }
        return executor;
    }

    public boolean isTerminated(){
        try {
            return executor.isTerminated();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void finalize() {
        Log.d("debug PdfThreadPool", "-----------finalize------------");
    }
}
