/*
 * Lets the user send a message to support with their email address. onCreate prefills the address
 * from the shared Globals instance and builds one progress dialog. sendmsg checks the network,
 * that both fields are filled and that the address has a plausible shape, then hands off to
 * envoimessage. envoimessage shows the dialog and posts the address and message. A status of 1
 * turns the dialog into a success whose OK button closes the screen; any other status, a parse
 * failure or a network error goes through errsave.
 */
package com.valrevo.apppromoter.Activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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

public class SupportActivity extends AppCompatActivity {
    Globals sharedData = Globals.getInstance();
    /**
     * Created on the first send and reused; the response listener reads it only after it has been
     * set.
     */
    private RequestQueue rQueue;
    private JSONObject jsonObject;
    /**
     * Reused across sends and switched in place from spinner to success or warning.
     */
    private SweetAlertDialog progressdialog;
    EditText etsendEmail, etsendMsg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Support");
        etsendEmail  =findViewById(R.id.etsendEmail);
        etsendMsg  =findViewById(R.id.etsendMsg);
        // Prefilled with the user's email; it stays editable before sending.
        etsendEmail.setText(sharedData.getEmail());
        // Focus starts in the message box rather than the prefilled address field.
        etsendMsg.requestFocus();

        progressdialog = new SweetAlertDialog(SupportActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(getString(R.string.wait_please))
                .setContentText(getString(R.string.envoi_cours))
                .setCancelable(false);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the base class still sees the item.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the send button. Checks run in order (network, empty address, empty
     * message, address format), and the first failure shows its own warning and stops.
     */
    public void sendmsg(View view) {
        // When isOnline returns false, it has already shown the no-connection warning.
        if (!isOnline()) return;
        final  String email   = etsendEmail.getText().toString();
        final String msg      = etsendMsg.getText().toString();
        if (!chaine_pasvide(email)) {
            SweetAlertDialog pdlinfo = new SweetAlertDialog(SupportActivity.this, SweetAlertDialog.WARNING_TYPE);
            pdlinfo.setTitleText("Information")
                    .setContentText(getString(R.string.identifiant_vide)).setConfirmText("OK").show();
            Button button = pdlinfo.findViewById(R.id.confirm_button);
            button.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
            return;
        }
        if (!chaine_pasvide(msg)) {
            SweetAlertDialog pdlinfo = new SweetAlertDialog(SupportActivity.this, SweetAlertDialog.WARNING_TYPE);
            pdlinfo.setTitleText("Information")
                    .setContentText(getString(R.string.message_vide)).setConfirmText("OK").show();
            Button button = pdlinfo.findViewById(R.id.confirm_button);
            button.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
            return;
        }
        if (!email.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+"))
        {
            SweetAlertDialog pdlinfo = new SweetAlertDialog(SupportActivity.this, SweetAlertDialog.WARNING_TYPE);
            pdlinfo.setTitleText("Information")
                    .setContentText(getString(R.string.email_invalid)).setConfirmText("OK").show();
            Button button = pdlinfo.findViewById(R.id.confirm_button);
            button.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
           return;
        }
        envoimessage(email,msg);
    }

    private void  envoimessage(final String email,  final String msg) {
        // Only a hidden dialog is reset to the spinner; a tap while it is up still queues another
        // request.
        if(!progressdialog.isShowing()) {
            // An earlier send may have left the dialog as a warning.
            progressdialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
            progressdialog.setTitleText(getString(R.string.wait_please)).setContentText(getString(R.string.envoi_cours)).setCancelable(false);
            progressdialog.show();
        }
        final StringRequest reqmessages =new StringRequest(Request.Method.POST, "https://www.app-server.example/phpfiles/messages.php",

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // rQueue is non-null here because the request is only added after the
                        // queue is created below.
                        rQueue.getCache().clear();
                        try {
                            // A body that is not JSON or lacks an integer "status" throws
                            // JSONException and is reported through errsave.
                            int i = new JSONObject(response).getInt("status");
                             if ( i == 1) {
                                    if(progressdialog.isShowing()) {
                                    progressdialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                    progressdialog.setConfirmText("OK");
                                    progressdialog.setTitleText("Information");
                                    progressdialog.setContentText(getString(R.string.message_envoye));
                                    Button btnprog = progressdialog.findViewById(R.id.confirm_button);
                                    btnprog.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
                                    // Replaces the button's handler, so pressing OK after a
                                    // successful send closes the support screen.
                                    btnprog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    });
                                }
                            }
                             else errsave();
                        } catch (JSONException err) {
                            errsave();
                        }
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {errsave();}
        })    {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields named "email" and "message".
                Map<String,String> params = new HashMap<>();
                params.put("email",email);
                params.put("message",msg);
                return params;
            };  };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SupportActivity.this);
        rQueue.add(reqmessages);
    }

    public boolean chaine_pasvide(String chaine)  {
        return chaine != null && !chaine.isEmpty() &&!chaine.equals("null");
    }

    /**
     * Returns true when an active network is connected or connecting; otherwise it shows a warning
     * dialog itself and returns false, so callers only need to stop.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) return true;
        SweetAlertDialog pdlerror = new SweetAlertDialog(SupportActivity.this, SweetAlertDialog.WARNING_TYPE);
        pdlerror.setTitleText(getString(R.string.non_conect))
                .setContentText(getString(R.string.non_conectmsg)).setConfirmText("OK").show();
        Button btnerror = pdlerror.findViewById(R.id.confirm_button);
        btnerror.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
       return false;
    }
    /**
     * Reports a failed send. A visible progress dialog becomes a cancelable warning in place;
     * otherwise a new warning dialog is shown.
     */
    private void errsave() {
        if (progressdialog.isShowing()) {
            progressdialog.setTitleText(getString(R.string.erreur));
            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            progressdialog.setContentText(getString(R.string.meg_non_envoi));
            progressdialog.setConfirmText("OK");
            progressdialog.setCancelable(true);
            Button btnprog = progressdialog.findViewById(R.id.confirm_button);
            btnprog.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
        }
        else {
            SweetAlertDialog pdlerror = new SweetAlertDialog(SupportActivity.this, SweetAlertDialog.WARNING_TYPE);
            pdlerror.setTitleText(getString(R.string.erreur))
                    .setContentText(getString(R.string.meg_non_envoi)).setConfirmText("OK").show();
            Button btnerror = pdlerror.findViewById(R.id.confirm_button);
            btnerror.setBackgroundColor(ContextCompat.getColor(SupportActivity.this, R.color.colorAccent));
        }
    }
}
