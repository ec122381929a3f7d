package c.b.a.a.i;

import android.content.Context;

import c.b.a.a.i.c0.a_2;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.w;

import java.util.Collections;
import java.util.Set;

public class t implements s {
  private final a_2 b;
  private final a_2 a;
  private final c.b.a.a.i.a0.e_2 c_4;
  private final com.google.android.datatransport.runtime.scheduling.jobscheduling.u d;

  /**
   * volatile so the double-checked locking in f publishes a fully built component to other
   * threads.
   */
  private static volatile u e = null;

  t(
          a_2 clock,
          a_2 uptimeClock,
          c.b.a.a.i.a0.e_2 scheduler,
          com.google.android.datatransport.runtime.scheduling.jobscheduling.u jobInfoScheduler,
          w workInitializer) {
    this.a = clock;
    this.b = uptimeClock;
    this.c_4 = scheduler;
    this.d = jobInfoScheduler;
    // Runs during construction, before the instance is returned.
    workInitializer.a();
  }

  public com.google.android.datatransport.runtime.scheduling.jobscheduling.u e() {
    return this.d;
  }

  @Override
  public void a(o dataToSend, c.b.a.a.h callback) {
    this.c_4.a(dataToSend.f().f(dataToSend.c().c()),
            b(dataToSend), callback);
  }
    public c.b.a.a.g_2 g(g_2 source)
    {
        Set<c.b.a.a.b_2> encodings = d(source);
        p.a_2 builder = p.a();
        builder.b(source.b());
        builder.c(source.c());
        return new q(encodings, builder.a(), this);
    }
    /**
     * Sources of type h supply their own set, exposed read-only; any other source gets only
     * "proto".
     */
    private static Set<c.b.a.a.b_2> d(g_2 source) {
        if (source instanceof h) {
            return Collections.unmodifiableSet(((h) source).a());
        } else {
            return Collections.singleton(c.b.a.a.b_2.b("proto"));
        }
    }
    /**
     * Throws IllegalStateException until f has been called.
     */
    public static t c(){
        u component = e ;
        if (component == null){
            throw new IllegalStateException("Not initialized!");
        }
        return component.d();
    }

    /**
     * Only the first call builds the component; contexts passed later are ignored.
     */
    public static void f(Context context){
        if(e == null){
            synchronized (t.class){
                if(e == null){
                    e = f_2.e()
                            .b(context)
                            .a();
                }
            }
        }
    }
  private j b(o messageToSend) {
    j.a_2 builder = j.a();
    // Both timestamps are read from clock a and uptimeClock b when the message is built.
    builder.i(a.a());
    builder.k(b.a());
    builder.j(messageToSend.g());
    builder.h(new i(messageToSend.b(), messageToSend.d()));
    builder.g(messageToSend.c().a());
    return builder.d();
  }

}
