/*
 * Robolectric tests of the audio screen's row context menu entries that make a track the default
 * ringtone, notification or alarm sound. Results are checked through RingtoneManager's actual
 * default URI and the length of what it opens. Each test opens a fresh screen through Host after
 * the local web server is started. entry builds the menu a row would show and picks an item by
 * title, and choose selects that item and then calls Host's run. When the write-settings app op is
 * refused, a choice goes through a confirmation dialog, a settings screen started for result 50
 * and a storage permission request with code 3; askForTheGrant drives that order.
 */
package nl.torrotec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Used both to grant the permission on the shadow application and as the permission named in
     * the results passed to onRequestPermissionsResult, so the two always match.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Host host;
    private Audio453068 activity;

    @Before
    public void setUp() throws Exception {
        Host.startWeb();
        this.host = new Host();
        this.activity = this.host.openScreen().get();
    }

    /**
     * Builds a new menu for each call and has the activity fill it for the given row, then returns
     * the first item whose title matches exactly. A row without that entry fails the test with the
     * missing title.
     */
    private MenuItem entry(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No entry " + title);
    }

    /**
     * Selecting alone is not the whole step: Host's run is called afterwards, and the assertions
     * that follow depend on that call.
     */
    private void choose(int position, String title) {
        this.activity.onContextItemSelected(this.entry(position, title));
        this.host.run();
    }

    /**
     * Grants both permissions on the shadow application. The tests that call this first expect a
     * choice to act without any permission request.
     */
    private void grantAll() {
        shadowOf(this.host.app).grantPermissions(STORAGE, "android.permission.WRITE_SETTINGS");
    }

    /**
     * Gives null while no default of that type has been set, which the assertNull checks rely on.
     */
    private Uri defaultUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
    }

    /**
     * The length of the default sound of the type.
     */
    private int defaultLength(int type) throws IOException {
        // The size is taken from available(), so these checks depend on the stream reporting its
        // whole size before any read.
        InputStream in = this.activity.getContentResolver().openInputStream(this.defaultUri(type));
        try {
            return in.available();
        } finally {
            in.close();
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultOfItsType() throws IOException {
        this.grantAll();
        this.choose(0, "Set as ringtone");
        this.choose(1, "Set as notification sound");
        this.choose(2, "Set as alarm sound");
        // Row 1's file has a different length from rows 0 and 2, so a swap between the ringtone
        // and the notification sound would fail here.
        assertEquals(8072, this.defaultLength(RingtoneManager.TYPE_RINGTONE));
        assertEquals(12072, this.defaultLength(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(8072, this.defaultLength(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aStreamNoStorageOrNoPhoneIsRefusedWithAToast() {
        this.grantAll();
        this.choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // The item is taken from a menu built while the device still has a phone, and is selected
        // only after the phone type is removed. The refusal therefore comes from the selection
        // itself.
        MenuItem ringtone = this.entry(0, "Set as ringtone");
        shadowOf((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        // Even with both permissions granted, removed storage must give the toast and leave the
        // notification default unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.choose(0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(this.defaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's own uid and package on the shadow
     * AppOpsManager, which is what the screen's grant check sees.
     */
    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) this.activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), mode);
    }

    /**
     * Answers the confirmation, then returns from the system's settings screen.
     */
    private void askForTheGrant(int mode) {
        // Refusing the op first makes the choice ask for the grant instead of acting. Storage is
        // never granted in these tests, so the permission request follows as well.
        this.setWriteSettings(AppOpsManager.MODE_ERRORED);
        this.choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the click's result, the settings screen started for result,
        // is recorded before it is read.
        Host.idle();
        ShadowActivity.IntentForResult grant = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(50, grant.requestCode);
        // The new mode must be in place before the result arrives, so the screen sees the answer
        // given in the settings screen.
        this.setWriteSettings(mode);
        shadowOf(this.activity).receiveResult(grant.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void theGrantAndThePermissionAreAskedFor() throws IOException {
        this.askForTheGrant(AppOpsManager.MODE_ALLOWED);
        // STORAGE was not granted, so an allowed op is followed by a permission request with code
        // 3.
        assertEquals(3, shadowOf(this.activity).getLastRequestedPermission().requestCode);
        shadowOf(this.host.app).grantPermissions(STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED. The alarm then gets row 0's file, hence 8072.
        this.activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{0});
        this.host.run();
        assertEquals(8072, this.defaultLength(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedGrantOrPermissionDropsTheRequest() {
        this.askForTheGrant(AppOpsManager.MODE_ERRORED);
        // A still refused op ends the request before any permission is asked for.
        assertNull(shadowOf(this.activity).getLastRequestedPermission());
        this.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        this.choose(0, "Set as alarm sound");
        // A grant result of -1 is PERMISSION_DENIED, after which the alarm default must stay
        // unset.
        this.activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{-1});
        this.host.run();
        assertNull(this.defaultUri(RingtoneManager.TYPE_ALARM));
    }
}
