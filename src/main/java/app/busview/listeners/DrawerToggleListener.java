/*
 * Drawer toggle that keeps the base toggle behaviour for the host activity and drawer layout, and
 * asks the drawer activity to resync its state whenever the drawer opens or closes.
 */
package app.busview.listeners;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.evvetor.busview.activities.DrawerActivity;

public class DrawerToggleListener extends androidx.appcompat.app.ActionBarDrawerToggle {

	public final DrawerActivity activity;
	
	public DrawerToggleListener(DrawerActivity activity, Activity hostActivity,
			DrawerLayout drawerLayout, int open, int close) {
		super(hostActivity, drawerLayout, open, close);
		this.activity = activity;
	}
	
	@Override
	public void onDrawerOpened(View drawerView) {
		activity.syncDrawerState();
	}
	
	@Override
	public void onDrawerClosed(View drawerView) {
		activity.syncDrawerState();
	}

}
