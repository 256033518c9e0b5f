/*
 * Decides which heartbeat kinds are due for a tag by asking a g_2 controller, obtained through the
 * b_2 provider, two questions at one shared timestamp and folding the answers into one of four
 * results. The static b registers this class as a component whose factory builds it from the
 * container's Context and its set of e_2 dependencies. The package-private constructor passes
 * g_2.a(context) inside a lambda to w, and creates a dedicated executor.
 */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Implementation of {@link f_2}. */
public class d_2 implements f_2 {
  /**
   * Gives every executor thread the same fixed name so it can be picked out in thread dumps.
   */
  private static final ThreadFactory a =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  private com.google.firebase.o.b_2<g_2> b;

  private final Set<e_2> c;

  private final Executor d;

  /**
   * With core size 0 and an unbounded queue, ThreadPoolExecutor starts at most one thread, runs
   * queued tasks one at a time in order, and lets that thread end after 30 idle seconds;
   * g_2.a(context) runs only when the lambda is invoked.
   */
  d_2(Context context, Set<e_2> heartBeatDependencies) {
    this(
        new w(() -> g_2.a(context)),
        heartBeatDependencies,
        new ThreadPoolExecutor(
            /*corePoolSize=*/ 0,
            /*maximumPoolSize=*/ 1,
            /*keepAliveTime=*/ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            a));
  }

  /**
  * Provides the component definition for {@link f_2}.
  *
  * @return A component of type {@link f_2}
  */
  public static com.google.firebase.components.d_2<f_2> b() {
    return com.google.firebase.components.d_2.a(f_2.class)
        .b(q.i(Context.class))
        .b(q.j(e_2.class))
        .e(container -> new d_2(container.a(Context.class), container.b(e_2.class)))
        .c();
  }

  d_2(
      com.google.firebase.o.b_2<g_2> heartBeatController,
      Set<e_2> heartBeatDependencies,
      Executor executor) {
    this.b = heartBeatController;
    this.c = heartBeatDependencies;
    this.d = executor;
  }

  @Override
  public f_2.a_2 a(String heartBeatTag) {
    // One timestamp serves both checks, so they judge the same instant.
    long millis = System.currentTimeMillis();

    final boolean shouldSendSdkHeartbeat = (b.get()).d(heartBeatTag, millis);

    final boolean shouldSendGlobalHeartbeat = (b.get()).c(millis);

    // Example: d true and c false gives SDK, c true alone gives GLOBAL, and both false gives NONE.
    if (shouldSendSdkHeartbeat && shouldSendGlobalHeartbeat) {
      return f_2.a_2.COMBINED;
    } else if (shouldSendGlobalHeartbeat) {
      return f_2.a_2.GLOBAL;
    } else if (shouldSendSdkHeartbeat) {
      return f_2.a_2.SDK;
    } else {
      return f_2.a_2.NONE;
    }
  }
}
