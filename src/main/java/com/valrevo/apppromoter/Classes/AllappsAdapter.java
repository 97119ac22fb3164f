/*
 * Feeds a RecyclerView with one card per Apps item, showing its name and picture and holding what
 * an install screen needs. The ViewHolder finds its views and wires the install button once, and
 * onBindViewHolder copies the item's id, name, image path and identifiant into the holder, where
 * the click listener reads them at click time. The picture starts hidden with a spinner shown, and
 * Picasso's callback reveals it whether the load succeeds or fails.
 */
package com.valrevo.apppromoter.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrevo.apppromoter.Activities.InstallActivity;
import com.valrevo.apppromoter.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AllappsAdapter extends RecyclerView.Adapter<AllappsAdapter.ViewHolder> {

    private List<Apps> listapps;
    private Context context;
    /**
     * The shared singleton; only its permission flag is read here.
     */
    private Globals sharedData = Globals.getInstance();

    public AllappsAdapter(List<Apps> listapps, Context context) {
        this.listapps = listapps;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Apps apps = listapps.get(position);
        holder.tvappname.setText(apps.getAppname());
        // The install click listener reads these holder fields, so each bind must refresh them or
        // a reused row would launch the previous app.
        holder.appid = apps.getAppid();
        String cheminimg = apps.getPhoto();
        holder.cheminimg = cheminimg;
        holder.identifiant = apps.getIdentifiant();
        holder.appname = apps.getAppname();
        // A picture is loaded only when a path is given; both callbacks end the loading state, so
        // a failed load still hides the spinner.
        if (cheminimg!="" && cheminimg !=null) {
            Picasso.get().load(Uri.parse(cheminimg)).into(holder.imgapp, new Callback() {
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
            // With no image path, the loading state is cleared at once, and a reused row drops the
            // previous app's picture and any load still under way for it.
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
     * Created once per inflated card and reused; its string fields hold the values of the last
     * bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

         TextView tvappname;
        String appid;
        ImageView imgapp;
        Button btninstall;
        ProgressBar progressBar;
        String cheminimg;
        String identifiant;
        String appname;

        public ViewHolder(View itemView) {
            super(itemView);
            tvappname = itemView.findViewById(R.id.tvappnameglobal);
            imgapp = itemView.findViewById(R.id.impappglobal);
            btninstall = itemView.findViewById(R.id.installglobal);
            progressBar = itemView.findViewById(R.id.pbimgwait);
            imgapp.setVisibility(View.INVISIBLE);

            // Read once when the holder is built, so a later change to the flag reaches only
            // holders created afterwards.
            btninstall.setEnabled(sharedData.isPermission());
            btninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent intent = new Intent(context, InstallActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("appid", appid);
                    bundle.putString("appname", appname);
                    bundle.putString("chemin", cheminimg);
                    bundle.putString("identifiant", identifiant);
                    // The extras use the keys appid, appname, chemin and identifiant; the result
                    // comes back with request code 157, and context must be an Activity for the
                    // cast to work.
                    intent.putExtras(bundle);
                    ((Activity) context).startActivityForResult(intent, 157);

                }
            });
        }

    }
}
