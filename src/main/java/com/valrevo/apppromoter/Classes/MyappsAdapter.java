/*
 * Lists the user's own apps in a RecyclerView, each card showing name, download count and picture,
 * with play, pause and delete buttons that post changes to the server. Play and pause call the
 * holder's setencours, which on success updates the matching MyApps items and swaps the buttons;
 * delete asks for confirmation, posts the app's details and on success removes the item and
 * redraws the list. Both flows share one progress dialog, the jsonObject field and a request queue
 * built on first use. A reply dismisses the dialog, and failures show a warning through errsave.
 */
package com.valrevo.apppromoter.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrevo.apppromoter.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyappsAdapter extends RecyclerView.Adapter<MyappsAdapter.ViewHolder> {

    private List<MyApps> listapps;
    private Context context;
    /**
     * Rebuilt by each request just before it is handed to Volley.
     */
    private JSONObject jsonObject;
    /**
     * Created by the first request and reused by later ones; reply handlers clear its cache.
     */
    private RequestQueue rQueue;
    /**
     * Shared by all rows: showProgress shows it, replies dismiss it, and the holder's errsave may
     * turn it into a warning in place.
     */
    private SweetAlertDialog progressdialog;


    public MyappsAdapter(List<MyApps> listapps, Context context) {
        this.listapps = listapps;
        this.context = context;
        // Starts as a non-cancelable spinner; only the holder's errsave makes it cancelable.
        progressdialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        progressdialog.setTitleText(context.getString(R.string.wait_please))
                .setContentText(context.getString(R.string.msdgetapp))
                .setCancelable(false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myapp_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MyApps apps = listapps.get(position);
        holder.tvappname.setText(apps.getAppname());
        // The count is converted to text because setText with an int would treat it as a string
        // resource id.
        holder.tvtelecharge.setText(String.valueOf(apps.getNbretelecharge()));
        holder.appid = apps.getAppid();
        // The app's id is sent as "appname" in the delete request.
        final String appid = apps.getAppid();
        // Copied into finals so the delete listener and its reply handler can use them.
        final int idapp = apps.getIdapp();
        holder.idapp = apps.getIdapp();
        final int encours = apps.getEncours();
        final String photo = apps.getPhoto();
        final String file = apps.getFile();

        // Set again on each bind so the delete uses this row's idapp, file and appid.
        holder.btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // the cancel button of this dialog carries the delete action
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(context.getString(R.string.sur))
                        .setContentText(context.getString(R.string.confirm_msg))
                        .setConfirmText(context.getString(R.string.annul))
                        .setCancelText(context.getString(R.string.supprim))
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                showProgress();
                                try {
                                    jsonObject = new JSONObject();
                                    // For idapp 12 and picture "a.png" the body is
                                    // {"appid":12,"file":"imgapp/a.png","appname":<the app id
                                    // string>}.
                                    jsonObject.put("appid", idapp);
                                    jsonObject.put("file", file);
                                    jsonObject.put("appname", appid);

                                } catch (JSONException e1) {
                                    errsave();
                                }

                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                        Request.Method.POST,
                                        "https://www.server.example/phpfiles/app_delete.php",
                                        jsonObject,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // The reply must carry "success"; 1 means deleted,
                                                // while any other value or a missing key leads to
                                                // errsave.
                                                int success = 0;
                                                try {
                                                    success = response.getInt("success");
                                                    if (progressdialog.isShowing()) {
                                                        progressdialog.dismiss();
                                                    }
                                                    if (success == 1) {
                                                        // The app bound when delete was pressed, wherever it
                                                        // stands now and whatever the row shows now.
                                                        listapps.remove(apps);
                                                        // Rebinds every row, so positions after the removed
                                                        // item shift without item animations.
                                                        notifyDataSetChanged();
                                                    } else {
                                                        errsave();
                                                    }
                                                } catch (JSONException e) {
                                                    errsave();
                                                }
                                                // Runs after a parsed or unparsable reply, but not
                                                // on a network error, which only reaches errsave.
                                                rQueue.getCache().clear();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Network or HTTP failure; errsave here closes the
                                                // spinner and opens a separate warning.
                                                errsave();
                                            }
                                        });

                                // One queue serves every request; it is kept in the field that
                                // the reply handler clears.
                                if (rQueue == null) rQueue = Volley.newRequestQueue(context);
                                rQueue.add(jsonObjectRequest);
                            }
                        })
                        .show();
            }
        });
        // encours 1 marks the app as running, so only pause is offered; any other value offers
        // play.
        if (encours == 1) {
            holder.btnplay.setVisibility(View.GONE);
            holder.btnpause.setVisibility(View.VISIBLE);
        } else {
            holder.btnplay.setVisibility(View.VISIBLE);
            holder.btnpause.setVisibility(View.GONE);
        }
        if (photo != "" && photo != null) {
            // photo is already a full URL built by MyApps.getPhoto.
            Picasso.get().load(photo).into(holder.imgapp, new Callback() {
                @Override
                public void onSuccess() {
                    holder.imgapp.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    holder.imgapp.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            });
        }else{
            // A reused row drops the previous app's picture and any load still under way for it.
            Picasso.get().cancelRequest(holder.imgapp);
            holder.imgapp.setImageDrawable(null);
            holder.imgapp.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return listapps.size();
    }

    /**
     * Play and pause listeners are wired once here and read idapp at click time, so they act on
     * whatever app the holder was last bound to.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvappname;
        TextView tvtelecharge;
        String appid;
        ImageView imgapp;
        ImageButton btnpause;
        ImageButton btnplay;
        ImageButton btndelete;
        ProgressBar progressBar;
        int idapp;

        public ViewHolder(View itemView) {
            super(itemView);
            tvappname = itemView.findViewById(R.id.tvmyappname);
            tvtelecharge = itemView.findViewById(R.id.tvmyapptelecharge);
            imgapp = itemView.findViewById(R.id.impmyapp);
            btnpause = itemView.findViewById(R.id.btn_pause);
            btnplay = itemView.findViewById(R.id.btn_play);
            btndelete = itemView.findViewById(R.id.btn_deletemyapp);
            progressBar = itemView.findViewById(R.id.pbmyimgwait);
            imgapp.setVisibility(View.INVISIBLE);


            // Play posts encours 1 and pause posts 0.
            btnplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setencours(1);

                }
            });
            btnpause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setencours(0);

                }
            });
        }

        /**
         * Posts the new state to app_encours.php; pressing play on a row bound to idapp 12 sends
         * {"appid":12,"encours":1}.
         */
        private void setencours(final int encours) {
            // The row's app when the button is pressed, which a later bind may change.
            final int id = idapp;
            showProgress();
            try {
                jsonObject = new JSONObject();
                jsonObject.put("appid", id);
                jsonObject.put("encours", encours);

            } catch (JSONException e1) {
                errsave();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://www.server.example/phpfiles/app_encours.php",
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int success = 0;
                            try {
                                success = response.getInt("success");
                                // Dismissing before checking the result means this holder's
                                // errsave finds the dialog closed and opens a separate warning.
                                if (progressdialog.isShowing()) {
                                    progressdialog.dismiss();
                                }
                                if (success == 1) {
                                    // The list item keeps the new state for the row's next bind.
                                    for (MyApps app : listapps) {
                                        // Every item with this idapp is updated, duplicates
                                        // included.
                                        if (app.getIdapp() == id) {
                                            app.setEncours(encours);
                                        }
                                    }
                                    // Only this holder's buttons change; no notify call is made.
                                    if (encours == 1) {
                                        btnplay.setVisibility(View.GONE);
                                        btnpause.setVisibility(View.VISIBLE);
                                    } else {
                                        btnplay.setVisibility(View.VISIBLE);
                                        btnpause.setVisibility(View.GONE);
                                    }
                                } else {
                                    errsave();
                                }
                            } catch (JSONException e) {
                                errsave();
                            }
                            // Runs after a parsed or unparsable reply, not after a network error.
                            rQueue.getCache().clear();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errsave();
                        }
                    });

            if (rQueue == null) rQueue = Volley.newRequestQueue(context);
            rQueue.add(jsonObjectRequest);
        }

        /**
         * If the spinner is still up, it is turned into a cancelable warning in place; otherwise a
         * new warning dialog is opened.
         */
        private void errsave(){
            if (progressdialog.isShowing()) {
                progressdialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                progressdialog.setTitleText(context.getString(R.string.erreur));
                progressdialog.setContentText(context.getString(R.string.err_general_save));
                progressdialog.setConfirmText("OK");
                progressdialog.setCancelable(true);
                // The confirm button is looked up by id in the dialog's own layout and recolored
                // with the accent color.
                Button btn = progressdialog.findViewById(R.id.confirm_button);
                btn.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
            }else {
                SweetAlertDialog errdialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                errdialog.setTitleText(context.getString(R.string.erreur))
                        .setContentText(context.getString(R.string.err_general_save))
                        .setConfirmText("OK")
                        .show();
                // The lookup comes after show, once the dialog's views have been created.
                Button btn = errdialog.findViewById(R.id.confirm_button);
                btn.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
        }

    }

    /**
     * Shows the shared dialog as a spinner, unless it is already up; an earlier failure may have
     * left it as a warning.
     */
    private void showProgress() {
        if (!progressdialog.isShowing()) {
            progressdialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
            progressdialog.setTitleText(context.getString(R.string.wait_please)).setContentText(context.getString(R.string.msdgetapp)).setCancelable(false);
            progressdialog.show();
        }
    }

    /**
     * Used by the delete flow: it closes the shared spinner if it is up, then always opens a
     * separate warning rather than reusing the shared dialog.
     */
    private void errsave(){

        if (progressdialog.isShowing()) {
            progressdialog.dismiss();
        }
        SweetAlertDialog errdialog= new SweetAlertDialog(context,SweetAlertDialog.WARNING_TYPE);
        errdialog.setTitleText(context.getString(R.string.erreur))
                .setContentText(context.getString(R.string.err_general_save))
                .setConfirmText("OK")
                .show();
        // Found after show, when the dialog's views exist, and given the accent color as in the
        // holder's version.
        Button btn = errdialog.findViewById(R.id.confirm_button);
        btn.setBackgroundColor(ContextCompat.getColor(context,R.color.colorAccent));
    }
}
