/*
 * Finishes a track-info request with no fetched details: it closes dialog 3, ends the request and
 * opens dialog 2 showing only the item's title and description, with artist, album, year and
 * comment blank. Here reset runs before the fields are filled.
 */
package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485804_11f997614e_TrackInfoRunnable implements Runnable
{
	final Audioplayer_1584485804_11f997614e outer;
	final AudioItem audioItem;
	Audioplayer_1584485804_11f997614e_TrackInfoRunnable(final Audioplayer_1584485804_11f997614e outer, final AudioItem item)
	{
		this.outer = outer;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.resetTrackInfoDialog();
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		outer.updateTrackInfoDialog();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
