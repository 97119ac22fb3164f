package com.valrevo.apppromoter;

import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valrevo.apppromoter.Activities.MainActivity;
import com.valrevo.apppromoter.Activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class ProfileTest extends AppTestBase {

    private ProfileActivity openForm() {
        ProfileActivity profile = launch(ProfileActivity.class);
        assertEquals(View.GONE, profile.findViewById(R.id.clchangepasse).getVisibility());
        press(profile, R.string.changer_passe);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.clchangepasse).getVisibility());
        return profile;
    }

    private static void fill(ProfileActivity profile, String actuel, String nouveau, String confirm) {
        type(profile, R.id.etPasseActuel, actuel);
        type(profile, R.id.etPasseNouveau, nouveau);
        type(profile, R.id.etPasseConfirm, confirm);
        // Forgets dialogs shown so far, so the next wait can't be satisfied by the previous
        // round's dialog.
        ShadowDialog.reset();
        press(profile, R.string.valider);
    }

    @Test
    public void profileShowsEmailBalanceAndDownloads() {
        register("ana@mail.example", "secret");
        // Set before logging in so the login answer carries 8, while the balance keeps the member
        // default of 5.
        backend.members.get("ana@mail.example").telechargeglobal = 8;
        login("ana@mail.example", "secret");

        ProfileActivity profile = launch(ProfileActivity.class);
        assertEquals("ana@mail.example", text(profile, R.id.tvProfileEmail));
        assertEquals("5", text(profile, R.id.tvProfileSolde));
        assertEquals("8", text(profile, R.id.tvProfileGlobal));
    }

    @Test
    public void changedPasswordIsSavedAndLogsIn() {
        register("ana@mail.example", "secret");
        ProfileActivity profile = openForm();
        fill(profile, "secret", "newpass", "newpass");
        waitForDialog(profile, R.string.mot_passe_ok);
        // Both copies of the password change: the one saved on the device and the one in the
        // backend.
        assertEquals("newpass", preferences().getString("passe", ""));
        assertEquals("newpass", backend.members.get("ana@mail.example").passe);
        assertEquals(View.GONE, profile.findViewById(R.id.clchangepasse).getVisibility());

        // Relaunching the main screen must still reach home with the new password stored.
        home(launch(MainActivity.class));
    }

    @Test
    public void formRefusesEmptyMismatchedAndWrongPasswords() {
        register("ana@mail.example", "secret");
        ProfileActivity profile = openForm();
        fill(profile, "secret", "", "");
        waitForDialog(profile, R.string.champs_passe);
        // A mismatch is refused by the form itself, with its own dialog.
        fill(profile, "secret", "newpass", "other");
        waitForDialog(profile, R.string.passe_identique);
        press(profile, R.string.annul);
        assertEquals(View.GONE, profile.findViewById(R.id.clchangepasse).getVisibility());

        press(profile, R.string.changer_passe);
        fill(profile, "wrong", "newpass", "newpass");
        waitForDialog(profile, R.string.mot_passe_incorrext);
        // A wrong current password leaves the password unchanged on both sides.
        assertEquals("secret", backend.members.get("ana@mail.example").passe);
        assertEquals("secret", preferences().getString("passe", ""));
        SweetAlertDialog shared = dialog();
        shared.findViewById(R.id.confirm_button).performClick();
        // The confirmed dialog must be gone before the next round, or it would still count as
        // shown.
        waitFor(() -> !shared.isShowing());
        fill(profile, "secret", "newpass", "newpass");
        // A valid change first shows a progress dialog, then the success one.
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, dialog().getAlerType());
        waitForDialog(profile, R.string.mot_passe_ok);
    }
}
