/*
 * Shows one app for the user to install, opens its Play Store page, and then has a backend confirm
 * the install before reporting back to the caller. onCreate reads the app id, name, identifier and
 * icon path from the launching intent and loads the icon with Picasso. verifier first checks
 * through PackageManager that the package is on the device, then posts device and account data to
 * the backend. errsave turns any failure into a warning. The caller gets result code 157 with a
 * MESSAGE extra of "OK" once the backend has confirmed, otherwise "NO".
 */
package com.valrevo.apppromoter.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallActivity extends AppCompatActivity {

    /**
     * appid is the package name used both for the store link and for the installed-package check;
     * identifiant is sent to the backend as idmoins.
     */
    private String appid, identifiant;
    private TextView tvAppName;
    private ImageView imgapp;
    private ProgressBar pbinstallwait;
    Button btnVerif;
    Globals sharedData;
    private JSONObject jsonObject;
    /**
     * Returned to the caller on back navigation; starts as "NO" and becomes "OK" only after the
     * backend answers status 1.
     */
    private String retour="NO";
    /**
     * Created on the first verification and reused for every later one.
     */
    private RequestQueue rQueue;
    /**
     * One dialog reused across checks: it is shown as a spinner and then switched in place to a
     * success or warning dialog.
     */
    private SweetAlertDialog progressdialog;

    public InstallActivity(){

        // Fetched at construction, so getImei and getEmail later return whatever the login screen
        // stored in the shared Globals.
        sharedData = Globals.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.install_app));

        // Starts the ad load before the views are looked up; the loader callback finds the
        // template view itself when an ad arrives.
        initialad();

        tvAppName=findViewById(R.id.tvappnameinstall);
        imgapp=findViewById(R.id.imgappinstall);
        pbinstallwait=findViewById(R.id.pbinstallwait);
        btnVerif=findViewById(R.id.btnappverif);
        // Prepared here but shown only from verifier, and not cancelable while the check is in
        // progress.
        progressdialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(getString(R.string.wait_please))
                .setContentText(getString(R.string.verification_cours))
                .setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no app to show, so the activity closes at once.
        if(extras != null) {
            appid =	extras.getString("appid");
            tvAppName.setText(extras.getString("appname"));
            identifiant = extras.getString("identifiant");
            String chemin = extras.getString("chemin");
            if (chemin != null && !chemin.isEmpty()){
                // The spinner over the icon is hidden whether the image loads or fails, so it
                // never stays on screen.
                Picasso.get().load(chemin).into(imgapp, new Callback(){
                    @Override
                    public void onSuccess() {
                        pbinstallwait.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError(Exception ex) {
                        pbinstallwait.setVisibility(View.GONE);
                    }
                });
            }else {
                // With no icon path there is nothing to wait for.
                pbinstallwait.setVisibility(View.GONE);
            }

        }else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the caller gets the same result as
        // with the back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        intent.putExtra("MESSAGE",retour);
        // Result code 157 and the MESSAGE extra are what the launching screen receives; MESSAGE
        // carries the current value of retour.
        setResult(157,intent);
        finish();
    }

    public void installer(View v) {

        // Only opens the store listing; confirming the install is left to verifier.
        String url = "https://play.google.com/store/apps/details?id=" + appid;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void verifier(View v) {

        try {

            // Keeps a repeated tap from reopening a dialog that is still showing.
            if (!progressdialog.isShowing()) {
                // An earlier check may have left the dialog as a warning.
                progressdialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                progressdialog.setTitleText(getString(R.string.wait_please)).setContentText(getString(R.string.verification_cours)).setCancelable(false);
                progressdialog.show();
            }

            // Throws NameNotFoundException when the app is not installed
            getPackageManager().getPackageInfo(appid, 0);
            // The button is disabled only once the package is found, so a missing app leaves it
            // usable; errsave enables it again, and success leaves it disabled.
            btnVerif.setEnabled(false);

            // Captured as finals so that getParams, which Volley calls when it builds the request
            // body, can read them.
            final String ime = sharedData.getImei();
            final String idplus = sharedData.getEmail();

            StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://api.backend.example/phpfiles/verif.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Empties the queue's cache before the response is handled.
                    rQueue.getCache().clear();

                    try {
                        jsonObject=new JSONObject(response);

                        // Only status 1 counts as confirmed; any other value, a body that is not
                        // JSON, or a missing status key ends in errsave.
                        if (jsonObject.getInt("status") == 1) {

                            // Set before the dialog check, so the result is "OK" even when the
                            // dialog is no longer showing.
                            retour="OK";
                            if (progressdialog.isShowing()) {
                                progressdialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                progressdialog.setConfirmText("OK");
                                progressdialog.setTitleText(getString(R.string.felicitation));
                                progressdialog.setContentText(getString(R.string.app_install_success));
                                Button sbbtn = progressdialog.findViewById(R.id.confirm_button);
                                sbbtn.setBackgroundColor(ContextCompat.getColor(InstallActivity.this, R.color.colorAccent));
                                // Replaces the dialog's default confirm action, so tapping OK
                                // returns "OK" with code 157 and closes the screen.
                                sbbtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("MESSAGE","OK");
                                        setResult(157,intent);
                                        finish();
                                    }
                                });
                            }
                        }else {

                            errsave();
                        }

                    } catch (JSONException e) {

                        errsave();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    errsave();
                }
            }) {

                // Sent as form fields of the POST: the device id from Globals, the package id, the
                // account email, and the identifier from the intent.
                protected Map<String, String> getParams() {
                    Map<String,String> parameters=new HashMap<>();
                    parameters.put("ime",ime);
                    parameters.put("appid",appid);
                    parameters.put("idplus",idplus);
                    parameters.put("idmoins",identifiant);
                    return parameters;
                }
            };

            // Created lazily so repeated checks share one queue.
            if (rQueue == null) rQueue = Volley.newRequestQueue(InstallActivity.this);
            rQueue.add(stringRequest);

        } catch (PackageManager.NameNotFoundException e) {

            // The spinner shown above is normally still up, so it is turned into a warning in
            // place and made cancelable so the user can close it; otherwise a new warning dialog
            // is opened.
            if (progressdialog.isShowing()) {
                progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                progressdialog.setTitleText(getString(R.string.app_non_trouve));
                progressdialog.setContentText(getString(R.string.appnontrouvemsg));
                progressdialog.setConfirmText("OK");
                progressdialog.setCancelable(true);
                Button sbbtn = progressdialog.findViewById(R.id.confirm_button);
                sbbtn.setBackgroundColor(ContextCompat.getColor(InstallActivity.this, R.color.colorAccent));
            }else {
                SweetAlertDialog sDialog = new SweetAlertDialog(InstallActivity.this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText(getString(R.string.app_non_trouve));
                sDialog.setContentText(getString(R.string.appnontrouvemsg));
                sDialog.setConfirmText("OK");
                sDialog.show();
                Button sbbtn = sDialog.findViewById(R.id.confirm_button);
                sbbtn.setBackgroundColor(ContextCompat.getColor(InstallActivity.this, R.color.colorAccent));
            }
        }

    }

    /**
     * Shared failure path for network errors, unparsable replies and any status other than 1. It
     * enables the check button again and shows an error warning, reusing the progress dialog when
     * it is still showing. retour is left as it was.
     */
    private void errsave(){

        btnVerif.setEnabled(true);
        if (progressdialog.isShowing()) {
            progressdialog.setTitleText(getString(R.string.erreur));
            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            progressdialog.setContentText(getString(R.string.err_register));
            progressdialog.setConfirmText("OK");
            progressdialog.setCancelable(true);
            Button sbbtn = progressdialog.findViewById(R.id.confirm_button);
            sbbtn.setBackgroundColor(ContextCompat.getColor(InstallActivity.this, R.color.colorAccent));
        }else{
            SweetAlertDialog sDialog = new SweetAlertDialog(InstallActivity.this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setTitleText(getString(R.string.erreur));
            sDialog.setContentText(getString(R.string.err_register));
            sDialog.setConfirmText("OK");
            sDialog.show();
            Button sbbtn = sDialog.findViewById(R.id.confirm_button);
            sbbtn.setBackgroundColor(ContextCompat.getColor(InstallActivity.this, R.color.colorAccent));
        }

    }

    //*******************************Fonction initiale ad mob*************************************
    private void initialad(){
        // Initialises the Mobile Ads SDK with the app id each time this screen is created.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Asks for one native ad; when it loads, it is shown in the template view with the default
        // style.
        AdLoader adLoader = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().build();

                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(unifiedNativeAd);

                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());

    }

}
