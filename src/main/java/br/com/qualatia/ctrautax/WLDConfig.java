/*
 * Reads and writes string settings in a private SharedPreferences file named by TAG, so that
 * string must stay the same for saved values to be found. Grava uses commit, which writes
 * synchronously before returning.
 */
package br.com.qualatia.ctrautax;

import android.content.Context;
import android.content.SharedPreferences;

public class WLDConfig {
    private static final String TAG = "WLD-Config";
    private Context glThis;

    public WLDConfig(Context fthis){
        glThis = fthis;
    }

    public String Ler (String Nome, String Default){
        return glThis.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(Nome, Default);
    }
    public void Grava(String Nome, String Info){
        SharedPreferences.Editor editor = glThis.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putString(Nome, Info);
        editor.commit();
    }
}
