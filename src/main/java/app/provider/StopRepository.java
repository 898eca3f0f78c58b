/*
 * Turns route selections pushed into a BehaviorSubject into resolved selections: each one is
 * passed through StopResolver on the computation scheduler. The subject holds the latest selection
 * for new subscribers, and the resolver reads the shared ContentResolver through getResolver.
 */
package app.provider;

import android.content.ContentResolver;
import android.content.Context;

import app.bus.RouteSelection;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

public final class StopRepository {

  public final Context context;
  public final ContentResolver resolver;
  public final Observable<RouteSelection> stopsObservable;
  public final BehaviorSubject<RouteSelection> selections;

  public StopRepository(Context applicationContext) {
    // Keeping the application context means the repository does not hold on to the caller's own
    // context.
    this.context = applicationContext.getApplicationContext();
    this.resolver = this.context.getContentResolver();
    this.selections = BehaviorSubject.create();
    // Every selection is resolved on the computation scheduler before subscribers see it.
    this.stopsObservable = selections.observeOn(Schedulers.computation())
        .map(new StopResolver(this));
  }

  public static ContentResolver getResolver(StopRepository repository) {
    return repository.resolver;
  }

  public Observable<RouteSelection> getStops() {
    return stopsObservable;
  }
}
