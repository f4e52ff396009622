package nl.torrotec.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset's file name or a web address, as the type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types as written in the playlist's track type array.
     */
    public enum TrackType {
        ASSET("asset"),
        URL("url"),
        STREAM("stream"),
        PLAYLIST("playlist");

        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown name is taken for a web file when the uri is a web address, else an asset.
         */
        static TrackType fromName(String name, String uri) {
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return isWebUri(uri) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", TrackType.ASSET, "", "");

    public String uri;
    public TrackType type;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when both are null or both name the same uri.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.matches(second);
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isWebUrl() {
        return isWebUri(this.uri);
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /**
     * Only a file on the web can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable() {
        return this.type == TrackType.URL && this.isWebUrl();
    }

    public boolean matches(AudioItem other) {
        return other != null && this.uri != null && this.uri.equals(other.uri) && this.type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uri);
        parcel.writeString(this.type.name());
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), TrackType.valueOf(parcel.readString()), parcel.readString(), parcel.readString());
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
