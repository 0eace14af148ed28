/*
 * Turns an RSS feed body into audio tracks by walking the platform's pull-parser events and noting
 * whether it is inside an item. Within each item it keeps the title, the description and the first
 * audio enclosure URL, resolved against the feed's URL. At the item's end tag it emits a track
 * only if a URL was found. readAll gathers a stream into the byte array that parse takes, and it
 * leaves the stream open.
 */
package com.pelderio.dancesayyomiachaynet;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tracks of an expandable entry's RSS 2.0 podcast feed: one track per {@code <item>} with an audio
 * {@code <enclosure url>}. Tracks are {@code remote}; the entry's own title and description stand in for missing ones.
 */
final class PlaylistFeed {
    private PlaylistFeed() {
    }

    /** The tracks of {@code body}, fetched from {@code feedUrl}; IOException when it holds none. */
    static List<AudioItem> parse(byte[] body, String feedUrl, String title, String description) throws IOException {
        List<AudioItem> items = parseRss(body, feedUrl, title, description);
        if (items.isEmpty()) {
            // Also thrown when the feed has items but none of them carries an audio enclosure.
            throw new IOException("No audio tracks in " + feedUrl);
        }
        return items;
    }

    private static List<AudioItem> parseRss(byte[] body, String feedUrl, String title, String description)
            throws IOException {
        List<AudioItem> items = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(new ByteArrayInputStream(body), null);
            boolean inItem = false;
            String itemTitle = null, itemDescription = null, audioUrl = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events; the equals calls put the literal first, so a
                // null tag is handled.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    // Reset so values from the previous item cannot carry into this one.
                    itemTitle = itemDescription = audioUrl = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    itemTitle = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    itemDescription = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag) && audioUrl == null) {
                    String type = parser.getAttributeValue(null, "type");
                    String url = parser.getAttributeValue(null, "url");
                    // A missing or empty type is accepted as audio.
                    if (url != null && (type == null || type.isEmpty() || type.startsWith("audio/"))) {
                        // A relative url such as ep1.mp3 resolves against the feed URL's
                        // directory, while an absolute url stays as it is.
                        audioUrl = resolve(feedUrl, url.trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    if (audioUrl != null) {
                        items.add(new AudioItem(audioUrl, orElse(itemTitle, title),
                                orElse(itemDescription, description), AudioItem.TrackType.REMOTE));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException("Bad feed " + feedUrl, e);
        }
        return items;
    }

    private static String resolve(String base, String url) throws IOException {
        // MalformedURLException is an IOException, so one bad URL fails the whole parse.
        return new URL(new URL(base), url).toString();
    }

    private static String orElse(String text, String fallback) {
        // Values are trimmed before they get here, so whitespace-only text also falls back.
        return text == null || text.isEmpty() ? fallback : text;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream; until then, each pass appends only the n bytes
        // actually read.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
