/*
 * Relays AudioItemLoader callbacks for one audio item to the activity held in outer: progress
 * messages with the error codes become its last error message, and the final LoadResult is
 * forwarded together with the item captured at construction.
 */
package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485804_11f997614e_ResultListener implements AudioItemLoader.LoadCallback
{
	final Audioplayer_1584485804_11f997614e outer;
	final AudioItem audioItem;
	Audioplayer_1584485804_11f997614e_ResultListener(final Audioplayer_1584485804_11f997614e outer, final AudioItem item)
	{
		this.outer = outer;
		audioItem = item;
	}

	@Override
	public final void onUpdate(String message, int percentage)
	{
		// Only codes -3 and -1 replace lastErrorMessage; any other percentage leaves it unchanged.
		if ((percentage == -3) || (percentage == -1))
		{
			outer.lastErrorMessage = message;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		outer.handleLoadResult(audioItem, result);
	}
}
