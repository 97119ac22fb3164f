/*
 * Shows the signed-in user's balance and a list of apps fetched from a remote service, on a
 * navigation-drawer screen with a banner ad. onCreate wires the toolbar, drawer, ad and list and
 * starts an ad-consent check. It then gets a device identifier: on Android 10 and later it reuses
 * the stored email, and on earlier versions it goes through the phone-state permission path, where
 * uniqueid fills the identifier before loadData posts it. The response fills the shared Globals
 * balance and appsList. One progress dialog is reused by errsave as the error dialog, so its state
 * decides which dialog a failure shows. The drawer leads to other screens, sharing, rating and
 * sign-out.
 */
package com.valrevo.apppromoter.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrevo.apppromoter.Classes.AllappsAdapter;
import com.valrevo.apppromoter.Classes.Apps;
import com.valrevo.apppromoter.Classes.Globals;
import com.valrevo.apppromoter.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Name of the private preferences file that holds the saved "email" and "passe" keys;
   * deconnexion clears both of them.
   */
  private static final String PREFS_NAME = "apppromoref";
    /**
     * Process-wide holder shared with other screens. This activity reads the email, the identifier
     * and the exchange-menu flag from it, and writes back the balance, identifier and permission
     * flag.
     */
    Globals sharedData = Globals.getInstance();
    private TextView tvSolde;
    TextView tvnoapp;
    ImageView imgnoapp;

    RecyclerView recyclerView;
    /**
     * Each successful response appends to this list. Only the 157 result in onActivityResult
     * clears it before a reload.
     */
    List<Apps> appsList;
    RecyclerView.Adapter appsAdapter;
    RecyclerView.LayoutManager recyclerViewlayoutManager;
    /**
     * The one progress dialog shown for every load. errsave may turn it into a warning in place,
     * which is why the success path checks its alert type before dismissing it.
     */
    SweetAlertDialog progressdialog;

    RequestQueue requestQueue;


    SharedPreferences settings;

    /**
     * Created on the first loadData call and reused by every later one.
     */
    private RequestQueue rQueue;
    private JSONObject jsonObject;
    private DrawerLayout drawer;

    private AdView mAdView;


    private ConsentForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depart);


        // The consent update runs asynchronously, and the steps below do not wait for its answer.
        consent();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Appromoter");

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // The banner request is built with default options and loads independently of the list
        // request.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // session
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The exchange entry stays visible only when the shared flag is set; its handler opens a
        // web page.
        if (!sharedData.isAffichechange()){
            navigationView.getMenu().findItem(R.id.nav_exchange).setVisible(false);
        }


        // The toggle ties the toolbar's home button to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        tvSolde = findViewById(R.id.tvSolde);


        tvnoapp = findViewById(R.id.tvnoapp);
        tvnoapp.setVisibility(View.GONE);
        imgnoapp = findViewById(R.id.imgnoappdown);
        imgnoapp.setVisibility(View.GONE);


        // apps list
        appsList = new ArrayList<>();
        recyclerView = findViewById(R.id.rvAllapps);
        recyclerView.setHasFixedSize(true);

        // Portrait shows a single column. Any other orientation shows a two-column grid.
        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
            recyclerViewlayoutManager= new LinearLayoutManager(this);
        }else{
            recyclerViewlayoutManager= new GridLayoutManager(this,2);
        }

        recyclerView.setLayoutManager(recyclerViewlayoutManager);





        // Not cancelable, so the user cannot dismiss it while a request is in flight. Only the
        // response paths, the error path or errsave close or change it.
        progressdialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(getString(R.string.wait_please))
                .setContentText(getString(R.string.msdgetapp))
                .setCancelable(false);


        // On API 29 and later no phone-state permission is requested. The stored email is copied
        // into the identifier that loadData sends as "imie", and the permission flag is set
        // directly. Below that level, loading waits until requestpermission or
        // onRequestPermissionsResult has tried to resolve an identifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String imei=sharedData.getEmail();

            sharedData.setImei(imei);
            sharedData.setPermission(true);
            if (isOnline()){
                loadData();
            }

        }else {
            requestpermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {

            // apps added
            case 157:
                // data can be null when the launched screen finishes without a result intent. Only
                // an exact "OK" extra triggers the reload, and the list is emptied first because
                // loadData appends to it.
                String result = data != null ? data.getStringExtra("MESSAGE") : null;
                if("OK".equals(result)){
                    appsList.clear();
                    if (isOnline()){
                        loadData();
                    }
                }
                break;

        }}

    @Override
    public void onBackPressed() {


        // Back closes an open drawer first; the activity is left only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every handled item ends by closing the drawer. Returning true marks the chosen item as
     * selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()){
            case R.id.nav_support:
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case R.id.nav_exchange:

                // The page opens in whatever app handles ACTION_VIEW for web links.
                Uri uri = Uri.parse("https://www.app-service.example/index.php");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
                break;
          case R.id.nav_profile:
              startActivity(new Intent(this, ProfileActivity.class));
                break;

          case R.id.nav_myapps:
              startActivity(new Intent(this, MyappsActivity.class));

              break;
            case R.id.nav_share:

                // The share text is a localized prefix followed by the store link. The chooser
                // lets the user pick the target app.
                String mimeType = "text/plain";
                String title = getString(R.string.app_inters);
                String appsms = getString(R.string.app_interssMasg)+" ";
                String textmsg = appsms + "https://play.google.com/store/apps/details?id=com.valrevo.apppromoter";
                ShareCompat.IntentBuilder.from(this)
                        .setType(mimeType)
                        .setChooserTitle(title)
                        .setText(textmsg)
                        .startChooser();
                break;

            case R.id.nav_deconnect:

                deconnexion();
                break;
            case R.id.nav_evaluate:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valrevo.apppromoter")));
                break;

        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Clears the saved credentials in both preferences and the shared holder, and zeroes the
     * balance and download count. It then opens MainActivity and finishes this screen, so Back
     * does not return to a signed-out list.
     */
    private void deconnexion() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("email", null);
        editor.putString("passe", null);
        editor.apply();
        sharedData.setEmail(null);
        sharedData.setPasse(null);
        sharedData.setGlobaltelecharge(0);
        sharedData.setSolde(0);

        Intent intent=new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }




    /**
     * Posts the email and identifier as JSON. On success it shows the "status" field as the
     * balance and turns each "apps" element into one Apps row. Example: a reply of status 12 with
     * an empty apps array sets the balance text to "12", hides the list, and shows the empty-state
     * text and image.
     */
    private void loadData(){

        // The guard keeps repeated calls from showing the same dialog twice.
        if (!progressdialog.isShowing()){
            progressdialog.show();
        }

        String email=sharedData.getEmail();
        String imei=sharedData.getImei();

        // If put throws, errsave converts the open progress dialog into the error dialog.
        try {
            jsonObject=new JSONObject();
            jsonObject.put("identifiant",email);
            jsonObject.put("imie",imei);

        }catch (JSONException ex){
             errsave();
        }




        JsonObjectRequest jsonObjectRequest= new JsonObjectRequest(Request.Method.POST,
                "https://www.app-service.example/phpfiles/get_allapps.php", jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                 try {
                     int length=0;
                     // The balance arrives as the integer "status" field. getInt throws when the
                     // field is missing or not numeric, which sends control to the outer catch.
                     int solde=response.getInt("status");
                     tvSolde.setText(String.valueOf(solde));
                     sharedData.setSolde(solde);
                    JSONArray  jsonArray = response.getJSONArray("apps");
                       length=jsonArray.length();

                     if (length==0 ){
                         if (progressdialog.isShowing()){
                             progressdialog.dismiss();
                         }
                         recyclerView.setVisibility(View.GONE);
                         tvnoapp.setVisibility(View.VISIBLE);
                         imgnoapp.setVisibility(View.VISIBLE);


                     }else {

                         // Each array element yields one row. If a field is missing, the inner
                         // catch calls errsave and the partly filled Apps object is still added.
                         for (int i=0; i<jsonArray.length(); i++){
                             Apps apps= new Apps();
                             JSONObject jsnobj= null;
                             try {
                                 jsnobj = jsonArray.getJSONObject(i);
                                 apps.setAppid(jsnobj.getString("appid"));
                                 apps.setAppname(jsnobj.getString("nom"));
                                 apps.setPhoto(jsnobj.getString("photo"));
                                 apps.setIdentifiant(jsnobj.getString("identifiant"));


                             } catch (JSONException e) {
                                 errsave();
                             }


                             appsList.add(apps);
                         }

                         // A new adapter is set on every load and covers the whole accumulated
                         // appsList.
                         appsAdapter= new AllappsAdapter(appsList, DepartActivity.this);
                         recyclerView.setAdapter(appsAdapter);
                         // An earlier empty answer may have hidden the list.
                         recyclerView.setVisibility(View.VISIBLE);
                         tvnoapp.setVisibility(View.GONE);
                         imgnoapp.setVisibility(View.GONE);

                         // Left up when errsave has turned it into the warning.
                         if (progressdialog.isShowing() && progressdialog.getAlerType() == SweetAlertDialog.PROGRESS_TYPE){
                             progressdialog.dismiss();
                         }

                     }


                 }catch (JSONException ex){

                     // The dialog is dismissed before errsave, so errsave takes its else branch
                     // and shows a separate warning dialog.
                     if (progressdialog.isShowing()){
                         progressdialog.dismiss();
                     }
                      errsave();
                 }


                // Runs after a successful parse and after a handled parse error, emptying the
                // queue's response cache.
                rQueue.getCache().clear();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                    // On a network or server error, the progress dialog is dismissed first, so
                    // errsave opens its own warning dialog instead of converting it.
                    if (progressdialog.isShowing()){
                        progressdialog.dismiss();
                    }

                errsave();
            }
        });


        // One queue serves every call; it is stored in rQueue before the first request is added,
        // because the response listener reads rQueue to clear its cache.
        if (rQueue == null) rQueue= Volley.newRequestQueue(this);
        rQueue.add(jsonObjectRequest);

    }



    // shows the error dialog; confirming it closes the activity
    private void errsave(){

        // While the progress dialog is up, it becomes the warning in place, and the response
        // listener sees its alert type and leaves it showing. Otherwise a new non-cancelable
        // warning is created.
        if (progressdialog.isShowing()) {
            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            progressdialog.setTitleText(getString(R.string.erreur));
            progressdialog.setContentText(getString(R.string.err_affich));
            progressdialog.setConfirmText("OK");
            // The progress dialog is already showing, so its confirm button exists and can be
            // restyled.
            Button btn = progressdialog.findViewById(R.id.confirm_button);
            btn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();                }
            });

        }else {
            SweetAlertDialog sweetAlertDialog= new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setTitleText(getString(R.string.erreur));
            sweetAlertDialog.setContentText(getString(R.string.err_affich));
            sweetAlertDialog.setConfirmText("OK");
            sweetAlertDialog.setCancelable(false);

            // show comes before the button lookup because a dialog creates its views when it is
            // first shown.
            sweetAlertDialog.show();
            Button btn = sweetAlertDialog.findViewById(R.id.confirm_button);
            btn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }


    }



    /**
     * Returns true when the active network is connected or still connecting. Otherwise it shows a
     * cancelable "no connection" warning whose OK only closes it, and returns false so callers
     * skip loadData. getActiveNetworkInfo returns null when no network is active.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }


        SweetAlertDialog sweetAlertDialog= new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.non_conect))
                .setContentText(getString(R.string.non_conectmsg)).setConfirmText("OK");

        sweetAlertDialog.show();
        Button btn = sweetAlertDialog.findViewById(R.id.confirm_button);
        btn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        return false;
    }



    // device identifier permission
    void requestpermission(){

        // Below API 23 the request still goes through ActivityCompat, which reports back through
        // onRequestPermissionsResult. Both branches therefore reach the same identifier-then-load
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                uniqueid();

                if (isOnline()){
                    loadData();
                }

            }
            else
            {

                // 200 is the request code that onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE }, 200);
            }
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE }, 200);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 200:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial. On denial uniqueid is not called, so the load sends whatever
                // identifier the shared holder already has.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    uniqueid();

                } else
                {

                    SweetAlertDialog sweetAlertDialog= new SweetAlertDialog(DepartActivity.this, SweetAlertDialog.WARNING_TYPE);
                    sweetAlertDialog.setTitleText(getString(R.string.attention))
                            .setContentText(getString(R.string.access_denied))
                            .setConfirmText("OK");
                    sweetAlertDialog.show();
                    Button btn = sweetAlertDialog.findViewById(R.id.confirm_button);
                    btn.setBackgroundColor(ContextCompat.getColor(DepartActivity.this, R.color.colorAccent));
                }

                // The load runs after both grant and denial, provided the device is online.
                if (isOnline()){
                    loadData();
                }

                break;
        }
    }

    /**
     * On API 23 and later it returns without storing anything if the phone-state permission is
     * missing. Otherwise it stores the first non-null, non-empty value. Example: if the device id
     * is null and the subscriber id is empty, the SIM serial is tried next.
     */
    private void  uniqueid() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            // Set only once the runtime check above has passed.
            sharedData.setPermission(true);

        }

        // first available identifier: device id, subscriber id, SIM serial, android id, then email

        String uid = telephonyManager.getDeviceId();
        if (uid != null && !uid.isEmpty()) {
            sharedData.setImei(uid);
            return;
        }


        uid = telephonyManager.getSubscriberId();
        if (uid != null && !uid.isEmpty()) {
            sharedData.setImei(uid);
            return;
        }

        uid = telephonyManager.getSimSerialNumber();
        if (uid != null && !uid.isEmpty()) {
            sharedData.setImei(uid);
            return;
        }


        uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid != null && !uid.isEmpty()) {
            sharedData.setImei(uid);
            return;
        }

        // Last resort, stored without a check, so the identifier can end up null when no email is
        // stored.
        uid=sharedData.getEmail();
        sharedData.setImei(uid);

    }





    /**
     * Asks the consent library for the user's status for the listed publisher id. A known status
     * is stored again as it is. An unknown status inside the EEA, or with an unknown location,
     * loads a form that shows itself once ready; an unknown status elsewhere is stored as
     * personalized.
     */
    private void consent() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                switch (consentStatus) {
                    case PERSONALIZED:
                        ConsentInformation.getInstance(DepartActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                        break;
                    case NON_PERSONALIZED:
                        ConsentInformation.getInstance(DepartActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        break;
                    case UNKNOWN:
                        if (ConsentInformation.getInstance(DepartActivity.this).isRequestLocationInEeaOrUnknown()) {


                            URL privacyUrl = null;
                            try {
                                privacyUrl = new URL("https://www.app-service.example/privacy");
                            } catch (MalformedURLException e) {
                                e.printStackTrace();

                            }
                            // The form offers both personalized and non-personalized choices. Its
                            // opened, closed and error callbacks take no action.
                            form = new ConsentForm.Builder(DepartActivity.this, privacyUrl)
                                    .withListener(new ConsentFormListener() {
                                        @Override
                                        public void onConsentFormLoaded() {
                                            // form is assigned before load is called, so it is set
                                            // by the time this callback fires.
                                            if (form != null) {
                                                form.show();
                                            }
                                        }

                                        @Override
                                        public void onConsentFormOpened() {

                                        }

                                        @Override
                                        public void onConsentFormClosed(
                                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                        }

                                        @Override
                                        public void onConsentFormError(String errorDescription) {

                                        }
                                    })
                                    .withPersonalizedAdsOption()
                                    .withNonPersonalizedAdsOption()
                                    .build();


                            form.load();


                        } else {
                            ConsentInformation.getInstance(DepartActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);

                        }


                        break;

                }

            }

            // A failed update leaves the consent status untouched.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

            }
        });


    }



}
