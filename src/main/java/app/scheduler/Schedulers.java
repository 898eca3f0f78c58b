package app.scheduler;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

/**
 * Utility class to access RxJava builtin Schedulers and allow overriding with hooks.
 */
public final class Schedulers {

  /**
   * Holds the computation scheduler chosen at class load, with any registered computation hook
   * applied.
   */
  public static final Scheduler scheduler;

  static {
    // Each scheduler kind is passed through its init hook, if one is installed.
    SingleCallable singleCallable = new SingleCallable();
    RxJavaPlugins.initSingleScheduler(singleCallable);

    ComputationCallable computationCallable = new ComputationCallable();
    // Only the computation result is kept; the single, io and new-thread results are built here
    // but dropped.
    scheduler = RxJavaPlugins.initComputationScheduler(computationCallable);

    IoCallable ioCallable = new IoCallable();
    RxJavaPlugins.initIoScheduler(ioCallable);

    // Loads the trampoline scheduler during static init.
    TrampolineScheduler instance = TrampolineScheduler.instance();

    NewThreadCallable newThreadCallable = new NewThreadCallable();
    RxJavaPlugins.initNewThreadScheduler(newThreadCallable);
  }

  /**
   * Applies the computation hook to the stored scheduler on every call, so a hook set after class
   * load still takes effect.
   */
  public static Scheduler getScheduler() {

    Scheduler s = scheduler;

    return RxJavaPlugins.onComputationScheduler(s);
  }

  /**
   * Each holder builds its scheduler only when first read, which happens only when the matching
   * callable runs.
   */
  static final class ComputationHolder {
    public static final Scheduler scheduler = new ComputationScheduler();
  }

  static final class IoHolder {
    public static final Scheduler scheduler = new IoScheduler();
  }

  static final class NewThreadHolder {
    public static final Scheduler scheduler = new NewThreadScheduler();
  }

  static final class SingleHolder {
    public static final Scheduler scheduler = new SingleScheduler();
  }

  static final class ComputationCallable implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return ComputationHolder.scheduler;
    }
  }

  static final class IoCallable implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return IoHolder.scheduler;
    }
  }

  static final class NewThreadCallable implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return NewThreadHolder.scheduler;
    }
  }

  static final class SingleCallable implements Callable<Scheduler> {
    @Override
    public Scheduler call() {
      return SingleHolder.scheduler;
    }
  }
}
