package com.valrevo.apppromoter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.PicassoProvider;
import com.valrevo.apppromoter.Activities.DepartActivity;
import com.valrevo.apppromoter.Activities.MainActivity;
import com.valrevo.apppromoter.Classes.Globals;
import com.valrevo.apppromoter.host.Backend;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the backend stand-in and does the Android host's part for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Backend backend = new Backend();

    @Before
    public void startHost() throws Exception {
        backend.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Globals lives as long as the process, which here outlasts each test.
        Globals globals = Globals.getInstance();
        globals.setEmail(null);
        globals.setPasse(null);
        globals.setImei(null);
        globals.setSolde(0);
        globals.setGlobaltelecharge(0);
        globals.setPermission(false);
        globals.setAffichechange(false);
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    /** Lets the main thread run, as the device would, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Opens the activity that this one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks the control that shows this text, or whose description it is. */
    protected static void press(Activity activity, int text) {
        String label = activity.getString(text);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !label.equals(String.valueOf(view instanceof TextView
                ? ((TextView) view).getText() : view.getContentDescription())));
        assertEquals(1, found.size());
        assertTrue(found.get(0).performClick());
    }

    /** Binds a row to another place in its list, as the list does when the user scrolls. */
    @SuppressWarnings("unchecked")
    protected static void rebind(RecyclerView list, RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, position);
    }

    protected static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog that says this. */
    protected static void waitForDialog(Activity activity, int text) {
        String expected = activity.getString(text);
        waitFor(() -> dialog() != null && dialog().isShowing()
                && (expected.equals(dialog().getContentText()) || expected.equals(dialog().getTitleText())));
    }

    /** A small real picture, as a member would upload it. */
    protected static byte[] picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An app that its owner promotes, with its picture, as add_app.php keeps it. */
    protected Backend.App promoted(int idApp, String owner, String appid, String nom) {
        Backend.App app = new Backend.App();
        app.idApp = idApp;
        app.owner = owner;
        app.appid = appid;
        app.nom = nom;
        app.photo = appid.replace(".", "") + ".jpg";
        backend.images.put(app.photo, picture(Color.BLUE));
        backend.apps.add(app);
        return app;
    }

    protected static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apppromoref", 0);
    }

    /** Fills MainActivity's form and presses a button, on a device where nobody is logged in. */
    protected static MainActivity submit(int button, String email, String passe) {
        preferences().edit().clear().commit();
        MainActivity main = launch(MainActivity.class);
        type(main, R.id.etEmail, email);
        type(main, R.id.etPasse, passe);
        press(main, button);
        return main;
    }

    /** Signs a member up through MainActivity's own form and opens the home screen it starts. */
    protected static DepartActivity register(String email, String passe) {
        return home(submit(R.string.register, email, passe));
    }

    /** Logs a member in through MainActivity's own form and opens the home screen it starts. */
    protected static DepartActivity login(String email, String passe) {
        return home(submit(R.string.login, email, passe));
    }

    /** Opens the home screen that MainActivity starts once the server has answered. */
    protected static DepartActivity home(MainActivity main) {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        DepartActivity depart = next(main, DepartActivity.class);
        waitFor(() -> !text(depart, R.id.tvSolde).isEmpty());
        return depart;
    }
}
