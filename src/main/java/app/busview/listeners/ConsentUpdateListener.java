/*
 * Consent info callback whose update handler and failure handler both do nothing, so consent
 * changes and errors cause no action here; the activity is not kept.
 */
package app.busview.listeners;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

import org.evvetor.busview.activities.DrawerActivity;

public class ConsentUpdateListener implements ConsentInfoUpdateListener {

	public ConsentUpdateListener(DrawerActivity drawerActivity) {
		//empty
	}
	
	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
	}
	
	@Override
	public void onFailedToUpdateConsentInfo(String errorDescription) {
	}

}
