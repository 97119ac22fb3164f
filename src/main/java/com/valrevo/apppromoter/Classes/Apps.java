/*
 * Holds one listed app's id, name, picture file name and identifiant as plain fields; getPhoto is
 * the only accessor that derives a value, turning the stored file name into the full picture
 * address.
 */
package com.valrevo.apppromoter.Classes;

/**
 * Another member's app, as get_allapps.php lists it for installing.
 */
public class Apps {

    private String appid;
    private String appname;
    private String photo;
    private String identifiant;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getPhoto() {
        // A null or empty file name gives null instead of an address that would end at the folder,
        // so "abc.jpg" yields the imgapp folder's address plus "abc.jpg".
        if (photo!=null && !photo.isEmpty()) {
            return "https://www.server.example/phpfiles/imgapp/" + photo;
        }else{
            return null;
        }
    }

    /**
     * Expects the bare file name, since getPhoto adds the prefix, so feeding getPhoto's result
     * back in would prefix it twice.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Email of the member who owns the app.
     */
    public String getIdentifiant() {
        return identifiant;
    }

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }
}
