/*
 * Turns a track-info lookup result for one audio item into Audio453068's track-info dialog. Once
 * the progress dialog is closed and the fields are cleared, the item supplies the title and
 * description and the result supplies artist, album and year. The shoutcast field is blanked, and
 * the refresh, the showing flag and prepareTrackInfo run in that order before the dialog opens.
 */
package nl.torrotec.apps;

final class Audio453068TrackInfoListener implements TrackInfoListener {

  private final Audio453068 mAudio453068;
  private final AudioItem mAudioItem;

  Audio453068TrackInfoListener(final Audio453068 mAudio453068,
      AudioItem audioItem) {
    this.mAudio453068 = mAudio453068;
    this.mAudioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.mAudio453068.removeDialog(Audio453068.DIALOG_GETTING_TRACK_INFO);
    this.mAudio453068.clearTrackInfo();
    this.mAudio453068.mTrackInfoTitle = this.mAudioItem.title;
    // When the result is null, the dialog still opens, with artist, album and year left as empty
    // strings.
    if (trackInfo != null) {
      this.mAudio453068.mTrackInfoArtist = trackInfo.artist;
      this.mAudio453068.mTrackInfoAlbum = trackInfo.album;
      this.mAudio453068.mTrackInfoYear = trackInfo.year;
    } else {
      this.mAudio453068.mTrackInfoArtist = "";
      this.mAudio453068.mTrackInfoAlbum = "";
      this.mAudio453068.mTrackInfoYear = "";
    }
    this.mAudio453068.mTrackInfoShoutcast = "";
    this.mAudio453068.mTrackInfoDescription = this.mAudioItem.description;
    this.mAudio453068.refreshTrackInfo();
    this.mAudio453068.mShowingTrackInfo = true;
    this.mAudio453068.prepareTrackInfo();
    this.mAudio453068.showDialog(Audio453068.DIALOG_TRACK_INFO);
  }
}
