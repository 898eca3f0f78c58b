/*
 * Task success listener that activates the most recently fetched remote config values once a fetch
 * succeeds; the fragment argument is not kept.
 */
package app.busview.listeners;

import org.evvetor.busview.activities.ConfigDetailsActivity;

public class ConfigSuccessListener implements com.google.android.gms.tasks.OnSuccessListener<Void> {

	public ConfigSuccessListener(ConfigDetailsActivity.DebugInfoFragment fragment) {
		//empty
	}
	
	@Override
	public void onSuccess(Void v) {
		com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
	}

}
