package app.feed.cache;

import com.google.android.gms.tasks.OnSuccessListener;

/** Called when the remote config fetch has succeeded. */
public final class RemoteConfigListener implements OnSuccessListener<Void> {
   /**
    * Runs only after a successful fetch; a failed fetch never reaches this callback.
    */
   @Override
   public void onSuccess(Void x) {
      BusDataRepository.remoteConfig.activateFetched();
   }
}
