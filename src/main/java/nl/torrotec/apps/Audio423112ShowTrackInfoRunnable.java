package nl.torrotec.apps;

/**
 * Shows the track-info dialog with only the AudioItem's title and description. Artist, album, year
 * and shoutcast stay empty.
 */
final class Audio423112ShowTrackInfoRunnable implements Runnable {

  private final Audio453068 mAudio423112;
  private final AudioItem mAudioItem;

  Audio423112ShowTrackInfoRunnable(final Audio453068 mAudio423112, final AudioItem audioItem) {
    this.mAudio423112 = mAudio423112;
    this.mAudioItem = audioItem;
  }

  @Override
  public final void run() {
    this.mAudio423112.removeDialog(3);
    this.mAudio423112.clearTrackInfo();
    // Here prepareTrackInfo runs before the fields are filled, unlike in the listener, where it
    // runs after refreshTrackInfo.
    this.mAudio423112.prepareTrackInfo();
    this.mAudio423112.mTrackInfoTitle = this.mAudioItem.title;
    this.mAudio423112.mTrackInfoArtist = "";
    this.mAudio423112.mTrackInfoAlbum = "";
    this.mAudio423112.mTrackInfoYear = "";
    this.mAudio423112.mTrackInfoShoutcast = "";
    this.mAudio423112.mTrackInfoDescription = this.mAudioItem.description;
    this.mAudio423112.refreshTrackInfo();
    this.mAudio423112.mShowingTrackInfo = true;
    this.mAudio423112.showDialog(2);
  }
}
