package app.scheduler;

import c.c.b.b.e.c.r;

import d.b.d.f.j;
import d.b.d.f.k;

import java.util.concurrent.Callable;

/**
 * Utility class to access RxJava builtin Schedulers and allow overriding with hooks.
 */
public final class Schedulers {

  /**
   * Holds the computation scheduler chosen at class load, with any registered computation hook
   * applied.
   */
  public static final d.b.c_2 scheduler;

  static {
    // Each scheduler kind follows the same steps: null check, read its init hook, then pass the
    // callable either straight or through the hook.
    SingleCallable singleCallable = new SingleCallable();
    d.b.d.b.b_2.a(singleCallable, "Scheduler Callable can't be null");
    d.b.c.c_2 singleHook = r.o;
    if (singleHook == null) {
      r.a(singleCallable);
    } else {
      r.a(singleHook, singleCallable);
    }

    ComputationCallable computationCallable = new ComputationCallable();
    d.b.d.b.b_2.a(computationCallable, "Scheduler Callable can't be null");
    d.b.c.c_2 computationHook = r.n;
    // Only the computation result is kept; the single, io and new-thread results are built here
    // but dropped.
    scheduler = computationHook == null ? r.a(computationCallable) : r.a(computationHook, computationCallable);

    IoCallable ioCallable = new IoCallable();
    d.b.d.b.b_2.a(ioCallable, "Scheduler Callable can't be null");
    d.b.c.c_2 ioHook = r.p;
    if (ioHook == null) {
      r.a(ioCallable);
    } else {
      r.a(ioHook, ioCallable);
    }

    // Reading this field forces class k to load during static init.
    k instance = k.a;

    NewThreadCallable newThreadCallable = new NewThreadCallable();
    d.b.d.b.b_2.a(newThreadCallable, "Scheduler Callable can't be null");
    d.b.c.c_2 newThreadHook = r.q;
    if (newThreadHook == null) {
      r.a(newThreadCallable);
    } else {
      r.a(newThreadHook, newThreadCallable);
    }
  }

  /**
   * Applies the hook in r.r to the stored scheduler on every call, so a hook set after class load
   * still takes effect.
   */
  public static d.b.c_2 getScheduler() {

    d.b.c_2 s = scheduler;

    d.b.c.c_2 f = r.r;
    if (f != null) {
      return (d.b.c_2) r.b(f, s);
    }
    return s;
  }

  /**
   * Each holder builds its scheduler only when first read, which happens only when the matching
   * callable runs.
   */
  static final class ComputationHolder {
    public static final d.b.c_2 scheduler = new d.b.d.f.a_2();
  }

  static final class IoHolder {
    public static final d.b.c_2 scheduler = new d.b.d.f.b_2();
  }

  static final class NewThreadHolder {
    public static final d.b.c_2 scheduler = new d.b.d.f.c_2();
  }

  static final class SingleHolder {
    public static final d.b.c_2 scheduler = new j();
  }

  static final class ComputationCallable implements Callable<d.b.c_2> {
    @Override
    public d.b.c_2 call() {
      return ComputationHolder.scheduler;
    }
  }

  static final class IoCallable implements Callable<d.b.c_2> {
    @Override
    public d.b.c_2 call() {
      return IoHolder.scheduler;
    }
  }

  static final class NewThreadCallable implements Callable<d.b.c_2> {
    @Override
    public d.b.c_2 call() {
      return NewThreadHolder.scheduler;
    }
  }

  static final class SingleCallable implements Callable<d.b.c_2> {
    @Override
    public d.b.c_2 call() {
      return SingleHolder.scheduler;
    }
  }
}
