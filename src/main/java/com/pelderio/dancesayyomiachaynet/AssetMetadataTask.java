package com.pelderio.dancesayyomiachaynet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (given as the AssetFileDescriptor of {@code getAssets().openFd}, which it
 * closes) with {@link MediaMetadataRetriever}, and hands them to its listener in onPostExecute (null when
 * they cannot be read).
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements BlinkTask {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        try (AssetFileDescriptor asset = assets[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return FileMetadataTask.tags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
