package app.provider;

import android.content.ContentResolver;
import android.content.Context;

import app.bus.RouteSelection;

import c.c.b.b.e.c.r;

import d.b.Observable;
import d.b.Scheduler;
import d.b.c.Function;
import app.scheduler.Schedulers;

public final class StopRepository {

  public final Context context;
  public final ContentResolver resolver;
  public final Observable<RouteSelection> stopsObservable;
  public final d.b.f.a_2<RouteSelection> cacheBuilder;

  public StopRepository(Context applicationContext) {
    // Keeps the application context, not the caller's, so holding it for the repository's lifetime
    // does not retain an activity.
    this.context = applicationContext.getApplicationContext();
    this.resolver = this.context.getContentResolver();
    this.cacheBuilder = new d.b.f.a_2<>();
    Scheduler scheduler = Schedulers.a;
    // an installed scheduler hook replaces the default scheduler
    Function handler = r.r;
    // Every selection fed into the cache builder is resolved on the chosen scheduler before
    // subscribers see it.
    this.stopsObservable = cacheBuilder.a(handler != null ? (Scheduler) r.b(handler, scheduler) : scheduler)
        .a(new StopResolver(this));
  }

  /**
   * Static accessor used by StopResolver to reach the resolver.
   */
  public static ContentResolver getResolver(StopRepository repository) {
    return repository.resolver;
  }

  public Observable<RouteSelection> getStops() {
    return stopsObservable;
  }
}
