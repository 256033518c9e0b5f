package com.google.firebase.q;

import android.content.Context;

import com.google.firebase.components.q;

/**
 * Provides component definitions that make library version information available to other
 * components.
 */
public class h {

  /**
   * Creates the component definition with the given name and version.
   */
  public static com.google.firebase.components.d_2<?> a(String name, String version) {
    // The name and version are fixed when the definition is created.
    return com.google.firebase.components.d_2.g(
        f_2.a(name, version), f_2.class);
  }

  /**
   * Creates the component definition with the given version-extracting function.
   */
  public static com.google.firebase.components.d_2<?> b(String name, a_2<Context> ctx) {
    // The version is computed by the given function from the Context when the component is built.
    // The name stays fixed.
    return com.google.firebase.components.d_2.h(f_2.class)
        .b(q.i(Context.class))
        .e(container -> f_2.a(name, ctx.a(container.a(Context.class))))
        .c();
  }

  /** Extracts the version from the given type. */
  public interface a_2<T> {
    String a(T input);
  }
}
