/*
 * Closes Audio453068's progress dialog for a track-info request and shows a long toast saying the
 * track info could not be fetched.
 */
package nl.torrotec.apps;

import android.widget.Toast;

final class Audio423112TrackInfoErrorRunnable implements Runnable {

  private final Audio453068 mAudio453068;

  Audio423112TrackInfoErrorRunnable(final Audio453068 mAudio453068) {
    this.mAudio453068 = mAudio453068;
  }

  @Override
  public final void run() {
    this.mAudio453068.removeDialog(Audio453068.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.mAudio453068, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
