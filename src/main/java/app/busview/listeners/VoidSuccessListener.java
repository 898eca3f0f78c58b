package app.busview.listeners;

/**
 * On success, calls a() on the instance returned by b().
 */
public final class VoidSuccessListener implements c.c.b.b.q.e_2<Void> {
	
	@Override
	public void onSuccess(Void v) {
		c.c.c.j.a_2.b().a();
	}

}
