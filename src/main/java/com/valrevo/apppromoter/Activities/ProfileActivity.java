/*
 * Shows the user's profile values and lets them change their password. onCreate fills the text
 * fields from the shared Globals instance and builds one progress dialog that every attempt
 * reuses. afficherpasse reveals the hidden password panel through afficherCacher. changerPasse
 * checks the three fields, shows the progress dialog and posts the email with the current and new
 * password. The listener or errsave then turns that same dialog into a warning or success message,
 * depending on the response status, a parse failure or a network error.
 */
package com.valrevo.apppromoter.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valrevo.apppromoter.Classes.Globals;
import com.valrevo.apppromoter.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    TextView tvprofileEmail, tvprofileSolde, tvprofileGlobal, tvprofilepasse;
    /**
     * Holds the user's email and profile values shown here; the email read from it is also sent
     * with the change request.
     */
    Globals sharedData = Globals.getInstance();
    /**
     * Created on the first change request and reused afterwards, so the response listener can rely
     * on it being set.
     */
    private RequestQueue rQueue;
    private JSONObject jsonObject;
    /**
     * Single dialog shared by the request flow: shown as a spinner while waiting, then switched in
     * place to a warning or success message.
     */
    SweetAlertDialog progressdialog;
    EditText etpasseActuel, etpasseNew, etpasseConfirm;
    ConstraintLayout claffich;
    SharedPreferences settings;
    /**
     * Name of the private preferences file where a successfully changed password is written under
     * the key "passe".
     */
    private static final String PREFS_NAME = "apppromoref";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true); // pour affiche la fleche...
        actionBar.setTitle(getString(R.string.my_profile));
        tvprofileEmail=findViewById(R.id.tvProfileEmail);
        tvprofileSolde   =findViewById(R.id.tvProfileSolde) ;
        tvprofileGlobal =findViewById(R.id.tvProfileGlobal);
        tvprofilepasse  =findViewById(R.id.tvprofilepasse);
        etpasseActuel     =findViewById(R.id.etPasseActuel);
        etpasseNew   =findViewById(R.id.etPasseNouveau);
        etpasseConfirm    =findViewById(R.id.etPasseConfirm);
        claffich          =findViewById(R.id.clchangepasse);
        // The password panel starts hidden; afficherpasse and cancelchange toggle it.
        claffich.setVisibility(View.GONE);
        tvprofileEmail.setText(sharedData.getEmail());
        tvprofileSolde.setText(String.valueOf(sharedData.getSolde()));
        tvprofileGlobal.setText(String.valueOf(sharedData.getGlobaltelecharge()));

        // Built once here but shown only from changerPasse, which resets its type and texts before
        // each show.
        progressdialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(getString(R.string.wait_please))
                .setContentText(getString(R.string.msdgetapp))
                .setCancelable(false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the item is still passed to the base class.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the submit button. Blank fields or a mismatched confirmation stop here
     * with a warning; otherwise one POST is queued and its outcome appears on the progress dialog.
     */
    public void changerPasse(View view) {
        final String passeactue = etpasseActuel.getText().toString();
        final String passenew   = etpasseNew.getText().toString();
        String passeConfirm     = etpasseConfirm.getText().toString();
        // Each field must pass chaine_pasvide, so "", null or the literal text "null" in any of
        // the three counts as missing and falls to the else branch.
        if (chaine_pasvide(passeactue) && chaine_pasvide(passenew) && chaine_pasvide(passeConfirm)) {
            if (!passenew.equals(passeConfirm)) {
                SweetAlertDialog pdlinfo = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.WARNING_TYPE);
                pdlinfo.setTitleText("Information")
                        .setContentText(getString(R.string.passe_identique)).setConfirmText("OK").show();
                // The confirm button is looked up after show() and recoloured with the accent
                // color.
                Button button = pdlinfo.findViewById(R.id.confirm_button);
                button.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorAccent));
                return;
            }
            // If the dialog is already up, a repeated tap queues another request without resetting
            // it.
            if (!progressdialog.isShowing()) {
                // An earlier attempt may have left the dialog as a warning or a success.
                progressdialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                progressdialog.setTitleText(getString(R.string.wait_please)).setContentText(getString(R.string.msdgetapp)).setCancelable(false);
                progressdialog.show();
            }
            // Captured as final together with both passwords so getParams can read them when
            // Volley builds the request body.
            final String email = sharedData.getEmail();
            final StringRequest reqChangePasse =new StringRequest(Request.Method.POST, "https://www.app-server.example/phpfiles/change_passe.php",

                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // rQueue is non-null here because the request is only added after the
                            // queue is created below.
                            rQueue.getCache().clear();
                            try {
                                // A body that is not JSON or lacks an integer "status" throws
                                // JSONException and is reported like a server error.
                                int i = new JSONObject(response).getInt("status");
                                // Status 0 is a failure, 1 a wrong current password and 2 a
                                // success; any other value matches no case and leaves the dialog
                                // as it is.
                                switch (i) {
                                    case 0:
                                        errsave();
                                        break;
                                    case 1:    // passe incorrect
                                        if (progressdialog.isShowing()) {
                                            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                            progressdialog.setConfirmText("OK");
                                            progressdialog.setTitleText("Information");
                                            progressdialog.setContentText(getString(R.string.mot_passe_incorrext));
                                            Button btnprog = progressdialog.findViewById(R.id.confirm_button);
                                            btnprog.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorAccent));
                                        }
                                        break;
                                    case 2:    // passe modifié
                                        if (progressdialog.isShowing()) {
                                            progressdialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                            progressdialog.setConfirmText("OK");
                                            progressdialog.setTitleText("Information");
                                            progressdialog.setContentText(getString(R.string.mot_passe_ok));
                                            Button btnprog = progressdialog.findViewById(R.id.confirm_button);
                                            btnprog.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorAccent));
                                            // Keeps the locally stored password equal to the one
                                            // the server just accepted.
                                            settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putString("passe", passenew);
                                            editor.apply();
                                        }
                                        // Runs even when the dialog was closed, so a success
                                        // always hides the panel and re-enables the opener.
                                        afficherCacher(false);
                                }
                            } catch (JSONException err) {
                                errsave();
                            }
                        }
                    },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {errsave();}
            })  {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields: the account email, the current password and the new
                    // one.
                    Map<String,String> params = new HashMap<>();
                    params.put("email",email);
                    params.put("passe",passeactue);
                    params.put("passenew",passenew);
                    return params;
                };  };
            if (rQueue == null) rQueue = Volley.newRequestQueue(ProfileActivity.this);
            rQueue.add(reqChangePasse);
        }
        else {
            SweetAlertDialog pdlinfo = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.WARNING_TYPE);
            pdlinfo.setTitleText("Information")
                    .setContentText(getString(R.string.champs_passe)).setConfirmText("OK").show();
            Button button = pdlinfo.findViewById(R.id.confirm_button);
            button.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorAccent));
        }
    }

    public void afficherpasse(View view) {
        afficherCacher(true);
    }
    /**
     * true shows the password panel and disables the opener text so it cannot be tapped again
     * while open; false hides the panel and re-enables it.
     */
    private void  afficherCacher(Boolean ok) {
      if (ok) {
          claffich.setVisibility(View.VISIBLE);
          tvprofilepasse.setEnabled(false);
      }
       else {
          claffich.setVisibility(View.GONE);
          tvprofilepasse.setEnabled(true);
      }
    }
    public void cancelchange(View view) {
        afficherCacher(false);
    }
    /**
     * Returns false for null, "" and "null"; a value such as " " passes, since whitespace is not
     * trimmed.
     */
    public boolean chaine_pasvide(String chaine)  {
        return chaine != null && !chaine.isEmpty() &&!chaine.equals("null");
    }

    /**
     * Reports a failed change. If the progress dialog is up, it becomes a cancelable warning in
     * place; otherwise a separate warning dialog is shown, so the message appears either way.
     */
    private void errsave() {
        if (progressdialog.isShowing()) {
            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            progressdialog.setTitleText(getString(R.string.erreur));
            progressdialog.setContentText(getString(R.string.err_change));
            progressdialog.setConfirmText("OK");
            progressdialog.setCancelable(true);
            Button btnprog = progressdialog.findViewById(R.id.confirm_button);
            btnprog.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorAccent));
            return;
        }
        SweetAlertDialog pdlerror = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.WARNING_TYPE);
        pdlerror.setTitleText(getString(R.string.erreur))
                .setContentText(getString(R.string.err_change)).setConfirmText("OK").show();
        Button btnerror = pdlerror.findViewById(R.id.confirm_button);
        btnerror.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.colorAccent));
    }
}
