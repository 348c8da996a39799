/*
 * Fills the radio activity's track-info fields from the item alone, with blank artist, album, year
 * and shoutcast, and clears the pending request. It then closes dialog 3 and opens dialog 2,
 * starting at the top.
 */
package com.fenvanix.northdakotausa;

final class ResetTrackInfoRunnable implements Runnable
{
	ResetTrackInfoRunnable(final Radio110027 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
		radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		// Blanked so that values from an earlier track do not show up in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
	
	private final Radio110027 radio;
	private final AudioItem item;
}
