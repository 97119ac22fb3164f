/*
 * Holds one of the user's own apps as listed by MyappsAdapter; the photo and file getters build
 * paths from the stored picture name instead of returning it. setPhoto writes that name to both
 * fields, and file has no other setter.
 */
package com.valrevo.apppromoter.Classes;

public class MyApps {


    private String appid;
    private String appname;
    int idapp;
    private String photo;
    int encours;
    int nbretelecharge;
    private String file;

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public int getIdapp() {
        return idapp;
    }

    public void setIdapp(int idapp) {
        this.idapp = idapp;
    }

    public String getPhoto() {
        // For a stored name "a.png" this returns the server URL ending in imgapp/a.png; null or
        // empty yields null, which the adapter treats as no picture.
        if (photo!=null && photo !="" && !photo.isEmpty()) {
            return "https://www.server.example/phpfiles/imgapp/" + photo;
        }else{
            return null;
        }
    }

    public String getFile() {
        // "a.png" gives "imgapp/a.png", null or empty gives "imgapp/test.jpg"; this relative path
        // is what the delete request sends as "file".
        if (file!=null && file !="" && !file.isEmpty()) {
            return "imgapp/" + file;
        }else{
            return "imgapp/test.jpg";
        }

    }

    public void setPhoto(String photo) {
        this.photo=photo;
        file=photo;
    }

    public int getEncours() {
        return encours;
    }

    public void setEncours(int encours) {
        this.encours = encours;
    }

    public int getNbretelecharge() {
        return nbretelecharge;
    }

    public void setNbretelecharge(int nbretelecharge) {
        this.nbretelecharge = nbretelecharge;
    }
}
