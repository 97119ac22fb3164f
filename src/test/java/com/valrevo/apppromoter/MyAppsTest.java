/*
 * Checks MyappsActivity, which lists the logged-in member's own apps with their download counts,
 * pictures, and play, pause and delete buttons. The tests compare the rows with what Backend.apps
 * holds. Apps are added with promoted after registering and before the screen opens, so the list
 * request finds them. Each button sends a request, and the tests wait on the resulting button
 * visibility or dialog, then check the app's encours or presence on the Backend.
 */
package com.valrevo.apppromoter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valrevo.apppromoter.Activities.MyappsActivity;
import com.valrevo.apppromoter.host.Backend;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MyAppsTest extends AppTestBase {

    /**
     * Waits until the adapter holds more than position items and that holder is laid out, then
     * returns its view; it fails through waitFor's timeout.
     */
    private static View row(MyappsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvMyapps);
        waitFor(() -> list.getAdapter().getItemCount() > position && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int shown(View row, int button) {
        return row.findViewById(button).getVisibility();
    }

    @Test
    public void myAppsShowDownloadsPictureAndPlayOrPause() {
        register("ana@mail.example", "secret");
        // Jeu keeps the encours that promoted leaves, which shows as running with pause visible,
        // while Notes, with encours 0, shows play; the count 3 appears as text.
        promoted(1, "ana@mail.example", "com.ana.jeu", "Jeu").telecharge = 3;
        promoted(2, "ana@mail.example", "com.ana.note", "Notes").encours = 0;
        MyappsActivity myapps = launch(MyappsActivity.class);
        View running = row(myapps, 0), paused = row(myapps, 1);
        assertEquals("Jeu", text(running, R.id.tvmyappname));
        assertEquals("3", text(running, R.id.tvmyapptelecharge));
        assertEquals(View.VISIBLE, shown(running, R.id.btn_pause));
        assertEquals(View.GONE, shown(running, R.id.btn_play));
        assertEquals("Notes", text(paused, R.id.tvmyappname));
        assertEquals(View.VISIBLE, shown(paused, R.id.btn_play));
        assertEquals(View.GONE, shown(paused, R.id.btn_pause));
        waitFor(() -> shown(running, R.id.pbmyimgwait) == View.GONE);
        assertNotNull(((ImageView) running.findViewById(R.id.impmyapp)).getDrawable());
        assertEquals(View.GONE, myapps.findViewById(R.id.tvnoappMy).getVisibility());
    }

    @Test
    public void noAppShowsTheEmptyState() {
        // With no apps, the empty-state text and image show and the list is hidden.
        register("ana@mail.example", "secret");
        MyappsActivity myapps = launch(MyappsActivity.class);
        waitFor(() -> myapps.findViewById(R.id.tvnoappMy).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, myapps.findViewById(R.id.imgnoappmy).getVisibility());
        assertEquals(View.GONE, myapps.findViewById(R.id.rvMyapps).getVisibility());
    }

    @Test
    public void pauseAndPlaySwapTheButtonsOnlyOnSuccess() throws Exception {
        register("ana@mail.example", "secret");
        Backend.App app = promoted(1, "ana@mail.example", "com.ana.jeu", "Jeu");
        View row = row(launch(MyappsActivity.class), 0);
        // Pause sets encours to 0 and swaps to play, and play sets it back to 1, each swap waiting
        // for the reply.
        row.findViewById(R.id.btn_pause).performClick();
        waitFor(() -> shown(row, R.id.btn_play) == View.VISIBLE);
        assertEquals(View.GONE, shown(row, R.id.btn_pause));
        assertEquals(0, app.encours);

        row.findViewById(R.id.btn_play).performClick();
        waitFor(() -> shown(row, R.id.btn_pause) == View.VISIBLE);
        assertEquals(View.GONE, shown(row, R.id.btn_play));
        assertEquals(1, app.encours);

        // With the Backend stopped, pause fails with err_general_save and the pause button stays,
        // so buttons only swap on success.
        backend.stop();
        row.findViewById(R.id.btn_pause).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing()
                && row.getContext().getString(R.string.err_general_save).equals(dialog().getContentText()));
        assertEquals(View.VISIBLE, shown(row, R.id.btn_pause));
        // This dialog is kept: the next click, with the Backend running, reuses it as the progress
        // dialog.
        SweetAlertDialog shared = dialog();
        shared.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> !shared.isShowing());
        backend.start();
        row.findViewById(R.id.btn_pause).performClick();
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, shared.getAlerType());
        waitFor(() -> shown(row, R.id.btn_play) == View.VISIBLE);

        // Clearing apps makes the play request fail on a running server; a new dialog, not the
        // shared one, shows err_general_save and the buttons stay as they were.
        backend.apps.clear();
        row.findViewById(R.id.btn_play).performClick();
        waitFor(() -> dialog() != shared && dialog().isShowing()
                && row.getContext().getString(R.string.err_general_save).equals(dialog().getContentText()));
        assertEquals(View.VISIBLE, shown(row, R.id.btn_play));
        assertEquals(View.GONE, shown(row, R.id.btn_pause));
    }

    @Test
    public void rowsFollowTheirAppWhenTheListScrollsOrChanges() {
        register("ana@mail.example", "secret");
        promoted(1, "ana@mail.example", "com.ana.jeu", "Jeu");
        promoted(2, "ana@mail.example", "com.ana.note", "Notes");
        promoted(3, "ana@mail.example", "com.ana.carte", "Carte");
        MyappsActivity myapps = launch(MyappsActivity.class);
        RecyclerView list = myapps.findViewById(R.id.rvMyapps);
        View first = row(myapps, 0);
        // The first row is paused beforehand, so the later check shows its state survives another
        // row's deletion.
        first.findViewById(R.id.btn_pause).performClick();
        waitFor(() -> shown(first, R.id.btn_play) == View.VISIBLE);

        // The user deletes Notes, and the list scrolls while the request runs.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        // The holder shows Notes when delete is pressed, and after confirming it is rebound to
        // Carte while the request runs. Two rows then remain, Jeu still paused and Carte, so the
        // removal followed the app the row showed when pressed.
        holder.itemView.findViewById(R.id.btn_deletemyapp).performClick();
        waitForDialog(myapps, R.string.confirm_msg);
        dialog().findViewById(R.id.cancel_button).performClick();
        rebind(list, holder, 2);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Carte", text(row(myapps, 1), R.id.tvmyappname));
        assertEquals("Jeu", text(row(myapps, 0), R.id.tvmyappname));
        assertEquals(View.VISIBLE, shown(row(myapps, 0), R.id.btn_play));
        assertEquals(View.GONE, shown(row(myapps, 0), R.id.btn_pause));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRowAndTheApp() {
        register("ana@mail.example", "secret");
        promoted(1, "ana@mail.example", "com.ana.jeu", "Jeu");
        promoted(2, "ana@mail.example", "com.ana.note", "Notes");
        MyappsActivity myapps = launch(MyappsActivity.class);
        RecyclerView list = myapps.findViewById(R.id.rvMyapps);
        // Nothing is removed before the answer. The cancel_button click removes Notes from the
        // list, from Backend.apps and its picture "comananote.jpg", the name promoted makes by
        // dropping the dots from the appid and adding ".jpg".
        row(myapps, 1).findViewById(R.id.btn_deletemyapp).performClick();
        waitForDialog(myapps, R.string.confirm_msg);
        assertEquals(2, backend.apps.size());
        assertTrue(dialog().findViewById(R.id.cancel_button).performClick());
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Jeu", text(row(myapps, 0), R.id.tvmyappname));
        assertEquals(1, backend.apps.size());
        assertEquals("com.ana.jeu", backend.apps.get(0).appid);
        assertFalse(backend.images.containsKey("comananote.jpg"));
    }
}
