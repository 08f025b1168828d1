/*
 * Keeps two single-column SQLite tables behind an SQLiteOpenHelper: one holds command strings
 * logged during offline use, the other holds card codes allowed to work offline. Each method opens
 * the writable database, runs one query, insert or delete, and closes its cursor. All methods
 * except QntLog also close the database. The insert methods look up the value first and add it
 * only when it is absent. Both tables can be read back as a single row or as one semicolon-joined
 * string.
 */
package br.com.qualatia.ctrautax;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WLDBD extends SQLiteOpenHelper{
    // Constantes Gerais
    private final Context contexto;
    private static final String TAG = "WLDBD";

    //Versao Banco
    private static final int VERSAO_BD = 1;
    private static final String BD = "BD";

    //Constantes Tabela Logs
    private static final String TLOGS = "LOGS";
    private static final String CLOG = "log";

    //Constantes Tabela Lista Branca
    private static final String TLB = "ListaBranca";
    private static final String CCODIGO = "codigo";

    public WLDBD(Context context) {

        super(context, BD, null, VERSAO_BD);
        this.contexto = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        //Cria tabela Logs
        String CRIA_LOGS = "CREATE TABLE " + TLOGS + " (" + CLOG + " TEXT PRIMARY KEY )";
        db.execSQL(CRIA_LOGS);

        //Cria Tabela Lista Branca
        String CRIA_ListaBranca = "CREATE TABLE " + TLB + " (" + CCODIGO + " TEXT PRIMARY KEY )";
        db.execSQL(CRIA_ListaBranca);
    }

    /**
     * Left empty, so raising VERSAO_BD would keep the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoAntiga, int novaVersao) {

    }

    public int QntLog(String log){

        int Retorno;
        // Throws StringIndexOutOfBoundsException for a log shorter than 8 characters. The count
        // covers every row sharing the first 8 characters, so "01ABCDEF123" counts any row
        // starting with "01ABCDEF". SQLite LIKE ignores ASCII letter case, and a % or _ inside
        // that prefix acts as a wildcard.
        String Data = log.substring(0,8);

        SQLiteDatabase  db = this.getWritableDatabase();

        Cursor c = db.query(TLOGS, new String[]{CLOG}, CLOG+" LIKE ?", new String[]{Data+"%"}, null, null, null);

        Retorno = c.getCount();
        c.close();
        return Retorno;
    }
    public boolean ExisteCodigo(String NovoCodigo) {

        boolean Retorno = false;

        SQLiteDatabase  db = this.getWritableDatabase();

        // The code must match exactly, letter case included, as the primary key does.
        Cursor c = db.query(TLB, new String[]{CCODIGO}, CCODIGO+" = ?", new String[]{NovoCodigo}, null, null, null);
        if (c.getCount() != 0)
            Retorno = true;
        c.close();

        db.close();

        return Retorno;
    }
    void ApagaLog(String Log) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TLOGS, CLOG + " = ?", new String[]{Log});
        db.close();
    }
    void ApagaLB() {

        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose code is not exactly 'x'. A row holding 'x', or one with a NULL
        // code, where the comparison is not true, stays.
        db.delete(TLB, CCODIGO + " <> 'x'", null);
        db.close();
    }
    void ApagaCodigo(String codigo) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TLB, CCODIGO + " = ?", new String[]{codigo});
        db.close();
    }
    public void InsereLog(String Log) {

        SQLiteDatabase db = this.getWritableDatabase();

        // The lookup keeps InsereLog idempotent, so logging the same command twice leaves one row.
        Cursor c = db.query(TLOGS, new String[]{CLOG}, CLOG+" = ?", new String[]{Log}, null, null, null);

        if (c.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(CLOG, Log);

            // Inserting Row
            db.insert(TLOGS, null, values);
        }
        c.close();
        db.close(); // Closing database connection
    }
    public void InsereCodigo(String codigo) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.query(TLB, new String[]{CCODIGO}, CCODIGO+" = ?", new String[]{codigo}, null, null, null);

        if (c.getCount() == 0) {
            ContentValues values = new ContentValues();
            // An empty code leaves values empty, so insert is given no column to set.
            if (!codigo.isEmpty()) {
                values.put(CCODIGO, codigo);
            }
            // Inserting Row
            db.insert(TLB, null, values);
        }
        c.close();
        db.close(); // Closing database connection
    }
    public String LeLog(){
        String Log;
        SQLiteDatabase db = this.getWritableDatabase();

        // No ORDER BY, so which row comes first is up to SQLite. "X" is the marker for an empty
        // table.
        Cursor c = db.query(TLOGS, new String[]{CLOG}, "", new String[]{}, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            Log = c.getString(0);
        }
        else{
            Log = "X";
        }
        c.close();
        db.close();
        return Log;
    }
    public String LeLB(){
        String Lista="";
        int Z=0;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c=db.query(TLB, new String[]{CCODIGO}, null, new String[]{}, null, null, null);

        c.moveToFirst();
        // Joins codes as "a;b;c" with no trailing separator. An empty table skips the loop and
        // returns "".
        while(Z<c.getCount()){
            Lista=Lista+c.getString(0);
            c.moveToNext();
            Z++;
            if (Z<c.getCount()) {
                Lista=Lista+";";
            }
        }
        c.close();
        db.close();
        return Lista;
    }
    public String LeLogs(){
        String Lista="";
        int Z=0;

        SQLiteDatabase db = this.getWritableDatabase();

        // Same joining as LeLB, applied to the log table.
        Cursor c=db.query(TLOGS, new String[]{CLOG}, null, new String[]{}, null, null, null);

        c.moveToFirst();
        while(Z<c.getCount()){
            Lista=Lista+c.getString(0);
            c.moveToNext();
            Z++;
            if (Z<c.getCount()) {
                Lista=Lista+";";
            }
        }
        c.close();
        db.close();
        return Lista;
    }

}
