package nl.torrotec.apps;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio423112TrackInfoErrorRunnable implements Runnable {

  private final Audio453068 mAudio423112;

  Audio423112TrackInfoErrorRunnable(final Audio453068 mAudio423112) {
    this.mAudio423112 = mAudio423112;
  }

  @Override
  public final void run() {
    this.mAudio423112.removeDialog(3);
    Toast.makeText(this.mAudio423112, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
