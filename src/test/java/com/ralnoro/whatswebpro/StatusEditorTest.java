/*
 * Drives the status editor activity under Robolectric and checks each control: background colour
 * and font cycling, the emoji popup toggle, the fab that opens the action menu, saving the text as
 * a numbered PNG, and sharing it by intent. Every test starts from a fresh activity built by open.
 * Results are read mostly through Robolectric shadows, such as the typeface's family name, the
 * resource id a drawable came from, toasts and started intents, rather than through the activity's
 * own fields.
 */
package com.ralnoro.whatswebpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class StatusEditorTest {
    private StatusEditor activity;
    private EmojiEditText text;
    private View menu;
    /**
     * Public Pictures folder: save writes under its Whats Web Pro subfolder and sharing reads
     * TempImgs/image.png from it, so tests place files here to steer those paths.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void open() {
        // setup runs the activity through create, start and resume, so the start-up colour, font
        // and permission request are already in place.
        activity = Robolectric.buildActivity(StatusEditor.class).setup().get();
        text = activity.findViewById(R.id.texts);
        menu = activity.findViewById(R.id.menu);
        // Drops anything started during setup, so getNextStartedActivity in the share tests
        // returns only what a tap launched.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private int background() {
        // Assumes the editor's background is a plain ColorDrawable; any other drawable makes this
        // cast throw.
        return ((ColorDrawable) text.getBackground()).getColor();
    }

    private String font(TextView view) {
        // Gives the asset path the typeface was made from, for example fonts/f3.ttf.
        return shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
    }

    @Test
    public void opensWithColourFontActionBarAndPermissionRequest() {
        int[] colors = activity.getResources().getIntArray(R.array.colors);
        // Any of the 13 colours and any font from f0 to f10 is accepted at start-up, not one fixed
        // choice.
        assertEquals(13, colors.length);
        boolean known = false;
        // OR-accumulates, so a single matching entry is enough.
        for (int c : colors) known |= c == background();
        assertTrue(known);
        // ([0-9]|10) admits f0 to f10, eleven fonts, the same count the font test wraps at.
        assertTrue(font(text).matches("fonts/f([0-9]|10)\\.ttf"));
        assertEquals(View.GONE, menu.getVisibility());
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Only the first permission of the last request is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void permissionDeniedOrCancelledWarnsAndGrantedStaysQuiet() {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You Need To Allow Permissions For App To Work!", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion can't pass on the denial's toast.
        ShadowToast.reset();
        // Empty arrays model a dismissed dialog, which must warn just like a denial.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("You Need To Allow Permissions For App To Work!", ShadowToast.getTextOfLatestToast());
    }

    private int icon(View view) {
        // Compares the drawable's source resource id, so icon swaps are detected without comparing
        // bitmaps.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The popup the emoji button toggles: the one its click listener holds. */
    private EmojiPopup popupOf(View emoji) throws Exception {
        View.OnClickListener listener = shadowOf(emoji).getOnClickListener();
        // Matches by field type, not name; the first EmojiPopup field found is returned.
        for (Field field : listener.getClass().getDeclaredFields()) {
            if (field.getType() == EmojiPopup.class) {
                field.setAccessible(true);
                return (EmojiPopup) field.get(listener);
            }
        }
        throw new AssertionError("no popup");
    }

    @Test
    public void emojiButtonTogglesPopupAndIcon() throws Exception {
        View emoji = activity.findViewById(R.id.emoji);
        assertEquals(R.drawable.ic_sentiment_very_satisfied_white_24dp, icon(emoji));
        emoji.performClick();
        EmojiPopup popup = popupOf(emoji);
        popup.onReceiveResult(0, null); // the input method answers that the keyboard is shown
        assertTrue(popup.isShowing());
        assertEquals(R.drawable.ic_keyboard_white_24dp, icon(emoji));
        emoji.performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.ic_sentiment_very_satisfied_white_24dp, icon(emoji));
        emoji.performClick();
        popup.onReceiveResult(0, null);
        // Dismissing the popup from outside and then tapping the text must still restore the
        // smiley icon, so the icon has to follow the popup's dismissal, not only the button's own
        // clicks.
        popup.dismiss();
        text.performClick();
        assertEquals(R.drawable.ic_sentiment_very_satisfied_white_24dp, icon(emoji));
    }

    @Test
    public void fontLabelCyclesF0ToF10ThenWraps() {
        TextView label = activity.findViewById(R.id.text);
        // Twelve taps cover all eleven fonts plus one wrap: tap 1 gives f0, tap 11 gives f10, and
        // tap 12 gives f(11 % 11) = f0 again.
        for (int i = 0; i < 12; i++) {
            label.performClick();
            assertEquals("fonts/f" + i % 11 + ".ttf", font(label));
            // Label and editor must always carry the same typeface.
            assertEquals(font(label), font(text));
        }
    }

    @Test
    public void colourButtonCyclesAllThirteenThenWraps() {
        int[] colors = activity.getResources().getIntArray(R.array.colors);
        int start = 0;
        while (colors[start] != background()) start++;
        // Per the assertion, the first tap yields colors[start] and each later tap advances one;
        // with start 12, tap 2 expects colors[13 % 13] = colors[0].
        for (int i = 0; i < 14; i++) {
            tap(R.id.colors);
            assertEquals(colors[(start + i) % 13], background());
        }
    }

    @Test
    public void fabNeedsTextThenShowsAndHidesMenu() {
        tap(R.id.fab);
        assertEquals("Please Write Status", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, menu.getVisibility());
        text.setText("Hello");
        tap(R.id.fab);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // While the menu shows, the editor and emoji button are disabled; the second fab tap
        // re-enables them.
        assertFalse(text.isEnabled());
        assertFalse(activity.findViewById(R.id.emoji).isEnabled());
        tap(R.id.fab);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(text.isEnabled());
        assertTrue(activity.findViewById(R.id.emoji).isEnabled());
    }

    @Test
    public void saveWritesNextFreeNumberedPngAndScansIt() throws Exception {
        File dir = new File(pictures, "Whats Web Pro");
        dir.mkdirs();
        // Numbers 0 and 1 are taken, so save must pick the first free one, My Status2.png.
        assertTrue(new File(dir, "My Status0.png").createNewFile());
        assertTrue(new File(dir, "My Status1.png").createNewFile());
        text.setText("Good morning");
        tap(R.id.fab);
        tap(R.id.save);
        File saved = new File(dir, "My Status2.png");
        BufferedImage image = ImageIO.read(saved);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(text.getWidth(), image.getWidth());
        // Expected height is the display height less 25 dp in pixels; at density 2.0 that is
        // height minus 50.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() - (int) (25 * density),
                image.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveThatCannotWriteIsNotReportedAsSaved() throws Exception {
        pictures.mkdirs();
        // A plain file at the folder's path makes creating the folder, and so the write, fail.
        assertTrue(new File(pictures, "Whats Web Pro").createNewFile()); // a file where the folder goes
        text.setText("Good morning");
        tap(R.id.save);
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast());
        // A failed write must leave isSave false.
        assertFalse(activity.isSave);
    }

    private void install(String pkg, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // enabled false models an installed but disabled app, which the share buttons must treat
        // as not installed.
        info.applicationInfo.enabled = enabled;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent sent(Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/*", intent.getType());
        File image = new File(pictures, "TempImgs/image.png");
        assertTrue(image.length() > 0);
        assertEquals(Uri.fromFile(image), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        return intent;
    }

    @Test
    public void shareToAppNeedsTextAndAnInstalledEnabledApp() {
        tap(R.id.whatsapp);
        assertEquals("Please Write Status", ShadowToast.getTextOfLatestToast());
        text.setText("Hello");
        tap(R.id.whatsapp);
        assertEquals("Please Install App First", ShadowToast.getTextOfLatestToast());
        install("com.whatsapp", false);
        ShadowToast.reset();
        tap(R.id.whatsapp);
        assertEquals("Please Install App First", ShadowToast.getTextOfLatestToast());
        // None of the failing taps may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsImageStraightToEachApp() {
        text.setText("Hello");
        int[] buttons = {R.id.whatsapp, R.id.fb, R.id.insta};
        String[] apps = {"com.whatsapp", "com.facebook.katana", "com.instagram.android"};
        // Each app is installed just before its button is tapped, and each getNextStartedActivity
        // call consumes one intent, so every check sees only its own share.
        for (int i = 0; i < 3; i++) {
            install(apps[i], true);
            tap(buttons[i]);
            assertEquals(apps[i], sent(shadowOf(activity).getNextStartedActivity()).getPackage());
        }
    }

    @Test
    public void shareToAnyAppOpensChooser() {
        text.setText("Hello");
        tap(R.id.fab);
        tap(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share status with...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser must wrap the same ACTION_SEND intent the direct buttons send.
        sent(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
    }

    @Test
    public void addStartsNewStatus() {
        text.setText("Hello");
        tap(R.id.fab);
        tap(R.id.add);
        assertEquals("", text.getText().toString());
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(text.isEnabled());
        assertTrue(activity.findViewById(R.id.emoji).isEnabled());
    }

    @Test
    public void backAndUpCloseMenuFirstThenLeave() {
        text.setText("Hello");
        tap(R.id.fab);
        // Back with the menu open only closes it and re-enables editing; the activity keeps
        // running.
        activity.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(text.isEnabled());
        assertFalse(activity.isFinishing());
        tap(R.id.fab);
        // Up behaves like back: the first press closes the menu and reports the item as handled,
        // the second finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
