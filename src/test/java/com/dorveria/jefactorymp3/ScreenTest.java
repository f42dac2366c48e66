/*
 * Robolectric tests that drive the Audio504110 activity started through Host. They check the first
 * screen: the toolbar title, an empty player, and one row per entry of the track title array. They
 * read shared text back from each started ACTION_SEND intent and check the toast when nothing
 * plays. They restore a doctored state bundle into a new activity and measure AspectRatioImageView
 * around a 200x100 drawable. pick, shared and text are shared helpers, and pick needs the context
 * menu opened by its long press to be the latest dialog.
 */
package com.dorveria.jefactorymp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen: launch, share, go to current track, recreation, and AspectRatioImageView.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Casts the view found under root to TextView, so the id must name a TextView that exists
     * below root, or the call throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the entry with that title in the context menu it opens. */
    private static void pick(Audio504110 a, int row, String title) {
        // getChildAt counts only laid-out children, so the row has to be on screen for the index
        // to reach it.
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // Compares each menu entry's title in adapter order; the title must be present, because
        // the loop has no other exit.
        while (!title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
            i++;
        }
        // Clicks the entry at position i as a tap would; the id argument 0 is not read by the menu
        // here.
        list.performItemClick(null, i, 0);
        Host.idle();
    }

    private static String shared(Audio504110 a) {
        // Robolectric removes the intent it returns from its queue, so each call reads the next
        // share and one share can be read only once.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchShowsTitleControlsAndPlaylist() {
        Audio504110 a = new Host().launch().get();
        View screen = a.getWindow().getDecorView();
        assertEquals("JE Factory MP3", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(a.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        RecyclerView list = a.findViewById(R.id.recycler);
        String[] titles = a.getResources().getStringArray(R.array.Audio504110_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.item_title));
        }
    }

    @Test
    public void shareFromMenuAndFromTrackContextMenu() {
        Audio504110 a = new Host().launch().get();
        a.findViewById(R.id.share).performClick();
        assertEquals("Listening to JE Factory MP3", shared(a));
        // Row 2 holds an http track whose URL ends up in the shared text, while row 0's bundled
        // track shares its title alone.
        pick(a, 2, "Share");
        assertEquals("Listening to Track Three http://localhost:8080/track3.mp3", shared(a));
        pick(a, 0, "Share");
        assertEquals("Listening to Track One", shared(a));
    }

    @Test
    public void goToCurrentTrackToast() {
        Audio504110 a = new Host().launch().get();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationRestoresTitleTrackInfoAndSpinner() {
        ActivityController<Audio504110> c = new Host().launch();
        // Runs each AsyncTask at once on the calling thread, so the track info lookup ends inside
        // pick and dialog 2 is already up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pick(c.get(), 0, "Track info");
        assertTrue(shadowOf(c.get()).getDialogById(2).isShowing());
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // With nothing playing, the saved status text is the empty player's "No track".
        assertEquals("No track", saved.getString("StatusText"));
        // as saved while a track plays and a refresh waits for the menu
        saved.putString("StatusText", "Track Two");
        saved.putBoolean("StartProgressWhenActionReady", true);
        saved.putBoolean("NeedRefreshAction", true);
        // Ends the first activity before a second one is built from the bundle, as a recreation
        // would.
        c.pause().stop().destroy();

        // create(saved) hands the bundle to onCreate, so the status text is back before start
        // runs.
        ActivityController<Audio504110> next = Robolectric.buildActivity(Audio504110.class).create(saved);
        Audio504110 a = next.get();
        assertEquals("Track Two", text(a.getWindow().getDecorView(), R.id.track_title));
        // Follows the framework's order of start, restore, postCreate, resume and visible, then
        // idles so work posted during restore runs.
        next.start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        Host.idle();
        // Because NeedRefreshAction was saved as true, the refresh item's action view comes back
        // expanded.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // The framework shows its managed dialog again; Robolectric's showDialog skips that step.
        a.showDialog(2);
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        // The dialog shows row 0's track, the one picked before the bundle was saved.
        assertEquals("Track One", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    /**
     * Sizes the view from attrs and a 200x100 drawable, adds it under parent when one is given so
     * an ancestor can be found, and returns the result as "WxH".
     */
    private static String measure(AttributeSet attrs, ViewGroup parent, int width, int widthMode, int height, int heightMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSet adjust(String bits) {
        // Only aspectAdjust is set, so no ancestor bound is read and only the measure specs limit
        // the size.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, bits).build();
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        int exact = View.MeasureSpec.EXACTLY;
        int most = View.MeasureSpec.AT_MOST;
        // a 200x100 drawable
        assertEquals("300x150", measure(adjust("3"), null, 300, exact, 300, exact));
        // With adjust 3 both sides may shrink: a 300 width would give 150 height, which is over
        // 120, so the height stays 120 and the width becomes 240.
        assertEquals("240x120", measure(adjust("3"), null, 300, exact, 120, exact));
        // With adjust 1 the exact width 300 is kept and the height comes from the 2:1 ratio, 150,
        // which fits under the 1000 limit.
        assertEquals("300x150", measure(adjust("1"), null, 300, exact, 1000, most));
        // With adjust 2 the exact height 120 is kept and the width comes from the ratio, 240.
        assertEquals("240x120", measure(adjust("2"), null, 1000, most, 120, exact));
        // the ancestor named by aspectParentId, 200x400 at scales 0.5 and 0.1, bounds it to 100x40
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The ancestor reuses the music_controls id only so that aspectParentId has a view to
        // name.
        ancestor.setId(R.id.music_controls);
        // The ancestor is never measured, so its 200x400 comes only from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        // A 2:1 image in the 100x40 bound is limited by its height, 40, so the width is 80.
        assertEquals("80x40", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "3")
            .addAttribute(R.attr.aspectWidthScale, "0.5").addAttribute(R.attr.aspectHeightScale, "0.1")
            .addAttribute(R.attr.aspectParentId, "@id/music_controls").build(), parent, 300, exact, 300, exact));
    }
}
