/*
 * Collects a new app's name, store ID and an optional picture, and posts them to the server for
 * the signed-in user. The ID field is forced to lowercase as it is typed. verifier and addapp both
 * require a non-empty ID with exactly two dots. addapp shows the shared progress dialog, encodes
 * any picked bitmap as Base64 JPEG, sends the request, and then turns the dialog into a success,
 * duplicate or error message according to the reply's "success" code. On success, the OK button
 * returns result 189 with MESSAGE "OK" to the caller. choisirimg and onActivityResult fill the
 * bitmap from a picked image, and effacerimg clears it.
 */
package com.valrevo.apppromoter.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrevo.apppromoter.Classes.Globals;
import com.valrevo.apppromoter.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewappActivity extends AppCompatActivity {
    /**
     * Stays "NO" until a reply with success 1 sets it to "OK"; it is returned as the MESSAGE
     * extra, which the list screen compares with "OK".
     */
    private String retour="NO";
    /**
     * Matched in onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 123;
    private ImageButton imgapp, imgdelete;
    private EditText edAppname,edAppid;
    private JSONObject jsonObject;
    /**
     * Created on the first submit and reused after that.
     */
    private RequestQueue rQueue;
    SweetAlertDialog progressdialog;
    /**
     * The picked image; null means no picture, so addapp sends no image fields.
     */
    private Bitmap bitmap;
    Globals sharedData = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newapp);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_app));

        // Asks for read access to storage only when it is not already granted.
        requestStoragePermission();

        imgapp=findViewById(R.id.imgapp);
        imgdelete=findViewById(R.id.imgefface);
        edAppname=findViewById(R.id.edAppname);
        edAppid=findViewById(R.id.edAppId);
        edAppid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text containing an uppercase letter is rewritten: "Com.Foo Bar.X" becomes
                // "com.foobar.x", while an all-lowercase "com.foo bar.x" keeps its space here.
                // setText fires this watcher again, but the new text is already lowercase, so it
                // stops; the cursor is then moved to the end.
                String check_text=s.toString();
                if(!check_text.equals(check_text.toLowerCase())) {

                    String changed = check_text.toLowerCase().trim().replace(" ", "");

                    edAppid.setText(changed);
                    edAppid.setSelection(edAppid.length());
                }

            }
        });

        imgdelete.setVisibility(View.GONE);

        // Reused for every add; addapp resets its type and texts before each show.
        progressdialog= new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(getString(R.string.wait_please))
                .setContentText(getString(R.string.wait_msg1))
                .setCancelable(false);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if(item.getItemId()==android.R.id.home){
            // Leaves without a result, so the list screen sees no 189 and does not reload;
            // returning true for every item stops any further menu handling.
            super.onBackPressed();
        }
        return true;
    }
    /**
     * Lets the user check the ID by opening its store page; it trims and lowercases like addapp
     * but does not remove inner spaces.
     */
    public void verifier(View v){
        if(!isOnline()){
            return;
        }
        String str_appId=edAppid.getText().toString().toLowerCase().trim();

        if (chaine_pasvide(str_appId)){
            int dots=0;

            // Exactly two dots pass: "com.example.app" has 2, while "com.app" has 1 and "a.b.c.d"
            // has 3, so both of those fail.
            for(int i=0;i<str_appId.length();i++){
                char c=str_appId.charAt(i);
                if(c=='.') dots++;
            }

            if(dots!=2){
                SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText("Information")
                        .setContentText(getString(R.string.invald_format))
                        .setConfirmText("OK")

                        .show();

                sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                return;
            }

            // The ID is appended to the store address as typed, and whichever app handles the view
            // intent opens it.
            String url = "https://play.google.com/store/apps/details?id="+str_appId;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }else {
            SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setTitleText("Information")
                    .setContentText(getString(R.string.app_id_vide))
                    .setConfirmText("OK")

                    .show();

            sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from choisirimg; a cancelled pick, or a result with no URI, changes
        // nothing.
        if(requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null){
            Uri filePath = data.getData();
            try {
                // Loads the image at full size; on IOException, the previous bitmap and preview
                // stay.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),filePath);
                imgapp.setImageBitmap(bitmap);
                imgdelete.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public void addapp(View v){
        if(!isOnline()){
            return;
        }
        String str_identif=sharedData.getEmail();
        String nom=edAppname.getText().toString();
        // Spaces anywhere are removed, so "com.my app.x" becomes "com.myapp.x" before any check.
        String appid=edAppid.getText().toString().toLowerCase().trim().replace(" ","");

        // The format is checked only when an ID is present; an empty ID falls through to the
        // missing-field warning at the end.
        if (chaine_pasvide(appid)) {
            int dots=0;

            for(int i=0;i<appid.length();i++){
                char c=appid.charAt(i);
                if(c=='.') dots++;
            }

            if(dots != 2){
                SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText("Information")
                        .setContentText(getString(R.string.invald_format))
                        .setConfirmText("OK")

                        .show();

                sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                return;
            }
        }


        // Both the name and the ID must pass chaine_pasvide; otherwise the final warning is shown.
        if(chaine_pasvide(appid) && chaine_pasvide(nom)) {
            int dots=0;

            for(int i=0;i<appid.length();i++){
                char c=appid.charAt(i);
                if(c=='.') dots++;
            }

            if(dots != 2){
                SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText("Information")
                        .setContentText("Format de l'application ID incorrct. format valid: com.nomsociete.nomapp")
                        .setConfirmText("OK")

                        .show();

                sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                return;
            }

            // Shown before the request is built, so errsave can turn it into the error message.
            // An earlier answer may have left it as a warning.
            progressdialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
            progressdialog.setTitleText(getString(R.string.wait_please)).setContentText(getString(R.string.wait_msg1)).setCancelable(false);
            progressdialog.show();
            // Both stay null when no picture was picked.
            String photo = null;
            String imgname = null;
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 100, then encoded as Base64 with DEFAULT flags,
                // which wraps the output into lines.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();
                photo = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // Built from the ID without its dots: "com.foo.bar" gives "comfoobar.jpg".
                imgname = appid.replace(".","")+".jpg";

            }

            // org.json removes a key that is put with a null value, so without a picture,
            // "imgname" and "image" are left out of the body.
            try {
                jsonObject = new JSONObject();
                jsonObject.put("name", nom);
                jsonObject.put("appid",appid);
                jsonObject.put("imgname", imgname);
                jsonObject.put("identifiant", str_identif);
                jsonObject.put("image",photo);
            } catch (JSONException e) {
                errsave();
            }


            JsonObjectRequest addapp = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://www.backend.example/phpfiles/add_app.php",
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // A missing or non-integer "success" throws into the catch below
                                // and ends in errsave.
                                int success=response.getInt("success");

                                // Code 1 means the app was added; the OK button returns 189 with
                                // MESSAGE "OK" and closes, which makes the list screen clear and
                                // reload.
                                if(success == 1){
                                    retour="OK";
                                    if(progressdialog.isShowing()){
                                        progressdialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                        progressdialog.setTitleText("Information");
                                        progressdialog.setContentText(getString(R.string.app_ajoute));
                                        Button alertBtn= progressdialog.findViewById(R.id.confirm_button);
                                        alertBtn.setBackgroundColor(ContextCompat.getColor(NewappActivity.this, R.color.colorAccent));
                                        alertBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // retour already holds "OK" here, since it was set
                                                // before the button was wired.
                                                Intent intent=new Intent();
                                                intent.putExtra("MESSAGE",retour);
                                                setResult(189,intent);
                                                finish();
                                            }
                                        });

                                    }
                                }else if(success==2){
                                    if(progressdialog.isShowing()){
                                        progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                        progressdialog.setTitleText("Information");
                                        progressdialog.setContentText("L'application existe déjà");
                                        progressdialog.setConfirmText("OK");
                                        progressdialog.setCancelable(true);
                                        Button alertBtn= progressdialog.findViewById(R.id.confirm_button);
                                        alertBtn.setBackgroundColor(ContextCompat.getColor(NewappActivity.this, R.color.colorAccent));
                                    }

                                }else {
                                    // Any other code is handled as a failure.
                                    errsave();
                                }

                            } catch (JSONException e) {
                                errsave();
                            }

                            // Runs after every parsed or failed reply, but not after a network
                            // error.
                            rQueue.getCache().clear();
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errsave();
                        }
                    });

            if (rQueue == null) rQueue = Volley.newRequestQueue(NewappActivity.this);
            rQueue.add(addapp);




        }else {
            SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sDialog.setTitleText("Information")
                    .setContentText(getString(R.string.id_nomapp_vide))
                    .setConfirmText("OK")

                    .show();

            sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
    }
    /**
     * The picked image comes back through onActivityResult with request code 1.
     */
    public void choisirimg(View v){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }
    private void requestStoragePermission() {


        //Ask for the permission if it is not granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,   int[] grantResults) {
        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }
    /**
     * With the bitmap cleared, the next addapp sends no image fields; the delete button is hidden
     * again.
     */
    public void effacerimg(View v){
        bitmap = null;
        imgapp.setImageBitmap(null);
        imgdelete.setVisibility(View.GONE);
    }

    /**
     * Returns false for null, "" and the literal "null"; whitespace such as " " counts as
     * non-empty.
     */
    public boolean chaine_pasvide(String identif){
        boolean resultat=true;

        if (identif == null  || identif.isEmpty() || identif.equals("null") ){
            resultat = false;
        }

        return resultat;
    }

    /**
     * Returns true when the active network is connected or connecting; otherwise it shows a
     * warning and returns false, and verifier and addapp then stop.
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

        sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

        return false;

    }

    /**
     * Turns a showing progress dialog into an error; otherwise it opens a separate warning dialog.
     */
    private void errsave(){
        // Unlike on the list screen, this error can be cancelled and its OK does not close the
        // screen, so the user can edit and submit again; addapp resets the dialog to progress
        // first.
        if(progressdialog.isShowing()){
            progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
            progressdialog.setTitleText(getString(R.string.erreur));
            progressdialog.setContentText(getString(R.string.err_ajout_app));
            progressdialog.setConfirmText("OK");
            progressdialog.setCancelable(true);
            Button alertBtn= progressdialog.findViewById(R.id.confirm_button);
            alertBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            return;
        }
        SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sDialog.setTitleText(getString(R.string.erreur))
                .setContentText(getString(R.string.err_ajout_app))
                .setConfirmText("OK")

                .show();

        sDialog.findViewById(R.id.confirm_button).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
    }
}
