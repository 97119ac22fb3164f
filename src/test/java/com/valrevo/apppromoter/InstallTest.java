/*
 * Follows one member installing another member's promoted app, from the home list's install button
 * to InstallActivity. It covers the store link, the check that the package is on the device, the
 * credit on the Backend, and the result sent back to home. Before each test Ana registers and
 * promotes one app, then Bob registers, so home is Bob's screen with Ana's app at row 0.
 * openInstall keeps the start intent in request, so a test can later hand InstallActivity's result
 * back to home with receiveResult.
 */
package com.valrevo.apppromoter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrevo.apppromoter.Activities.DepartActivity;
import com.valrevo.apppromoter.Activities.InstallActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallTest extends AppTestBase {

    /**
     * Bob's home screen, the activity that starts InstallActivity for a result.
     */
    private DepartActivity home;
    /**
     * Intent that home used to start InstallActivity, needed to deliver the result back to home.
     */
    private Intent request;

    @Before
    public void twoMembers() {
        register("ana@mail.example", "secret");
        promoted(1, "ana@mail.example", "com.ana.jeu", "Jeu d'Ana");
        home = register("bob@mail.example", "secret");
    }

    /** Presses the install button of the home list's first row. */
    private InstallActivity openInstall() {
        RecyclerView list = home.findViewById(R.id.rvAllapps);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.installglobal).performClick());
        // Peeking reads the for-result start without consuming it, so next can still open it; 157
        // is the request code the install button uses.
        request = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(157, shadowOf(home).peekNextStartedActivityForResult().requestCode);
        return next(home, InstallActivity.class);
    }

    /**
     * Registers the package with Robolectric's package manager, so the app's check for an
     * installed package finds it.
     */
    private static void installOnDevice(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void installScreenShowsTheAppAndOpensItsStorePage() {
        InstallActivity install = openInstall();
        assertEquals("Jeu d'Ana", text(install, R.id.tvappnameinstall));
        waitFor(() -> install.findViewById(R.id.pbinstallwait).getVisibility() == View.GONE);
        assertNotNull(((ImageView) install.findViewById(R.id.imgappinstall)).getDrawable());
        press(install, R.string.installer);
        Intent store = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ana.jeu", store.getDataString());
    }

    @Test
    public void verifiedInstallCreditsTheInstallerAndReloadsHome() {
        InstallActivity install = openInstall();
        // Verifying before the app is installed gives app_non_trouve and leaves Bob's balance at
        // 5.
        press(install, R.string.verifier);
        waitForDialog(install, R.string.app_non_trouve);
        assertEquals(5, backend.members.get("bob@mail.example").solde);

        installOnDevice("com.ana.jeu");
        dialog().dismiss();
        press(install, R.string.verifier);
        // The credit moves one unit: Bob goes from 5 to 6 and his download total from 5 to 6, Ana
        // goes from 5 to 4, and the app's downloads from 0 to 1.
        waitForDialog(install, R.string.app_install_success);
        assertEquals(6, backend.members.get("bob@mail.example").solde);
        assertEquals(6, backend.members.get("bob@mail.example").telechargeglobal);
        assertEquals(4, backend.members.get("ana@mail.example").solde);
        assertEquals(1, backend.apps.get(0).telecharge);

        // Confirming the dialog finishes with result code 157 and MESSAGE "OK"; once home receives
        // that result it shows balance 6, and the reloaded list shows the empty state.
        dialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(install.isFinishing());
        assertEquals(157, shadowOf(install).getResultCode());
        Intent result = shadowOf(install).getResultIntent();
        assertEquals("OK", result.getStringExtra("MESSAGE"));
        shadowOf(home).receiveResult(request, shadowOf(install).getResultCode(), result);
        waitFor(() -> "6".equals(text(home, R.id.tvSolde)));
        waitFor(() -> home.findViewById(R.id.tvnoapp).getVisibility() == View.VISIBLE);
    }

    @Test
    public void secondVerifyIsRefusedAndBackReturnsTheCurrentResult() {
        // The package is installed up front, so the first verify succeeds at once.
        installOnDevice("com.ana.jeu");
        InstallActivity first = openInstall();
        press(first, R.string.verifier);
        waitForDialog(first, R.string.app_install_success);

        // Reset so the second wait must see a new dialog and not the earlier success.
        ShadowDialog.reset();
        InstallActivity again = openInstall();
        press(again, R.string.verifier);
        // A second verify for the same app gives err_register, keeps the button enabled and leaves
        // the balances at 6 and 4.
        waitForDialog(again, R.string.err_register);
        assertTrue(again.findViewById(R.id.btnappverif).isEnabled());
        assertEquals(6, backend.members.get("bob@mail.example").solde);
        assertEquals(4, backend.members.get("ana@mail.example").solde);
        // Back without a fresh success still finishes with code 157, but MESSAGE is "NO".
        again.onBackPressed();
        assertEquals(157, shadowOf(again).getResultCode());
        assertEquals("NO", shadowOf(again).getResultIntent().getStringExtra("MESSAGE"));
    }
}
