package nl.torrotec.apps;

/**
 * What a lookup found out about a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
