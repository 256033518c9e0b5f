/*
 * Encodes objects to JSON text by handing each value, with both class-keyed encoder maps, the
 * fallback encoder and the null-skipping flag, to a new e_2 writer on every call. The two
 * registration methods each put an encoder in one map and remove the class from the other, so a
 * class sits in at most one map. The constructor preloads encoders for String, Boolean and Date.
 * The encoder returned by f reads the maps and settings at each call, so registrations made after
 * f still apply to it.
 */
package com.google.firebase.l.i;

import com.google.firebase.l.f_2;
import com.google.firebase.l.g_2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Builds JSON encoders from the registered object and value encoders. */
public final class d_2 implements com.google.firebase.l.h.b_2<d_2> {

  /**
   * Fallback used when a class has no registered encoder: it throws, naming the value's canonical
   * class name in the message.
   */
  private static final com.google.firebase.l.d_2<Object> a =
      (value, ctx) -> {
        throw new com.google.firebase.l.b_2(
            "Couldn't find encoder for type " + value.getClass().getCanonicalName());
      };

  private static final f_2<String> b = (value, ctx) -> ctx.d(value);

  private static final f_2<Boolean> c = (value, ctx) -> ctx.e(value);

  private static final b_2 d = new b_2();

  private final Map<Class<?>, com.google.firebase.l.d_2<?>> e = new HashMap<>();

  private final Map<Class<?>, f_2<?>> f = new HashMap<>();

  private com.google.firebase.l.d_2<Object> g = a;

  private boolean h = false;

  public d_2() {
    m(String.class, b);
    m(Boolean.class, c);
    m(Date.class, d);
  }

  public com.google.firebase.l.a_2 f() {
    return new com.google.firebase.l.a_2() {
      @Override
      public String a(Object value) {
        StringWriter stringWriter = new StringWriter();
        try {
          b(value, stringWriter);
        } catch (IOException e) {
          // StringWriter never throws exception.
        }
        return stringWriter.toString();
      }

      @Override
      public void b(Object value, Writer writer) throws IOException {
        // A fresh writer is built per call from the live maps and fields, not from copies taken
        // when f ran.
        e_2 jsonValueWriter = new e_2(writer, d_2.this.e, d_2.this.f, d_2.this.g, d_2.this.h);

        jsonValueWriter.i(value, false);
        jsonValueWriter.r();
      }
    };
  }

  public d_2 g(com.google.firebase.l.h.a_2 configurator) {
    configurator.a(this);
    return this;
  }

  /**
   * Stored until each later encode call passes it to the new writer; it defaults to false.
   */
  public d_2 h(boolean ignoreNullValues) {
    this.h = ignoreNullValues;
    return this;
  }

  @Override
  public <T> d_2 a(Class<T> clazz, com.google.firebase.l.d_2<? super T> encoder) {
    e.put(clazz, encoder);
    // Removing the class from the other map keeps it registered under one kind only; a later call
    // to m for the same class reverses this.
    f.remove(clazz);
    return this;
  }

  public <T> d_2 m(Class<T> clazz, f_2<? super T> encoder) {
    f.put(clazz, encoder);
    e.remove(clazz);
    return this;
  }

  /** Encoder that encodes {@link Date} instances as UTC timestamp strings. */
  private static final class b_2 implements f_2<Date> {

    /**
     * Example: new Date(0) formats as 1970-01-01T00:00:00.000Z once the UTC zone below is set; the
     * fixed locale keeps output independent of the device locale.
     */
    private static final DateFormat a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date value, g_2 ctx) throws IOException {
      ctx.d(a.format(value));
    }
  }
}
