/*
 * Process-wide mutable static fields shared across the app as plain public variables, with no
 * accessors or synchronization. They hold settings, connection state, vehicle data, error flags
 * and fixed values, and any class reads and writes them directly. For example, Sorgularim resets
 * MARKA_ID_SORGULARIM for each row, getBrandModel overwrites it and getDtcDetails reads it.
 */
package com.eltabex.net.dtcfix.config;

public class Global {
    //General
    public static Boolean READY_TO_USE = false;
    public static Boolean ABONE_OL = false;
    public static String DEVICE_ID = "";
    public static String DEMO_KULLANIM = "0";
    /**
     * getDtcDetails picks its description column by searching this value for "tr_", "az_", "de_",
     * "ru_" or "fr_" regardless of case. An empty value selects the column-1 text.
     */
    public static String LOCALE_DIL = "";
    public static String MAIL_ADRES = "";
    public static String DTC = "";
    //Baglanti
    public static Boolean BAGLANTI_YONTEMI = false;
    public static String BAGLANTI_YONTEMI_STR = "-";
    public static String WIFI_ADRES = "";
    public static Integer WIFI_PORT = 0;
    public static Integer BAGLANTI_ISLEM_ID = 0;
    public static Integer RATE_APP_ISLEM_BASAMAK = 0;
    public static Boolean RATE_STATUS = false;
    //Veri
    public static String VIN_CODE = ""; //aracın şasi numarası
    public static String SANZUMAN="0";
    public static String VIN_CODE_TERS = "";
    public static String ARAC_KASA_TIP = "";
    public static String MARKA_ID = "0"; //veritabanındaki araba marka_id
    /**
     * Brand id for the row Sorgularim is currently building. "0" is the generic brand, and
     * getDtcDetails skips its fallback query when the value is "0".
     */
    public static String MARKA_ID_SORGULARIM = "0";
    public static String VIN_CODE_TO_LOG = "0";
    public static String APP_VERSIYON = "";
    //Error
    public static Boolean ELM_BAGLANTI_HATA = false;
    public static Boolean ELM_BAGLANTI_TIMEOUT_HATA = false;
    public static Boolean ELM_ERISIM_HATA = false;
    public static Boolean ELM_BAGLANTI_KONTAK_HATA = false;
    public static String FULL_RESPONSE = "";
    public static String MODIFIED_RESPONSE1 = "";
    public static String MODIFIED_RESPONSE2 = "";
    //Log
    public static String LOG_URL_SAVE_ADDRES = "https://www.obd-log.example/app/data_log.php";
    //Iletisim
    public static String HttpJSonURL = "https://www.obd-log.example/app/json_data.php"; // mesaj listesi
    public static String DATABASE_NAME = "dtc_mesaj.db"; // Iletisim_DatabaseHelper veritabani
    //broadcastt
    public static String DATA_SAVED_BROADCAST = "com.eltabex.net.dtcfix";
    public static String ECU_ID="";
    public static String BCM_ID="241";
    public static String BCM_ID2 ="641";
    public static String TRANS_ID="7E1";
    public static String TRANS_ID2 ="7E9";
    public static boolean CANLI_DATA = false;


    public static Integer DB1_VERSION = 104;
    public static Integer DB2_VERSION = 1;

}
