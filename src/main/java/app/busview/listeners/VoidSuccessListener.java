package app.busview.listeners;

/**
 * On success, activates the fetched remote config values.
 */
public final class VoidSuccessListener implements com.google.android.gms.tasks.OnSuccessListener<Void> {
	
	@Override
	public void onSuccess(Void v) {
		com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
	}

}
