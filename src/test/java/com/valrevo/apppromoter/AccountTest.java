package com.valrevo.apppromoter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import com.valrevo.apppromoter.Activities.DepartActivity;
import com.valrevo.apppromoter.Activities.MainActivity;
import com.valrevo.apppromoter.Classes.Globals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apppromoref", 0);
    }

    @Test
    public void launcherShowsTheLoginForm() {
        MainActivity main = launch(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llMain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pbWait).getVisibility());
        assertNotNull(main.findViewById(R.id.etEmail));
        assertNotNull(main.findViewById(R.id.etPasse));
    }

    @Test
    public void registerSavesTheMemberAndOpensHomeWithTheBalance() {
        DepartActivity depart = register("ana@mail.example", "secret");
        assertEquals("5", text(depart, R.id.tvSolde));
        assertEquals("ana@mail.example", preferences().getString("email", ""));
        assertEquals("secret", preferences().getString("passe", ""));
        assertEquals(5, Globals.getInstance().getSolde());
        assertEquals(5, Globals.getInstance().getGlobaltelecharge());
        assertEquals("secret", backend.members.get("ana@mail.example").passe);
    }
}
