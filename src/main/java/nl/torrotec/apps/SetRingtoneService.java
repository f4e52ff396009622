/*
 * SetRingtoneService works as an IntentService, so each request is handled on a worker thread.
 * onHandleIntent reads the track, the asset folder and the sound type from extras and passes them
 * to save. save returns the MediaStore address of the copied audio, and onHandleIntent makes that
 * address the default for the type. An IOException or RuntimeException from any of these steps
 * becomes the ERROR reply instead. Replies go through LocalBroadcastManager, so only receivers
 * registered in this process hear them.
 */
package nl.torrotec.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the system's default ringtone, notification sound or alarm: copies its audio
 * into the shared folder for that kind of sound, registered with the MediaStore as that kind,
 * and sets it as the default. Answers RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is built from this prefix, so senders and receivers must use
     * exactly the same string.
     */
    private static final String PREFIX = "nl.exampledev.apps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given, the default is a ringtone, so save picks the Ringtones folder and
        // sets IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri uri = this.save(item, folder, type);
            // This line is reached only with a non-null address, because save throws when the
            // MediaStore gives none.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // missing.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Every category of an intent must be listed in a receiver's filter, so receivers have to
        // add CATEGORY_DEFAULT to hear these replies.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * From Android 10 on the MediaStore writes the shared folders; before it the file is written
     * there and then registered.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // For example, TYPE_ALARM gives the Alarms folder. Any type other than notification or
        // alarm, TYPE_ALL included, falls through to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The name is the text after the last slash, for example "sounds/bell.mp3" gives
        // "bell.mp3". With no slash, lastIndexOf gives -1 and the whole address is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one flag is true for ringtone, notification or alarm. Any other type sets none
        // of them, even though the file goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        // An asset is opened relative to the folder when one is given, so folder "audio" and uri
        // "bell.mp3" open "audio/bell.mp3". Anything else is read as a URL.
        InputStream in = item.isAsset()
                ? this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        Uri uri;
        OutputStream out;
        // Here the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH. insert returns
        // null when it refuses, and out then stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            // Before Android 10 the file is written straight into the public folder. mkdirs does
            // nothing when the folder already exists.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File target = new File(dir, name);
            out = new FileOutputStream(target);
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // The DATA column tells the MediaStore where the file is. The row is inserted before
            // any bytes are copied.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        try {
            // Throwing inside the try still runs the finally block, so the input stream is closed.
            if (uri == null || out == null) {
                throw new IOException("The MediaStore did not take " + name);
            }
            // The copy works in 16 KiB chunks. read returns -1 at the end of the stream and may
            // return fewer bytes than the buffer holds.
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return uri;
    }
}
