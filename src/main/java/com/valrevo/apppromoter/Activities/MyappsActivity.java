/*
 * Shows the signed-in user's apps, fetched from a server, as a list in portrait or a two-column
 * grid otherwise, with a text and image shown instead when there are none. onCreate sets up the
 * views and a progress dialog, then calls loadData if a network is available. loadData posts the
 * user's email through a Volley queue and turns the reply's entries into MyApps items in appsList
 * for a MyappsAdapter. Failures go through errsave, which turns the progress dialog, or a new
 * dialog, into a warning whose OK button closes the screen. addapp opens NewappActivity with code
 * 189, and a 189 result carrying "OK" clears the list and loads it again.
 */
package com.valrevo.apppromoter.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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
import com.valrevo.apppromoter.Classes.Globals;
import com.valrevo.apppromoter.Classes.MyApps;
import com.valrevo.apppromoter.Classes.MyappsAdapter;
import com.valrevo.apppromoter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyappsActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager recyclerViewlayoutManager;
    /**
     * Shared by the adapter and the response handler; loadData only appends to it, so a reload
     * must clear it first.
     */
    List<MyApps> appsList;
    private JSONObject jsonObject;
    /**
     * Created on the first load and reused by every later reload.
     */
    private RequestQueue rQueue;
    /**
     * Built once in onCreate and shown by loadData; errsave may switch it to a warning in place,
     * after which the list handler leaves it up.
     */
    SweetAlertDialog progressdialog;

    TextView tvnoapp;
    ImageView imgnoapp;
    /**
     * Supplies the email sent as the request's "identifiant".
     */
    Globals sharedData = Globals.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myapps);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.my_apps));
        tvnoapp=findViewById(R.id.tvnoappMy);
        tvnoapp.setVisibility(View.GONE);
        imgnoapp=findViewById(R.id.imgnoappmy);
        imgnoapp.setVisibility(View.GONE);

        appsList = new ArrayList<>();
        recyclerView = findViewById(R.id.rvMyapps);
        recyclerView.setHasFixedSize(true);


        // The orientation is read only at creation: portrait gives one column, and any other value
        // gives a grid of two columns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerViewlayoutManager = new LinearLayoutManager(this);
        }
        else
        {
            recyclerViewlayoutManager = new GridLayoutManager(this, 2);
        }

        recyclerView.setLayoutManager(recyclerViewlayoutManager);

        // Not shown yet; loadData shows it before each request.
        progressdialog= new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(getString(R.string.wait_please))
                .setContentText(getString(R.string.msdgetapp))
                .setCancelable(false);

        // When offline, isOnline shows its own warning and nothing loads, and the empty-state
        // views stay hidden, so the screen stays blank.
        if(isOnline()){
            loadData();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the screen without setting a result.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the signed-in email as "identifiant" and fills appsList from the reply's "apps" array.
     * Every call uses the same request queue.
     */
    private void loadData(){
        // Guards against calling show again on a dialog that is already open.
        if(!progressdialog.isShowing()) {
            progressdialog.show();
        }

        String str_identif =sharedData.getEmail();

        try {
            jsonObject = new JSONObject();
            jsonObject.put("identifiant", str_identif);

        } catch (JSONException e) {

            errsave();
        }

        JsonObjectRequest applist = new JsonObjectRequest(
                Request.Method.POST,
                "https://www.backend.example/phpfiles/get_myapps.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A reply without "apps" throws here and falls to the outer catch, so
                            // the progress dialog, still showing, becomes the warning.
                            JSONArray apps=response.getJSONArray("apps");

                            // An empty array hides the list, shows the text and image instead, and
                            // dismisses the progress dialog.
                            if(apps.length()==0){
                                if(progressdialog.isShowing()){
                                    progressdialog.dismiss();
                                }
                                recyclerView.setVisibility(View.GONE);
                                tvnoapp.setVisibility(View.VISIBLE);
                                imgnoapp.setVisibility(View.VISIBLE);

                            }else {

                                // Each entry becomes one MyApps item; "telecharge", "EnCours" and
                                // "id_app" are read as ints, so a non-numeric value throws into
                                // the inner catch.
                                for (int i=0;i<apps.length();i++){
                                    MyApps item=new MyApps();
                                    try {
                                        JSONObject obj=apps.getJSONObject(i);

                                        item.setAppid(obj.getString("appid"));
                                        item.setAppname(obj.getString("nom"));
                                        item.setPhoto(obj.getString("photo"));
                                        item.setNbretelecharge(obj.getInt("telecharge"));
                                        item.setEncours(obj.getInt("EnCours"));
                                        item.setIdapp(obj.getInt("id_app"));

                                    }catch (JSONException e){
                                        // A malformed entry shows the error dialog, which stays up,
                                        // but the item is still added below with whatever fields
                                        // were set before the failure.
                                        errsave();
                                    }

                                    appsList.add(item);

                                }


                                recyclerView.setVisibility(View.VISIBLE);
                                tvnoapp.setVisibility(View.GONE);
                                imgnoapp.setVisibility(View.GONE);
                                // A fresh adapter over the now-filled list replaces the one set
                                // when the request was queued.
                                MyappsAdapter adapter = new MyappsAdapter(appsList, MyappsActivity.this);
                                recyclerView.setAdapter(adapter);
                                // Left up when errsave has turned it into the warning.
                                if(progressdialog.isShowing() && progressdialog.getAlerType() == SweetAlertDialog.PROGRESS_TYPE){
                                    progressdialog.dismiss();
                                }

                            }

                        } catch (JSONException e) {
                            errsave();
                        }

                        // Runs after the empty branch, the filled branch and a parse failure, but
                        // not after a network error.
                        rQueue.getCache().clear();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog, shown at the start of loadData and not cancelable,
                        // is normally still up, so errsave converts it.
                        errsave();
                    }
                });

        if (rQueue == null) rQueue = Volley.newRequestQueue(MyappsActivity.this);
        rQueue.add(applist);
        // Attached at once, so the list shows its current contents until the reply arrives; after
        // a reload's clear, those contents are empty.
        MyappsAdapter adapter = new MyappsAdapter(appsList, MyappsActivity.this);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Returns true when the active network is connected or connecting; otherwise it shows a
     * warning and returns false, and callers then skip loading.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sDialog.setTitleText(getString(R.string.non_conect))
                .setContentText(getString(R.string.non_conectmsg))
                .setConfirmText("OK")

                .show();

        // Runs after show(), once the dialog's views exist.
        sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 189 is both the request code used by addapp and the result code NewappActivity sets
        // after a successful add, along with MESSAGE "OK".
        if(requestCode ==189){
            if(resultCode == 189){
                if(data.getStringExtra("MESSAGE").equals("OK")){
                    // Without this clear, the reload would append the same apps again.
                    appsList.clear();
                    if(isOnline()){
                        loadData();
                    }

                }
            }
        }
    }

    /**
     * Both branches end in a warning that can't be cancelled; its OK listener replaces the
     * button's own handler and finishes the activity.
     */
    private void errsave(){
        if(progressdialog.isShowing()){
            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            progressdialog.setTitleText(getString(R.string.erreur));
            progressdialog.setContentText(getString(R.string.err_affich));
            progressdialog.setConfirmText("OK");
            progressdialog.setCancelable(false);
            Button alertBtn= progressdialog.findViewById(R.id.confirm_button);
            alertBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            alertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }else {

            final SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setTitleText(getString(R.string.erreur));
            sDialog.setContentText(getString(R.string.err_affich));
            sDialog.setConfirmText("OK");
            sDialog.setCancelable(false);
            sDialog.show();
            Button alertBtn= sDialog.findViewById(R.id.confirm_button);
            alertBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            alertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }
    }

    /**
     * Request code 189 routes the answer back to onActivityResult.
     */
    public void addapp(View v){

        Intent intent= new Intent(MyappsActivity.this, NewappActivity.class);
        startActivityForResult(intent, 189);

    }

}
