/*
 * Opens Audio453068's track-info dialog for one audio item using only the item's own title and
 * description. It removes the progress dialog, then clears and prepares the track fields. It fills
 * in the title and description, sets artist, album, year and shoutcast to empty strings,
 * refreshes, sets the showing flag and shows the dialog.
 */
package nl.torrotec.apps;

final class Audio453068ShowTrackInfoRunnable implements Runnable {

  private final Audio453068 mAudio453068;
  private final AudioItem mAudioItem;

  Audio453068ShowTrackInfoRunnable(final Audio453068 mAudio453068, final AudioItem audioItem) {
    this.mAudio453068 = mAudio453068;
    this.mAudioItem = audioItem;
  }

  @Override
  public final void run() {
    this.mAudio453068.removeDialog(Audio453068.DIALOG_GETTING_TRACK_INFO);
    this.mAudio453068.clearTrackInfo();
    this.mAudio453068.prepareTrackInfo();
    this.mAudio453068.mTrackInfoTitle = this.mAudioItem.title;
    this.mAudio453068.mTrackInfoArtist = "";
    this.mAudio453068.mTrackInfoAlbum = "";
    this.mAudio453068.mTrackInfoYear = "";
    this.mAudio453068.mTrackInfoShoutcast = "";
    this.mAudio453068.mTrackInfoDescription = this.mAudioItem.description;
    this.mAudio453068.refreshTrackInfo();
    this.mAudio453068.mShowingTrackInfo = true;
    this.mAudio453068.showDialog(Audio453068.DIALOG_TRACK_INFO);
  }
}
