/*
 * Checks DepartActivity, the home screen: its list of other members' apps, the drawer's menu
 * items, and the banner and consent setup. Each test reaches the screen through a member
 * registered or logged in with the AppTestBase helpers. The list fills from the Backend after the
 * screen opens, so row checks first wait for a view holder. Pictures load asynchronously, so the
 * tests wait for a row's progress bar to hide before looking at its drawable. Drawer items are
 * fired through the NavigationView menu, and each is checked by the intent it starts.
 */
package com.valrevo.apppromoter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import com.valrevo.apppromoter.Activities.DepartActivity;
import com.valrevo.apppromoter.Activities.MainActivity;
import com.valrevo.apppromoter.Activities.MyappsActivity;
import com.valrevo.apppromoter.Activities.ProfileActivity;
import com.valrevo.apppromoter.Activities.SupportActivity;
import com.valrevo.apppromoter.Classes.Globals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * Store page of this app itself, used both in the share text and by the rate item.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.valrevo.apppromoter";

    /**
     * Fires a drawer item as a tap would and returns the intent it started, or null if it started
     * none; the assert fails if the menu does not handle the item.
     */
    private static Intent select(DepartActivity depart, int item) {
        NavigationView navigation = depart.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().performIdentifierAction(item, 0));
        return shadowOf(depart).getNextStartedActivity();
    }

    @Test
    public void homeListsOtherMembersAppsWithTheirPictures() {
        // Ana registers first and owns both apps, so Bob's home, opened next, lists them as
        // another member's apps.
        register("ana@mail.example", "secret");
        promoted(1, "ana@mail.example", "com.ana.jeu", "Jeu d'Ana");
        // The second app gets an empty picture name, the case where its row loads no image.
        promoted(2, "ana@mail.example", "com.ana.note", "Notes").photo = "";
        DepartActivity depart = register("bob@mail.example", "secret");
        assertEquals("5", text(depart, R.id.tvSolde));
        RecyclerView list = depart.findViewById(R.id.rvAllapps);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Both of Ana's apps appear, and the empty-state text stays hidden.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        View row = holder.itemView;
        assertEquals("Jeu d'Ana", text(row, R.id.tvappnameglobal));
        // The picture arrives asynchronously, so the drawable is only checked once the row's
        // progress bar is gone.
        waitFor(() -> row.findViewById(R.id.pbimgwait).getVisibility() == View.GONE);
        assertNotNull(((ImageView) row.findViewById(R.id.impappglobal)).getDrawable());
        assertEquals(View.GONE, depart.findViewById(R.id.tvnoapp).getVisibility());

        // Scrolling binds the row again, to an app without a picture.
        rebind(list, holder, 1);
        // The same holder now shows Notes with a null drawable, so rebinding cleared Ana's first
        // picture instead of leaving it in the reused row.
        assertEquals("Notes", text(row, R.id.tvappnameglobal));
        assertNull(((ImageView) row.findViewById(R.id.impappglobal)).getDrawable());
    }

    @Test
    public void emptyListShowsNoAppAndFailedRequestShowsErrAffich() throws Exception {
        DepartActivity depart = register("ana@mail.example", "secret");
        // A member alone on the server sees the empty-state text and image, and the list is
        // hidden.
        waitFor(() -> depart.findViewById(R.id.tvnoapp).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, depart.findViewById(R.id.imgnoappdown).getVisibility());
        assertEquals(View.GONE, depart.findViewById(R.id.rvAllapps).getVisibility());

        // With the Backend stopped the list request fails, and confirming err_affich closes the
        // screen; the Backend is started again so stopHost finds it running.
        backend.stop();
        DepartActivity failed = launch(DepartActivity.class);
        waitForDialog(failed, R.string.err_affich);
        dialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(failed.isFinishing());
        backend.start();
    }

    @Test
    public void drawerOpensScreensShareAndRate() {
        DepartActivity depart = register("ana@mail.example", "secret");
        assertEquals(ProfileActivity.class.getName(), select(depart, R.id.nav_profile).getComponent().getClassName());
        assertEquals(MyappsActivity.class.getName(), select(depart, R.id.nav_myapps).getComponent().getClassName());
        assertEquals(SupportActivity.class.getName(), select(depart, R.id.nav_support).getComponent().getClassName());

        // Share goes through a chooser that wraps a text intent holding app_interssMasg, a space,
        // then the store link.
        Intent share = select(depart, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(depart.getString(R.string.app_interssMasg) + " " + STORE, text.getStringExtra(Intent.EXTRA_TEXT));

        // Rate opens the same store link with ACTION_VIEW.
        Intent rate = select(depart, R.id.nav_evaluate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
    }

    @Test
    public void exchangeShowsOnlyWhenTheLoginReplyHasAffich() {
        // Without affich in the login reply the exchange item is hidden; after backend.affich is
        // set to 1, a fresh login shows it, and it opens the exchange site.
        DepartActivity without = register("ana@mail.example", "secret");
        NavigationView navigation = without.findViewById(R.id.nav_view);
        assertFalse(navigation.getMenu().findItem(R.id.nav_exchange).isVisible());

        backend.affich = 1;
        DepartActivity with = login("ana@mail.example", "secret");
        navigation = with.findViewById(R.id.nav_view);
        assertTrue(navigation.getMenu().findItem(R.id.nav_exchange).isVisible());
        Intent exchange = select(with, R.id.nav_exchange);
        assertEquals(Intent.ACTION_VIEW, exchange.getAction());
        assertEquals("https://www.app-service.example/index.php", exchange.getDataString());
    }

    @Test
    public void logoutClearsCredentialsAndReturnsToLogin() {
        DepartActivity depart = register("ana@mail.example", "secret");
        // Logout starts MainActivity and finishes home. It empties the saved email and password,
        // nulls them in Globals and zeroes both counts, so a relaunch shows the form instead of
        // logging in.
        assertEquals(MainActivity.class.getName(), select(depart, R.id.nav_deconnect).getComponent().getClassName());
        assertTrue(depart.isFinishing());
        assertEquals("", preferences().getString("email", ""));
        assertEquals("", preferences().getString("passe", ""));
        assertNull(Globals.getInstance().getEmail());
        assertNull(Globals.getInstance().getPasse());
        assertEquals(0, Globals.getInstance().getSolde());
        assertEquals(0, Globals.getInstance().getGlobaltelecharge());
        MainActivity main = launch(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMain).getVisibility());
    }

    @Test
    public void bannerAndConsentNeverStopTheScreen() {
        // Each phase sets a consent status before opening home and checks it is unchanged
        // afterwards. The last phase also forces an EEA-or-unknown location, and the screen must
        // still show the balance and not finish.
        ConsentInformation consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        DepartActivity depart = register("ana@mail.example", "secret");
        assertNotNull(depart.findViewById(R.id.adView));
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());

        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        login("ana@mail.example", "secret");
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());

        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        consent.setRequestLocationInEeaOrUnknown(true);
        DepartActivity eea = register("bob@mail.example", "secret");
        assertEquals("5", text(eea, R.id.tvSolde));
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        assertFalse(eea.isFinishing());
    }
}
