/*
 * Checks sign-up, login, automatic login and offline behaviour by filling MainActivity's form
 * through the AppTestBase helpers. Each test then reads back what the Backend, the "apppromoref"
 * preferences and the Globals singleton hold. register and login both go through submit, which
 * clears the preferences first, and home waits until DepartActivity shows a non-empty balance.
 * Dialogs are matched on their content or title text. ShadowDialog.reset therefore comes between
 * two waits for the same message, or the dialog still showing from the first wait would satisfy
 * the second.
 */
package com.valrevo.apppromoter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.valrevo.apppromoter.Activities.DepartActivity;
import com.valrevo.apppromoter.Activities.MainActivity;
import com.valrevo.apppromoter.Activities.SupportActivity;
import com.valrevo.apppromoter.Classes.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginForm() {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the launch intent from the package manager checks that MainActivity is the app's
        // entry point, not just that it can be built.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // With no saved email the form is visible and the progress bar is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pbWait).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.etEmail).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.etPasse).getVisibility());
    }

    @Test
    public void registerSavesTheMemberAndOpensHomeWithTheBalance() {
        DepartActivity depart = register("ana@mail.example", "secret");
        // "5" is the balance the Backend gives a new member, and the same value reaches Globals'
        // solde and download total.
        assertEquals("5", text(depart, R.id.tvSolde));
        // The credentials end up in three places: the preferences, Globals through the home
        // screen, and the member record on the server.
        assertEquals("ana@mail.example", preferences().getString("email", ""));
        assertEquals("secret", preferences().getString("passe", ""));
        assertEquals(5, Globals.getInstance().getSolde());
        assertEquals(5, Globals.getInstance().getGlobaltelecharge());
        assertEquals("secret", backend.members.get("ana@mail.example").passe);
    }

    @Test
    public void loginTakesTheBalanceFromTheReply() {
        register("ana@mail.example", "secret");
        // The stored balance is raised to 9 after sign-up, so a Globals solde of 9 can only come
        // from the login reply, while the untouched download total stays at 5.
        backend.members.get("ana@mail.example").solde = 9;
        MainActivity main = submit(R.string.login, "ana@mail.example", "secret");
        home(main);
        assertEquals(9, Globals.getInstance().getSolde());
        assertEquals(5, Globals.getInstance().getGlobaltelecharge());
        // MainActivity finishes once it starts home, so Back does not return to the form.
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedEmailLogsInAtStart() {
        register("ana@mail.example", "secret");
        // Zeroing solde first means the later 5 proves the automatic login fetched the balance
        // again instead of keeping the value from registering.
        Globals.getInstance().setSolde(0);
        MainActivity main = launch(MainActivity.class);
        // With an email already saved, MainActivity hides the form at once and puts the saved
        // email into etEmail.
        assertEquals(View.GONE, main.findViewById(R.id.llMain).getVisibility());
        assertEquals("ana@mail.example", text(main, R.id.etEmail));
        home(main);
        assertEquals(5, Globals.getInstance().getSolde());
    }

    @Test
    public void emptyEmailIsRefusedWithoutARequest() {
        MainActivity main = launch(MainActivity.class);
        // Only the password is filled, so both buttons must stop at identifiant_vide.
        type(main, R.id.etPasse, "secret");
        press(main, R.string.register);
        waitForDialog(main, R.string.identifiant_vide);
        ShadowDialog.reset();
        press(main, R.string.login);
        waitForDialog(main, R.string.identifiant_vide);
        // An empty members map shows that neither button sent anything to the server.
        assertTrue(backend.members.isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMain).getVisibility());
    }

    @Test
    public void knownEmailWrongPasswordAndBlockedMemberStayOnTheForm() {
        register("ana@mail.example", "secret");
        // Registering a known email with another password gives email_exist and leaves the stored
        // password as it was.
        MainActivity main = submit(R.string.register, "ana@mail.example", "other");
        waitForDialog(main, R.string.email_exist);
        assertEquals("secret", backend.members.get("ana@mail.example").passe);

        // The form still holds "other", so login gives identifiant_incorrect.
        press(main, R.string.login);
        waitForDialog(main, R.string.identifiant_incorrect);

        // Once bloque is 1, even the right password gives the bloque dialog, no activity is
        // started and the form stays open.
        backend.members.get("ana@mail.example").bloque = 1;
        type(main, R.id.etPasse, "secret");
        press(main, R.string.login);
        waitForDialog(main, R.string.bloque);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMain).getVisibility());
    }

    @Test
    public void offlineShowsNonConectAndSendsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Saved credentials would otherwise trigger the automatic login, so this checks that
        // start-up also refuses offline.
        preferences().edit().putString("email", "ana@mail.example").putString("passe", "secret").commit();
        MainActivity main = launch(MainActivity.class);
        waitForDialog(main, R.string.non_conect);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMain).getVisibility());
        // Each button gets a fresh dialog state and a filled email, so only the missing connection
        // can explain non_conect.
        for (int button : new int[] {R.string.login, R.string.register}) {
            ShadowDialog.reset();
            type(main, R.id.etEmail, "bob@mail.example");
            press(main, button);
            waitForDialog(main, R.string.non_conect);
        }
        assertTrue(backend.members.isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());

        // SupportActivity checks the connection too, and the empty messages list shows nothing was
        // posted.
        SupportActivity support = launch(SupportActivity.class);
        type(support, R.id.etsendEmail, "bob@mail.example");
        type(support, R.id.etsendMsg, "Bonjour");
        ShadowDialog.reset();
        press(support, R.string.envoyer);
        waitForDialog(support, R.string.non_conect);
        assertTrue(backend.messages.isEmpty());
    }
}
