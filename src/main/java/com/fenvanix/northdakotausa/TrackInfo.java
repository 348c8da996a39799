package com.fenvanix.northdakotausa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Title, artist, album and year tags of one audio file. A tag the file does not carry is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags of the retriever's data source. The artist falls back to the album artist,
     * and the year to the first four digits of the date (e.g. "20190612T000000.000Z" gives
     * "2019").
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : null;
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }
}
