package com.pelderio.dancesayyomiachaynet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The descriptive texts of a playlist, under the names the playlist managers copy from the old playlist into
 * the expander when they expand it. Nothing in the app fills them; the loader saves them.
 * Shared by {@link Playlist} and {@link Playlist.PlaylistExpander}.
 */
abstract class PlaylistMetadata {
    public String description, category, author, artwork, artworkUrl, metadata, genre, mode, flags, options,
            extras, settings, attributes, creator, image, link, info, tags, version, updated, coverImage,
            coverImageRelativeUrl, highlightsAndDefaultLoopText;

    /** The fields above, by name. */
    static final List<Field> FIELDS = new ArrayList<>();

    static {
        for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                FIELDS.add(field);
            }
        }
    }

    /** Copies every text of {@code from} into this. */
    void copyMetadata(PlaylistMetadata from) {
        try {
            for (Field field : FIELDS) {
                field.set(this, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
