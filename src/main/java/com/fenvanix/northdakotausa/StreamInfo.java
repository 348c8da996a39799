package com.fenvanix.northdakotausa;

import android.text.Html;

/**
 * The figures of a stream server's status page /7.html, whose body is one line:
 * current listeners, stream status (1 = a source is connected, i.e. online), peak listeners,
 * max listeners, unique listeners, bitrate (kbps) and the current song title. For example
 * {@code <html><body>3,1,7,100,2,128,Artist - Song</body></html>}.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one shared "no info" instance; screens compare against it with ==.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The current song, "" when the server names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a 7.html body, or gives null when it is not the seven-field line. The song title may
     * itself hold commas, so the line is split into at most seven fields.
     */
    static StreamInfo parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = Html.fromHtml(fields[6].trim()).toString().trim();
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                title);
    }
}
