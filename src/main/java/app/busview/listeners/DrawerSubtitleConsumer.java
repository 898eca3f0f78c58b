/*
 * RxJava consumer that sets each received value as the drawer activity's action bar subtitle;
 * values must be strings or the cast fails.
 */
package app.busview.listeners;

import org.evvetor.busview.activities.DrawerActivity;

public class DrawerSubtitleConsumer implements io.reactivex.functions.Consumer<Object> {
	
	public final DrawerActivity activity;
	
	public DrawerSubtitleConsumer(DrawerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void accept(Object subtitle) {
		activity.getSupportActionBar().setSubtitle((String)subtitle);
	}

}
