/*
 * Tests the status saver screens on Robolectric's external storage. UnsavedStatusesActivity lists
 * the status folder and opens a tapped file in ViewerActivity in SAVE mode; saving copies it into
 * the app folder, which SavedStatusesActivity lists and opens in SHARE mode, where the file can be
 * shared or deleted. Before each test storage is mounted and write permission granted; write
 * creates files, start launches a screen with or without the filepath and mode extras, and tap
 * turns a grid click into the intent it starts. Denied permission, the image or video choice, the
 * rate prompt and the interstitial on back are covered too.
 */
package com.quarivik.software.whatsapp.wmultimessengerandstatussaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import hotchemi.android.rate.AppRate;

/** Status saver: lists, viewer, save, share, delete, rate prompt and back. */
@RunWith(RobolectricTestRunner.class)
public class StatusSaverTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folders below sit under this directory, matching the paths the screens read and write.
     */
    final File storage = Environment.getExternalStorageDirectory();
    final File statusFolder = new File(storage, "WhatsApp/Media/.Statuses");
    final File savedFolder = new File(storage, "SaverForWhatsApp");

    @Before
    public void mountAndGrantStorage() {
        // Every test starts from mounted storage and a granted permission; the denial test revokes
        // the grant itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File write(File folder, String name, String content) throws Exception {
        // mkdirs creates any missing parents and does nothing when the folder exists.
        folder.mkdirs();
        File file = new File(folder, name);
        // Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void idle() {
        // Runs tasks already queued on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends android.app.Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    static <T extends android.app.Activity> T start(Class<T> activity, String path, String mode) {
        // ViewerActivity reads the file path and the mode, "SAVE" or "SHARE", from these extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("filepath", path).putExtra("mode", mode);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Taps a cell of the grid and returns the viewer intent it starts. */
    static Intent tap(android.app.Activity screen, GridView grid, int position) {
        // The cell is built by the adapter and passed to performItemClick, which calls the grid's
        // item click listener with the position also as id.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void statusListShowsEachFileThroughGlideAndOpensItToSave() throws Exception {
        write(statusFolder, "a.jpg", "image");
        File video = write(statusFolder, "b.mp4", "video");

        UnsavedStatusesActivity statuses = start(UnsavedStatusesActivity.class);

        // Two files give two cells.
        assertEquals(2, statuses.gridView.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View cell = statuses.gridView.getAdapter().getView(i, null, statuses.gridView);
            // A Glide tag on each cell shows its thumbnail was requested through Glide.
            assertNotNull(cell.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        }
        // The test does not fix the file order, so the video's position is looked up in the
        // adapter.
        int position = statuses.adapter.files[0].equals(video) ? 0 : 1;
        Intent viewer = tap(statuses, statuses.gridView, position);
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), viewer.getStringExtra("filepath"));
        // Files in the status folder open in SAVE mode.
        assertEquals("SAVE", viewer.getStringExtra("mode"));

        statuses.savedStatusesButton.performClick();
        assertEquals(SavedStatusesActivity.class.getName(),
                shadowOf(statuses).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingStatusFolderGivesEmptyGrid() {
        // No folder was created, so an adapter is set but holds nothing.
        assertEquals(0, start(UnsavedStatusesActivity.class).gridView.getAdapter().getCount());
    }

    @Test
    public void deniedStoragePermissionShowsDialogAndListsNothing() {
        // Denying overrides the grant made in mountAndGrantStorage.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnsavedStatusesActivity statuses = start(UnsavedStatusesActivity.class);

        // Dexter asks through its own activity; the user denies
        Intent ask = shadowOf(statuses).getNextStartedActivity();
        // Dexter's activity is built from the intent the screen started, and the denial is
        // delivered with the request code it asked with.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial callback posts its work to the main looper, so idling is needed before the
        // dialog exists.
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage Permission", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Permission is needed to save statuses to your gallery.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With permission denied no adapter is set at all, unlike the empty-folder case.
        assertNull(statuses.gridView.getAdapter());
    }

    @Test
    public void viewerShowsImageOrPlaysVideoByMimeType() throws Exception {
        // The extension decides: .jpg maps to an image type, so the image view is shown and loaded
        // through Glide.
        ViewerActivity image = start(ViewerActivity.class, write(statusFolder, "a.jpg", "image").getPath(), "SAVE");
        assertEquals(View.VISIBLE, image.imageView.getVisibility());
        assertEquals(View.GONE, image.videoView.getVisibility());
        assertNotNull(image.imageView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        File video = write(statusFolder, "b.mp4", "video");
        ViewerActivity player = start(ViewerActivity.class, video.getPath(), "SAVE");
        assertEquals(View.GONE, player.imageView.getVisibility());
        assertEquals(View.VISIBLE, player.videoView.getVisibility());
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player.videoView).getVideoURIString());
        // START shows the video was told to play, not only given its Uri.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());
    }

    @Test
    public void saveCopiesIntoAppFolderRegistersItAndSavedListShowsIt() throws Exception {
        File video = write(statusFolder, "b.mp4", "video bytes");
        ViewerActivity viewer = start(ViewerActivity.class, video.getPath(), "SAVE");
        // Delete is hidden in SAVE mode.
        assertEquals(View.GONE, viewer.deleteButton.getVisibility());

        viewer.saveOrShareButton.performClick();

        // The copy keeps the original file name.
        File copy = new File(savedFolder, "b.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Status saved to your gallery!", ShadowToast.getTextOfLatestToast());
        // The copy is registered with the media scanner under its MIME type.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));

        SavedStatusesActivity saved = start(SavedStatusesActivity.class);
        // Only the one saved file is listed, and it opens in SHARE mode.
        assertEquals(1, saved.gridView.getAdapter().getCount());
        Intent share = tap(saved, saved.gridView, 0);
        assertEquals(copy.getAbsolutePath(), share.getStringExtra("filepath"));
        assertEquals("SHARE", share.getStringExtra("mode"));
    }

    @Test
    public void saveOfMissingFileToastsError() {
        // The file was never written, so the copy fails, an error toast appears and nothing lands
        // in the app folder.
        ViewerActivity viewer = start(ViewerActivity.class, new File(statusFolder, "gone.jpg").getPath(), "SAVE");
        viewer.saveOrShareButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertFalse(new File(savedFolder, "gone.jpg").exists());
    }

    @Test
    public void shareStartsChooserWithFileAndDeleteAsksFirst() throws Exception {
        File saved = write(savedFolder, "a.jpg", "image");
        ViewerActivity viewer = start(ViewerActivity.class, saved.getPath(), "SHARE");

        viewer.saveOrShareButton.performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose type comes from the extension and whose stream is
        // the file's Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click handling run; cancelling keeps both file and screen.
        idle();
        assertTrue(saved.exists());
        assertFalse(viewer.isFinishing());

        viewer.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the file, toasts and finishes the viewer.
        idle();
        assertFalse(saved.exists());
        assertEquals("File deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void ratePromptShowsFromFifthLaunchUntilAButtonIsClicked() throws Exception {
        // the library's prompt keeps the context it was first given for the whole process
        java.lang.reflect.Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is private, so it must be made accessible before it is cleared; clearing it
        // makes this test's prompt bind to the current context.
        singleton.setAccessible(true);
        singleton.set(null, null);

        // Launches 1 to 4 show no prompt; the fifth does.
        for (int launch = 1; launch <= 4; launch++) {
            start(UnsavedStatusesActivity.class);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        start(UnsavedStatusesActivity.class);
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // Pressing a button records has_rated, after which the prompt is not shown again.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(app.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).getBoolean("has_rated", false));

        // Clears the remembered dialog so a null afterwards proves no new prompt appeared.
        ShadowAlertDialog.reset();
        start(UnsavedStatusesActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backShowsInterstitialOnceLoadedElseGoesBackAlsoWithAdsRemoved() {
        UnsavedStatusesActivity statuses = start(UnsavedStatusesActivity.class);
        // One second lets the interstitial finish loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first back shows the ad instead of finishing.
        statuses.onBackPressed();
        assertFalse(statuses.isFinishing());
        // right after the ad the next one is still loading
        statuses.onBackPressed();
        assertTrue(statuses.isFinishing());

        // before its load completes there is no ad either
        statuses = start(UnsavedStatusesActivity.class);
        // Pressed right after setup, so the ad has not loaded and back finishes.
        statuses.onBackPressed();
        assertTrue(statuses.isFinishing());

        // Ads removed for another 60 s, so back finishes without any ad.
        app.getSharedPreferences("mmss_pref", Context.MODE_PRIVATE).edit()
                .putLong("free_ads_expiry_date", System.currentTimeMillis() / 1000L + 60).commit();
        statuses = start(UnsavedStatusesActivity.class);
        statuses.onBackPressed();
        assertTrue(statuses.isFinishing());
    }
}
