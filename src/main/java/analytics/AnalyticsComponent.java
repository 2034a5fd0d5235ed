/*
 * Shared factory whose a method fetches three dependencies from the given container and passes
 * them, in that order, to c5.b_2.d.
 */
package analytics;

import android.content.Context;

import e5.e_2;
import e5.h_2;

public final class AnalyticsComponent implements h_2 {

  public static final h_2 COMPONENT = new AnalyticsComponent();

  @Override
  public final Object a(e_2 container) {
    return c5.b_2.d(
        container.a(c5.a_2.class),
        container.a(Context.class),
        container.a(a6.d_2.class));
  }
}
