package c.b.a.a.i;

import android.content.Context;

import c.b.a.a.i.a0.j.j0;
import c.b.a.a.i.a0.j.m0;
import c.b.a.a.i.a0.j.n0;
import c.b.a.a.i.a0.j.o0;
import c.b.a.a.i.a0.j.p0;
import c.b.a.a.i.a0.j.r0;
import c.b.a.a.i.a0.j.s0;
import c.b.a.a.i.a0.j.u0;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.w;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.x;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.y;

import java.util.concurrent.Executor;

/**
 * Builds the runtime's objects from providers; a() and d() hand out q and w.
 */
final class f_2 extends u {

  private d.a.a_2<Executor> k;

  private d.a.a_2<Context> l_2;

  private d.a.a_2 m;

  private d.a.a_2 n;

  private d.a.a_2 o;

  private d.a.a_2<String> p;

  private d.a.a_2<r0> q;

  private d.a.a_2<com.google.android.datatransport.runtime.scheduling.jobscheduling.t> r;

  private d.a.a_2<y> s;

  private d.a.a_2<c.b.a.a.i.a0.c_2> t;

  private d.a.a_2<com.google.android.datatransport.runtime.scheduling.jobscheduling.u> u;

  private d.a.a_2<w> v_2;

  private d.a.a_2<t> w;

  /**
   * Reachable only through the builder returned by e().
   */
  private f_2(Context context) {

    f(context);

  }

  public static u.a_2 e() {
    return new b_2();
  }

  // wires the providers of the runtime components
  private void f(Context context) {
    // Order matters: each provider is made from fields assigned above it. So l_2 and q must exist
    // before the factories that take them.
    this.k = c.b.a.a.i.w.a.a_2.a(l.a());
    this.l_2 = c.b.a.a.i.w.a.c_2.a(context);
    com.google.android.datatransport.runtime.backends.j backendsFactory = com.google.android.datatransport.runtime.backends.j.a(this.l_2, c.b.a.a.i.c0.c_2.a(), c.b.a.a.i.c0.d_2.a());
    this.m = backendsFactory;
    this.n = c.b.a.a.i.w.a.a_2.a(com.google.android.datatransport.runtime.backends.l.a(this.l_2, backendsFactory));
    this.o = u0.a(this.l_2, m0.a(), o0.a());
    this.p = c.b.a.a.i.w.a.a_2.a(n0.a(this.l_2));
    this.q = c.b.a.a.i.w.a.a_2.a(s0.a(c.b.a.a.i.c0.c_2.a(), c.b.a.a.i.c0.d_2.a(), p0.a(), this.o, this.p));
    c.b.a.a.i.a0.g_2 configFactory = c.b.a.a.i.a0.g_2.b(c.b.a.a.i.c0.c_2.a());
    this.r = configFactory;
    c.b.a.a.i.a0.i schedulingFactory = c.b.a.a.i.a0.i.a(this.l_2, (d.a.a_2) this.q, configFactory, c.b.a.a.i.c0.d_2.a());
    this.s = schedulingFactory;
    this.t = c.b.a.a.i.a0.d_2.a(this.k, this.n, schedulingFactory, (d.a.a_2) this.q, (d.a.a_2) this.q);
    this.u = com.google.android.datatransport.runtime.scheduling.jobscheduling.v.a(this.l_2, this.n, (d.a.a_2) this.q, this.s, this.k, (d.a.a_2) this.q, c.b.a.a.i.c0.c_2.a(), c.b.a.a.i.c0.d_2.a(), (d.a.a_2) this.q);
    this.v_2 = x.a(this.k, (d.a.a_2) this.q, this.s, (d.a.a_2) this.q);
    this.w = c.b.a.a.i.w.a.a_2.a(v.a(c.b.a.a.i.c0.c_2.a(), c.b.a.a.i.c0.d_2.a(), (d.a.a_2) this.t, this.u, this.v_2));
  }

  @Override
  j0 a() {
    return q.get();
  }

  @Override
  t d() {
    return w.get();
  }

  private static final class b_2 implements u.a_2 {

    private Context a;

    @Override
    public u a() {
      c.b.a.a.i.w.a.d_2.a(a, Context.class);
      // Each call builds a new component; t.f keeps only one.
      return new f_2(a);
    }

    @Override
    public u.a_2 b(Context context) {
      c(context);
      return this;
    }

    /**
     * Stores the context and returns this for chaining; b delegates here.
     */
    public b_2 c(Context context) {
      c.b.a.a.i.w.a.d_2.b(context);
      this.a = context;
      return this;
    }
  }
}
