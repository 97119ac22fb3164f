/*
 * Holds process-wide state in one eagerly created instance reached through getInstance: a
 * permission flag, a display-change flag, a device identifier, login email and passe, and two
 * counters. setInstance replaces that instance for later getInstance calls, while references
 * already taken keep the old one. Fields default to false, null and zero until set.
 */
package com.valrevo.apppromoter.Classes;

public class Globals {

    private static Globals instance = new Globals();
    private boolean permission=false;
    private boolean affichechange=false;
    private String imei;

    private String email;
    private String passe;

    private int globaltelecharge;
    private int solde;

    private Globals() {}

    public static Globals getInstance(){
        return instance;
    }

    public boolean isPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    public boolean isAffichechange() {
        return affichechange;
    }

    public void setAffichechange(boolean affichechange) {
        this.affichechange = affichechange;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Passing null makes every later getInstance call return null.
     */
    public static void setInstance(Globals instance) {
        Globals.instance = instance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasse() {
        return passe;
    }

    public void setPasse(String passe) {
        this.passe = passe;
    }

    public int getSolde() {
        return solde;
    }

    public void setSolde(int solde) {
        this.solde = solde;
    }

    public int getGlobaltelecharge() {
        return globaltelecharge;
    }

    public void setGlobaltelecharge(int globaltelecharge) {
        this.globaltelecharge = globaltelecharge;
    }
}
