/*
 * Sign-in and sign-up screen that can also log in on its own from stored credentials. onCreate
 * reads the saved email and password from the apppromoref preferences; when an email is stored and
 * the network is up, it fills the form and calls loguser, otherwise it shows the form. login and
 * register only require a non-empty email before calling loguser or register_user. Those two post
 * the fields to the backend and, on success, store the credentials in preferences, fill the shared
 * Globals and open DepartActivity. pbWait and llmain are swapped so that only the spinner or the
 * form is visible, and errregister and errloguser bring the form back after a failure.
 */
package com.valrevo.apppromoter.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valrevo.apppromoter.Classes.Globals;
import com.valrevo.apppromoter.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private LinearLayout llmain;
    private EditText etEmail, etPasse;
    private ProgressBar pbWait;
    /**
     * Created by whichever request runs first and shared by login and registration.
     */
    private RequestQueue rQueue;
    SharedPreferences settings;
    private JsonArrayRequest jsonArrayRequest;
    /**
     * Preference file that holds the email and passe keys read at startup and written after a
     * successful login or registration.
     */
    private static final String PREFS_NAME="apppromoref";
    /**
     * Filled on success with the email, password and account figures that later screens read.
     */
    Globals sharedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedData = Globals.getInstance();
        etEmail=findViewById(R.id.etEmail);
        etPasse=findViewById(R.id.etPasse);
        pbWait=findViewById(R.id.pbWait);
        llmain=findViewById(R.id.llMain);
        settings=getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        String email=settings.getString("email","");
        String passe=settings.getString("passe","");

        // chaine_pasvide rejects null, empty and the literal "null", so only a stored email starts
        // an automatic login; the password is not checked.
        if (chaine_pasvide(email)){

            // isOnline has already shown its own offline dialog, so this branch only reveals the
            // form.
            if (!isOnline()) {
                pbWait.setVisibility(View.GONE);
                llmain.setVisibility(View.VISIBLE);
                return;
            }

            // loguser reads the credentials from the text fields, so they must be filled before it
            // is called.
            etEmail.setText(email);
            etPasse.setText(passe);

            pbWait.setVisibility(View.VISIBLE);
            llmain.setVisibility(View.GONE);
            loguser();

        }else {
            pbWait.setVisibility(View.GONE);
            llmain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a non-empty email is required here; loguser reads both fields again itself.
     */
    public void login(View v){

        // The offline case has already been reported by the dialog inside isOnline.
        if (!isOnline()) {
            return;

        }else {

            String email=etEmail.getText().toString().trim();
            String password=etPasse.getText().toString().trim();

            if (chaine_pasvide(email)){

                loguser();
            }else {

                SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText("Information");
                sDialog.setContentText(getString(R.string.identifiant_vide));
                sDialog.setConfirmText("OK");
                sDialog.show();
                Button sbbtn = sDialog.findViewById(R.id.confirm_button);
                sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
            }
        }

    }

    /**
     * Same checks as login, but sends the form to the registration endpoint.
     */
    public void register(View v){

        if (!isOnline()) {
            return;

        }else {

            final String email=etEmail.getText().toString().trim();

            if (chaine_pasvide(email)){

                register_user();
            }else {

                SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText("Information");
                sDialog.setContentText(getString(R.string.identifiant_vide));
                sDialog.setConfirmText("OK");
                sDialog.show();
                Button sbbtn = sDialog.findViewById(R.id.confirm_button);
                sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
            }
        }
    }

    public void register_user(){

        final String email=etEmail.getText().toString().trim();
        final String passe=etPasse.getText().toString().trim();
        // Hides the form while the request runs; every response path either brings it back or
        // leaves the screen.
        pbWait.setVisibility(View.VISIBLE);
        llmain.setVisibility(View.GONE);

        StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://api.backend.example/phpfiles/register.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Empties the queue's cache before the response is handled.
                rQueue.getCache().clear();


                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Status 1 means the email already exists and 2 means the account was created;
                    // any other value, like a parse failure or network error, ends in errregister.
                    switch (jsonObject.getInt("status")){
                        case 1:
                            pbWait.setVisibility(View.GONE);
                            llmain.setVisibility(View.VISIBLE);
                            SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                            sDialog.setTitleText("Information");
                            sDialog.setContentText(getString(R.string.email_exist));
                            sDialog.setConfirmText("OK");
                            sDialog.show();
                            Button sbbtn = sDialog.findViewById(R.id.confirm_button);
                            sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                            break;

                        case 2:
                            // Stores the new credentials so the next launch logs in automatically.
                            // Globals then gets 5 for the download total and 5 for the balance,
                            // set locally rather than read from the reply.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("email",email);
                            editor.putString("passe",passe);
                            editor.apply();
                            sharedData.setEmail(email);
                            sharedData.setPasse(passe);
                            sharedData.setGlobaltelecharge(5);
                            sharedData.setSolde(5);
                            // affich is optional: if it is missing, getInt throws and the
                            // exception is ignored. Only a value of 1 sets the flag; other values
                            // leave it as it was.
                            try {
                                if (jsonObject.getInt("affich")==1) sharedData.setAffichechange(true);
                            } catch (JSONException e) {

                            }
                            finish();
                            startActivity(new Intent(MainActivity.this,DepartActivity.class));
                            break;

                        default:
                            errregister();
                            break;

                    }


                } catch (JSONException e) {

                    errregister();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                errregister();
            }
        }) {

            // Sent as form fields of the POST body, for registration here and login below.
            protected Map<String, String> getParams() {
                Map<String,String> parameters=new HashMap<>();
                parameters.put("email",email);
                parameters.put("passe",passe);
                return parameters;
            }
        };

        if (rQueue == null) rQueue = Volley.newRequestQueue(MainActivity.this);
        rQueue.add(stringRequest);

    }

    public void loguser(){

        final String email=etEmail.getText().toString().trim();
        final String passe=etPasse.getText().toString().trim();
        // Hides the form while the request runs; automatic login from onCreate has already done
        // the same.
        pbWait.setVisibility(View.VISIBLE);
        llmain.setVisibility(View.GONE);

        StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://api.backend.example/phpfiles/login.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Empties the queue's cache before the response is handled.
                rQueue.getCache().clear();

                try {
                    JSONObject jsonObject=new JSONObject(response);
                    int solde ;

                    // Status 1 means wrong credentials and 2 means success; any other value, bad
                    // JSON, a missing key or a network error ends in errloguser.
                    switch (jsonObject.getInt("status")){
                        case 1:
                            pbWait.setVisibility(View.GONE);
                            llmain.setVisibility(View.VISIBLE);
                            SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                            sDialog.setTitleText(getString(R.string.erreur));
                            sDialog.setContentText(getString(R.string.identifiant_incorrect));
                            sDialog.setConfirmText("OK");
                            sDialog.show();
                            Button sbbtn = sDialog.findViewById(R.id.confirm_button);
                            sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                        break;

                        case 2:
                            // The credentials are stored before the bloque check, so they are
                            // saved in both branches below.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("email",email);
                            editor.putString("passe",passe);
                            editor.apply();

                            // Only the first element of data is read; an empty array makes
                            // getJSONObject throw, which leads to errloguser.
                            JSONArray monjsonarray=jsonObject.getJSONArray("data");
                            JSONObject monjsondata=monjsonarray.getJSONObject(0);

                            // bloque equal to 1 brings the form back with a warning and leaves
                            // Globals untouched.
                            if(monjsondata.getInt("bloque")==1){

                                pbWait.setVisibility(View.GONE);
                                llmain.setVisibility(View.VISIBLE);
                                SweetAlertDialog sDialog1 = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                                sDialog1.setTitleText("Information");
                                sDialog1.setContentText(getString(R.string.bloque));
                                sDialog1.setConfirmText("OK");
                                sDialog1.show();
                                Button sbbtn1 = (Button) sDialog1.findViewById(R.id.confirm_button);
                                sbbtn1.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                            }else {
                                // solde and telechargeglobal must be present; if either key is
                                // missing, getInt throws and the login fails through errloguser.
                                solde=monjsondata.getInt("solde");
                                int globalt=monjsondata.getInt("telechargeglobal");

                                sharedData.setEmail(email);
                                sharedData.setPasse(passe);
                                sharedData.setGlobaltelecharge(globalt);
                                sharedData.setSolde(solde);
                                try {
                                    if (jsonObject.getInt("affich")==1) sharedData.setAffichechange(true);
                                } catch (JSONException e) {

                                }

                                startActivity(new Intent(MainActivity.this,DepartActivity.class));
                                finish();
                            }

                            break;

                        default:
                            errloguser();
                            break;

                    }


                } catch (JSONException e) {

                    errloguser();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                errloguser();
            }
        }) {

            protected Map<String, String> getParams() {
                Map<String,String> parameters=new HashMap<>();
                parameters.put("email",email);
                parameters.put("passe",passe);
                return parameters;
            }
        };

        if (rQueue == null) rQueue = Volley.newRequestQueue(MainActivity.this);
        rQueue.add(stringRequest);

    }

    /**
     * Example: null, "" and "null" give false, while "a@b" gives true; whitespace alone is not
     * trimmed here, although callers trim first.
     */
    public boolean chaine_pasvide(String maChaine){

        if (maChaine!=null&&!maChaine.isEmpty()&&!maChaine.equals("null")){
            return true;

        }else {

            return false;
        }
    }

    /**
     * A network that is still connecting counts as online. When offline, this method itself shows
     * a warning dialog, so callers only need to stop.
     */
    public boolean isOnline() {

        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

            return true;
        } else {

            SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setTitleText(getString(R.string.non_conect));
            sDialog.setContentText(getString(R.string.non_conectmsg));
            sDialog.setConfirmText("OK");
            sDialog.show();
            Button sbbtn = sDialog.findViewById(R.id.confirm_button);
            sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
            return false;
        }
    }

    /**
     * Restores the form and shows the registration error; used for unknown statuses, bad JSON and
     * network failures.
     */
    private void errregister(){
        pbWait.setVisibility(View.GONE);
        llmain.setVisibility(View.VISIBLE);
        SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
        sDialog.setTitleText(getString(R.string.erreur));
        sDialog.setContentText(getString(R.string.err_register));
        sDialog.setConfirmText("OK");
        sDialog.show();
        Button sbbtn = sDialog.findViewById(R.id.confirm_button);
        sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
    }

    /**
     * Restores the form and shows the login error. It differs from errregister only in its message
     * and is used for the same three kinds of failure.
     */
    private void errloguser(){
        pbWait.setVisibility(View.GONE);
        llmain.setVisibility(View.VISIBLE);
        SweetAlertDialog sDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
        sDialog.setTitleText(getString(R.string.erreur));
        sDialog.setContentText(getString(R.string.err_identif));
        sDialog.setConfirmText("OK");
        sDialog.show();
        Button sbbtn = sDialog.findViewById(R.id.confirm_button);
        sbbtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
    }

}
