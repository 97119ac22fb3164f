package com.valrevo.apppromoter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrevo.apppromoter.Activities.MyappsActivity;
import com.valrevo.apppromoter.Activities.NewappActivity;
import com.valrevo.apppromoter.host.Backend;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs Android's real graphics code, so the picked picture has real pixels and the JPEG bytes sent
 * on add can be decoded back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewAppTest extends AppTestBase {

    /** Picks a picture in the chooser that "choisirimg" opened; the device's media store decodes it. */
    private static void pickPicture(NewappActivity newapp) {
        press(newapp, R.string.choisir_img);
        Intent chooser = shadowOf(newapp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real request, which travels as its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The result is delivered for the chooser intent that was started, so the activity's
        // result callback receives it under the request code it used.
        shadowOf(newapp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Bitmap shownBitmap(NewappActivity newapp) {
        // Returns null only when the button holds a BitmapDrawable with no bitmap; a missing
        // drawable or another kind of drawable throws here instead.
        return ((BitmapDrawable) ((ImageButton) newapp.findViewById(R.id.imgapp)).getDrawable()).getBitmap();
    }

    @Test
    public void pictureIsShownThenCleared() {
        NewappActivity newapp = launch(NewappActivity.class);
        // The clear button stays hidden until a picture is shown and is hidden again after
        // clearing.
        assertEquals(View.GONE, newapp.findViewById(R.id.imgefface).getVisibility());
        pickPicture(newapp);
        assertNotNull(shownBitmap(newapp));
        assertEquals(View.VISIBLE, newapp.findViewById(R.id.imgefface).getVisibility());
        press(newapp, R.string.effacer_img);
        assertNull(shownBitmap(newapp));
        assertEquals(View.GONE, newapp.findViewById(R.id.imgefface).getVisibility());
    }

    @Test
    public void idIsLowerCasedAndVerifierOpensTheStorePageOfAWellFormedId() {
        NewappActivity newapp = launch(NewappActivity.class);
        // Drops whatever launching started, so the later null check sees only what verify started.
        shadowOf(newapp).clearNextStartedActivities();
        press(newapp, R.string.verifier);
        waitForDialog(newapp, R.string.app_id_vide);
        type(newapp, R.id.edAppId, "Com.Jeu");
        // "Com.Jeu" reads back as "com.jeu", so the field lower-cases what is typed.
        assertEquals("com.jeu", text(newapp, R.id.edAppId));
        press(newapp, R.string.verifier);
        // "com.jeu" is refused with the format dialog while "com.ana.jeu" below is accepted, so a
        // two-part id is not well formed here.
        waitForDialog(newapp, R.string.invald_format);
        assertNull(shadowOf(newapp).getNextStartedActivity());

        type(newapp, R.id.edAppId, "Com.Ana.Jeu");
        press(newapp, R.string.verifier);
        Intent store = shadowOf(newapp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the lower-cased id, not the typed "Com.Ana.Jeu".
        assertEquals("https://play.google.com/store/apps/details?id=com.ana.jeu", store.getDataString());
    }

    @Test
    public void addedAppAndItsPictureShowInMyApps() {
        register("ana@mail.example", "secret");
        MyappsActivity myapps = launch(MyappsActivity.class);
        waitFor(() -> myapps.findViewById(R.id.tvnoappMy).getVisibility() == View.VISIBLE);
        press(myapps, R.string.add_app);
        // The request intent is kept so the form's result can later be fed back to this list under
        // the same request.
        Intent request = shadowOf(myapps).peekNextStartedActivityForResult().intent;
        assertEquals(189, shadowOf(myapps).peekNextStartedActivityForResult().requestCode);
        NewappActivity newapp = next(myapps, NewappActivity.class);
        type(newapp, R.id.edAppname, "Jeu d'Ana");
        type(newapp, R.id.edAppId, "Com.Ana.Jeu");
        pickPicture(newapp);
        press(newapp, R.string.ajouter);
        waitForDialog(newapp, R.string.app_ajoute);
        Backend.App app = backend.apps.get(0);
        assertEquals("com.ana.jeu", app.appid);
        assertEquals("Jeu d'Ana", app.nom);
        assertEquals("ana@mail.example", app.owner);
        // The picture name is the id with its dots removed plus ".jpg": "com.ana.jeu" gives
        // "comanajeu.jpg".
        assertEquals("comanajeu.jpg", app.photo);
        byte[] jpeg = backend.images.get("comanajeu.jpg");
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

        dialog().findViewById(R.id.confirm_button).performClick();
        // Confirming the success dialog ends the form with result code 189, the same number as the
        // request code.
        assertEquals(189, shadowOf(newapp).getResultCode());
        assertEquals("OK", shadowOf(newapp).getResultIntent().getStringExtra("MESSAGE"));
        // The list only learns of the new app through this result.
        shadowOf(myapps).receiveResult(request, 189, shadowOf(newapp).getResultIntent());
        RecyclerView list = myapps.findViewById(R.id.rvMyapps);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Jeu d'Ana", text(row, R.id.tvmyappname));
        // The row's spinner hides once its picture request finishes, after which the picture must
        // be set.
        waitFor(() -> row.findViewById(R.id.pbmyimgwait).getVisibility() == View.GONE);
        assertNotNull(((ImageView) row.findViewById(R.id.impmyapp)).getDrawable());
    }

    @Test
    public void addRefusesEmptyFieldsABadIdAndAListedId() {
        register("ana@mail.example", "secret");
        // Puts an app owned by another member in the backend, so its id is already taken.
        promoted(1, "bob@mail.example", "com.bob.jeu", "Jeu de Bob");
        NewappActivity newapp = launch(NewappActivity.class);
        press(newapp, R.string.ajouter);
        // With both fields empty the name-or-id dialog comes first.
        waitForDialog(newapp, R.string.id_nomapp_vide);
        type(newapp, R.id.edAppname, "Jeu");
        type(newapp, R.id.edAppId, "com.jeu");
        press(newapp, R.string.ajouter);
        waitForDialog(newapp, R.string.invald_format);
        type(newapp, R.id.edAppId, "com.bob.jeu");
        press(newapp, R.string.ajouter);
        // The duplicate is checked by the dialog's literal text instead of a string resource.
        waitFor(() -> "L'application existe déjà".equals(dialog().getContentText()));
        assertEquals(1, backend.apps.size());
        // A refused add sets no result, so nothing is sent back to the list.
        assertNull(shadowOf(newapp).getResultIntent());
    }
}
