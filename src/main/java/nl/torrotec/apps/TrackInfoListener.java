package nl.torrotec.apps;

/**
 * Receives a track-info lookup's result, null when it found nothing.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
