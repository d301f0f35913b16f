/*
 * Finishes a track-info request once a TrackInfo arrives: it closes dialog 3, ends the request,
 * fills the info fields, marks info as shown and opens dialog 2. Artist, album and year come from
 * the result, blank when it is null; title and description come from the captured item.
 */
package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485804_11f997614e_TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1584485804_11f997614e outer;
	final AudioItem audioItem;
	Audioplayer_1584485804_11f997614e_TrackInfoCallback(final Audioplayer_1584485804_11f997614e outer, final AudioItem item)
	{
		this.outer = outer;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.infoTitle = audioItem.title;

		if (ti != null)
		{
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoYear = ti.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		outer.updateTrackInfoDialog();
		outer.trackInfoShown = true;
		// Reset runs after the fields are filled and the dialog updated, unlike the runnable
		// variant.
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
