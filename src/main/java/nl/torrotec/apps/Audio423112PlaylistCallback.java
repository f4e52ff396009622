/*
 * Receives the metadata lookup result for one audio item on behalf of Audio453068. A result is
 * handed with that item to showTrackInfo, and error codes -3 and -1 keep the returned html in
 * mLastBadHtml.
 */
package nl.torrotec.apps;

final class Audio423112PlaylistCallback implements MetadataTask2.PlaylistCallback {

  private final Audio453068 mAudio453068;
  private final AudioItem mAudioItem;

  Audio423112PlaylistCallback(final Audio453068 mAudio453068,
      final AudioItem audioItem) {
    this.mAudio453068 = mAudio453068;
    this.mAudioItem = audioItem;
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    // Any other error code leaves mLastBadHtml as it was.
    switch (errorCode) {
      case -3:
      case -1:
        this.mAudio453068.mLastBadHtml = html;
        break;
    }
  }

  @Override
  public final void onResult(final ShoutcastInfo shoutcastInfo) {
    this.mAudio453068.showTrackInfo(this.mAudioItem, shoutcastInfo);
  }
}
