/*
 * Holds one message row as immutable values: its type, text, tarih kept as seconds-since-epoch
 * text, and status.
 */
package com.eltabex.net.dtcfix.activity.iletisim;

/**
 * One message of the contact screen, as stored in dtc_mesaj.
 */
public class Iletisim_Mesaj {

    private final int mesaj_tip;
    private final String mesaj;
    private final String tarih;
    /**
     * The adapter compares this with Iletisim_Activity.MESAJ_SYNCED_WITH_SERVER, and any other
     * value shows as not sent.
     */
    private final int status;

    public Iletisim_Mesaj(int mesaj_tip, String mesaj, String tarih, int status) {
        this.mesaj_tip = mesaj_tip;
        this.mesaj = mesaj;
        this.tarih = tarih;
        this.status = status;
    }

    public String getMesaj() {
        return mesaj;
    }

    public String getTarih() {
        return tarih;
    }

    public int getStatus() {
        return status;
    }
}
