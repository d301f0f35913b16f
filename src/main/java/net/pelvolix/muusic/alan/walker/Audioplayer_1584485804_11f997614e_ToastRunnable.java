package net.pelvolix.muusic.alan.walker;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. The info fields and trackInfoShown are left
 * untouched.
 */
final class Audioplayer_1584485804_11f997614e_ToastRunnable implements Runnable
{
	final Audioplayer_1584485804_11f997614e outer;
	Audioplayer_1584485804_11f997614e_ToastRunnable(final Audioplayer_1584485804_11f997614e activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
