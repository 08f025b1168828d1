/*
 * Holds shared configuration fields that are filled outside this class, plus two helpers: a
 * connectivity check and a fixed-zone timestamp for building commands.
 */
package br.com.qualatia.ctrautax;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WLDGeral {

    Context glContext;
    public boolean Boot = false;
    public String Chave;
    public String DefaultWKey;
    public String ConfWKey;
    public String Versao;
    public String URL;
    public String WKey;
    public int UsoOffLine;
    public String DefaultUsoOffLine;
    public String ConfUsoOffLine;
    public String ConfChave = "CHAVE";
    public String ConfVersao = "VERSAO";


    public WLDGeral(Context fcontext){
        glContext = fcontext;
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                glContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives false. A network that is still connecting counts as online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
    public String DataHora() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        // A fixed UTC-3 offset with no daylight saving. The result is always 12 digits, two per
        // field.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        return formatter.format(new Date());
    }
}
