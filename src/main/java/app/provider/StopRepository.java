package app.provider;

import android.content.ContentResolver;
import android.content.Context;

import app.bus.RouteSelection;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subjects.BehaviorSubject;

import app.scheduler.Schedulers;

public final class StopRepository {

  public final Context context;
  public final ContentResolver resolver;
  public final Observable<RouteSelection> stopsObservable;
  public final BehaviorSubject<RouteSelection> selections;

  public StopRepository(Context applicationContext) {
    // Keeps the application context, not the caller's, so holding it for the repository's lifetime
    // does not retain an activity.
    this.context = applicationContext.getApplicationContext();
    this.resolver = this.context.getContentResolver();
    this.selections = BehaviorSubject.create();
    Scheduler scheduler = Schedulers.scheduler;
    // an installed scheduler hook replaces the default scheduler
    // Every selection fed into the cache builder is resolved on the chosen scheduler before
    // subscribers see it.
    this.stopsObservable = selections.observeOn(RxJavaPlugins.onComputationScheduler(scheduler))
        .map(new StopResolver(this));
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
