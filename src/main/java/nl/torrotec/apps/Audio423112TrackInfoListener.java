package nl.torrotec.apps;

/**
 * Fills the track-info fields from a looked-up TrackInfo, then swaps dialog 3 for dialog 2.
 */
final class Audio423112TrackInfoListener implements TrackInfoListener {

  private final Audio453068 mAudio423112;
  private final AudioItem mAudioItem;

  Audio423112TrackInfoListener(final Audio453068 mAudio423112,
      AudioItem audioItem) {
    this.mAudio423112 = mAudio423112;
    this.mAudioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.mAudio423112.removeDialog(3);
    this.mAudio423112.clearTrackInfo();
    this.mAudio423112.mTrackInfoTitle = this.mAudioItem.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year. The title and
    // description always come from the AudioItem.
    if (trackInfo != null) {
      this.mAudio423112.mTrackInfoArtist = trackInfo.artist;
      this.mAudio423112.mTrackInfoAlbum = trackInfo.album;
      this.mAudio423112.mTrackInfoYear = trackInfo.year;
    } else {
      this.mAudio423112.mTrackInfoArtist = "";
      this.mAudio423112.mTrackInfoAlbum = "";
      this.mAudio423112.mTrackInfoYear = "";
    }
    this.mAudio423112.mTrackInfoShoutcast = "";
    this.mAudio423112.mTrackInfoDescription = this.mAudioItem.description;
    this.mAudio423112.refreshTrackInfo();
    // mShowingTrackInfo is set before prepareTrackInfo and showDialog run.
    this.mAudio423112.mShowingTrackInfo = true;
    this.mAudio423112.prepareTrackInfo();
    this.mAudio423112.showDialog(2);
  }
}
