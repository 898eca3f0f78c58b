package app.busview.listeners;

import org.evvetor.busview.activities.ConfigDetailsActivity;

/**
 * The fragment argument is ignored; behavior matches VoidSuccessListener.
 */
public class ConfigSuccessListener implements c.c.b.b.q.e_2<Void> {

	public ConfigSuccessListener(ConfigDetailsActivity.DebugInfoFragment fragment) {
		//empty
	}
	
	@Override
	public void onSuccess(Void v) {
		c.c.c.j.a_2.b().a();
	}

}
