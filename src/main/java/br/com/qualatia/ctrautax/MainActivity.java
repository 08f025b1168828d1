/*
 * Drives two parallel units from one screen on Android Things, each made of an Rc522 on its own
 * SPI port and reset pin, an LCD, a signal output and input pin, and its own controller, status
 * and version objects that share glGeral, the local database and one HTTP client. onCreate must
 * open the hardware first, because the constructors that follow take those handles. A 100 ms tick,
 * moved onto the main thread, shows the version, turns both units on or off by the result of
 * glHL.Check and reboots the device when glGeral.Boot is set. Alongside this, an APK is
 * downloaded. It goes to the system installer only when its package name, signatures and higher
 * version code match this app. onDestroy stops every ticker before it closes the pins.
 */
package br.com.qualatia.ctrautax;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.things.device.DeviceManager;
import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.SpiDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

public class MainActivity extends Activity {

    /**
     * Config key read in onCreate through glConfig.Ler with DEFAULTCTOL as fallback. The stored
     * text is parsed as an int into glGeral.UsoOffLine.
     */
    public final static String USOOFFLINE = "USOOFFLINE";
    /**
     * Config key for glGeral.WKey, which is passed to glHL.Check on each licence test in the tick.
     */
    public final static String WKEY = "WKEY";
    private final static String DEFAULTWKEY = "0";
    private final static String DEFAULTCTOL = "20";

    /**
     * Config keys that become ConfMaq of each controller. glConfig.Ler returns the stored value or
     * the matching DEFAULTMAQ constant, and the result sets Maquina.
     */
    public final static String MAQ1 = "IDMAQ1";
    public final static String MAQ2 = "IDMAQ2";
    private final static String DEFAULTMAQ1 = "00069S";
    private final static String DEFAULTMAQ2 = "00024L";
    /**
     * Unit of every SetaTimer count, so a count of 40 lasts about four seconds.
     */
    private final static long CTPERIODO = 100; // Tempo em ms de cada chamada

    private OkHttpClient glOkHttpClient;
    private WLDGeral glGeral;
    private WLDHttp glHttp1;
    private WLDHttp glHttp2;
    private WLDHttp glHttpLog;
    private WLDHttp glHttpStatus1;
    private WLDHttp glHttpStatus2;
    private WLDHttp glHttpVersao1;
    private WLDHttp glHttpVersao2;
    private WLDBD glBD;
    private WLDConfig glConfig;
    private WLDCTRMaq glCTRMaq1;
    private WLDCTRMaq glCTRMaq2;
    private WLDLogMaq glLogMaq;
    private WLDStatusMaq glStatusMaq1;
    private WLDStatusMaq glStatusMaq2;
    private WLDVersaoMaq glVersaoMaq1;
    private WLDVersaoMaq glVersaoMaq2;
    private WLDUpdateMaq glUpdateMaq;
    private WLDUDP glUDP;
    private WLDHL glHL;

    /**
     * Each reset pin is paired with the SPI port of the same suffix in InitIO. BCM6 goes with
     * SPI0.0 for unit 1, and BCM5 goes with SPI0.1 for unit 2.
     */
    private final static String PIN_RESET = "BCM6";
    private final static String PIN_RESET_ = "BCM5";
    private Gpio gpioReset;
    private Gpio gpioReset_;
    private final static String SPI_PORT = "SPI0.0";
    private final static String SPI_PORT_ = "SPI0.1";
    private SpiDevice spiDevice;
    private SpiDevice spiDevice_;
    private Rc522 mRc522;
    private Rc522 mRc522_;

    private Gpio glioE1;
    private Gpio glioE2;
    private Gpio glioRS;
    private Gpio glioRW;
    private Gpio glioD7;
    private Gpio glioD6;
    private Gpio glioD5;
    private Gpio glioD4;

    private WLDIOMaq glIOMaq1;
    private WLDIOMaq glIOMaq2;

    private Gpio glioCon1;
    private Gpio glioCon2;
    private Gpio glioSM1;
    private Gpio glioSM2;

    private WLDDisplay glDisp1;
    private WLDDisplay glDisp2;

    private static final String TAG = "WLD-Debug";

    private TimerTask glProcesso;
    /**
     * java.util.Timer runs its tasks on a background thread. Each tick therefore only posts work
     * to glHandler.
     */
    private Timer glTimerAtual = new Timer();
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted here
     * runs on the main thread. That is the same thread that runs the lifecycle methods.
     */
    private final Handler glHandler = new Handler();

    /**
     * Tick state. 0 goes to 1. From 1, once the countdown ends, the machine goes to 3 if the check
     * passes, else to 2. 2 returns to 1. 3 falls back to 2 when the check fails.
     */
    private int glTarefa = 0;

    /**
     * Countdown in ticks, armed by SetaTimer and decremented at the end of each tick. glFlagTimer
     * stays true until it has reached zero.
     */
    int glTimer = 0;
    boolean glFlagTimer = false;

    /**
     * Display lines and signal lines for InitIO. RS, RW and D7 to D4 are shared by both displays,
     * E1 and E2 select one display, COIN pins are outputs and SM pins are inputs.
     */
    private final static String STRRW = "BCM26";
    private final static String STRRS = "BCM19";
    private final static String STRE1 = "BCM13";
    private final static String STRE2 = "BCM27";
    private final static String STRSM1 = "BCM4";
    private final static String STRCOIN1 = "BCM3";
    private final static String STRCOIN2 = "BCM2";
    private final static String STRSM2 = "BCM22";
    private final static String STRD7 = "BCM21";
    private final static String STRD6 = "BCM20";
    private final static String STRD5 = "BCM16";
    private final static String STRD4 = "BCM12";

    /**
     * Shown on both displays at start-up and copied into glGeral.Versao for the other components.
     */
    private final static String VERSAO =  "1.07ID03";

    private final static String TAGX = MainActivity.class.getSimpleName();

    String resultsText = "";

    WLDTaskRfid mRfidTask;
    WLDTaskRfid mRfidTask_;

    /**
     * Arms the countdown. Example: SetaTimer(40) on tick N drops to 39 on the same tick and
     * reaches 0 on tick N+39. On N+40 the flag clears, so state 1 acts on N+41, about 4.1 s later.
     */
    private void SetaTimer(int pTempo) {
        glFlagTimer = false;
        glTimer = pTempo;
        glFlagTimer = true;
    }

    /**
     * Starts right away with no initial delay. The state switch, the Boot check and the countdown
     * step then run in that order on each tick.
     */
    private void IniciaTimer() {
        // Cria tarefa que sera o processo
        glProcesso = new TimerTask() {
            @Override
            public void run() {
                // Executa o processo na thread principal
                glHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (glTarefa)
                        {
                            case 0: // Inicializa Versao
                                glDisp1.Imprime(1, "     VERSAO     ");
                                glDisp1.Imprime(2, "     "+VERSAO+"     ");
                                glDisp2.Imprime(1, "     VERSAO     ");
                                glDisp2.Imprime(2, "     "+VERSAO+"     ");
                                SetaTimer(40);
                                glTarefa = 1;
                                break;
                            case 1: // Aguarda exibir versao
                                // State 2 is chosen first, so a failed check leads to the error
                                // screen. That screen re-arms the 40 tick wait and returns here,
                                // which retries the check about every four seconds.
                                if (!glFlagTimer)
                                {
                                    glTarefa = 2;
                                    if (glHL.Check(glGeral.WKey))
                                    {
                                        glTarefa = 3;
                                        // A unit is switched on only when its configured Maquina
                                        // is non-empty. An empty setting keeps it off even with a
                                        // valid key.
                                        if (glCTRMaq1.Maquina.length() == 0)
                                            glCTRMaq1.Ativa = false;
                                        else
                                            glCTRMaq1.Ativa = true;

                                        if (glCTRMaq2.Maquina.length() == 0)
                                            glCTRMaq2.Ativa = false;
                                        else
                                            glCTRMaq2.Ativa = true;
                                    }
                                }
                                break;
                            case 2: // Exibe erro de chave
                                glDisp1.Imprime(1, "   Key Erro     ");
                                glDisp1.Imprime(2, " Contate admin  ");
                                glDisp2.Imprime(1, "   Key Erro     ");
                                glDisp2.Imprime(2, " Contate admin  ");
                                SetaTimer(40);
                                glTarefa = 1;
                                break;
                            case 3: // Monitoramento da licenca
                                // In state 3 the check is repeated on every tick, every 100 ms.
                                // The first failure switches both units off and shows the key
                                // error.
                                if (!glHL.Check(glGeral.WKey))
                                {
                                    Log.d(TAG, "Desabilitou");
                                    glTarefa = 2;
                                    glCTRMaq1.Ativa = false;
                                    glCTRMaq2.Ativa = false;
                                }
                                break;
                        }

                        // Checked after the switch on every tick, whatever the state. Both units
                        // are switched off and the message is written before the reboot call.
                        if (glGeral.Boot)
                        {
                            glCTRMaq1.Ativa = false;
                            glCTRMaq2.Ativa = false;
                            glDisp1.limpa_lcd();
                            glDisp1.Imprime(1, "   ATUALIZANDO  ");
                            glDisp1.Imprime(2, "     MAQUINA    ");
                            glDisp2.limpa_lcd();
                            glDisp2.Imprime(1, "   ATUALIZANDO  ");
                            glDisp2.Imprime(2, "     MAQUINA    ");
                            DeviceManager.getInstance().reboot();
                        }

                        // Decrement comes last, so a SetaTimer call made in this tick's switch is
                        // already counted on this tick.
                        if (glFlagTimer)
                        {
                            if (glTimer != 0)
                                glTimer--;
                            else
                                glFlagTimer = false;
                        }
                    }
                });
            }
        };
        // Programa para executar a cada 100 ms
        glTimerAtual.schedule(glProcesso, 0, CTPERIODO);
    }

    /**
     * An exception at any step skips every open after it, and those fields stay null. The failure
     * is only shown as a toast. The catch of InterruptedException compiles only because a
     * constructor called in this block declares it.
     */
    private void InitIO(){
        PeripheralManager manager = PeripheralManager.getInstance();
        try {
            spiDevice = manager.openSpiDevice(SPI_PORT);
            spiDevice_ = manager.openSpiDevice(SPI_PORT_);
            gpioReset = manager.openGpio(PIN_RESET);
            gpioReset_ = manager.openGpio(PIN_RESET_);

            // Each reader gets its own SPI device and reset pin. Unit 1 uses the plain names and
            // unit 2 the underscore names.
            mRc522 = new Rc522(spiDevice, gpioReset);
            mRc522_ = new Rc522(spiDevice_, gpioReset_);
            Log.d(TAG,"SPI Init");

            // Display
            glioE1 = manager.openGpio(STRE1);
            // Display lines start low before the WLDDisplay objects take them over.
            glioE1.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioE2 = manager.openGpio(STRE2);
            glioE2.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioRS = manager.openGpio(STRRS);
            glioRS.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioRW = manager.openGpio(STRRW);
            glioRW.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioD7 = manager.openGpio(STRD7);
            glioD7.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioD6 = manager.openGpio(STRD6);
            glioD6.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioD5 = manager.openGpio(STRD5);
            glioD5.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);
            glioD4 = manager.openGpio(STRD4);
            glioD4.setDirection(Gpio.DIRECTION_OUT_INITIALLY_LOW);

            // Sinais
            glioCon1 = manager.openGpio(STRCOIN1);
            // The signal outputs start high as soon as they are opened.
            glioCon1.setDirection(Gpio.DIRECTION_OUT_INITIALLY_HIGH);
            glioCon2 = manager.openGpio(STRCOIN2);
            glioCon2.setDirection(Gpio.DIRECTION_OUT_INITIALLY_HIGH);

            glioSM1 = manager.openGpio(STRSM1);
            // Inputs, handed with the outputs of the same unit to WLDIOMaq.
            glioSM1.setDirection(Gpio.DIRECTION_IN);
            glioSM2 = manager.openGpio(STRSM2);
            glioSM2.setDirection(Gpio.DIRECTION_IN);

            glIOMaq1 = new WLDIOMaq(glioCon1, glioSM1);
            glIOMaq2 = new WLDIOMaq(glioCon2, glioSM2);

            // Both displays share the same data and control lines and differ only in the enable
            // pin. E1 addresses display 1 and E2 addresses display 2.
            glDisp1 = new WLDDisplay(glioE1,glioRS,glioRW,glioD7,glioD6,glioD5,glioD4);
            glDisp2 = new WLDDisplay(glioE2,glioRS,glioRW,glioD7,glioD6,glioD5,glioD4);

        } catch (IOException | InterruptedException e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SPI
        InitIO();

        glGeral = new WLDGeral(this);

        // Set before the WLDHttp objects are built, because each of them receives glGeral.URL in
        // its constructor.
        glGeral.URL = "http://api.example/PRD/api/comandos/processacomando";

        glGeral.ConfUsoOffLine = USOOFFLINE;
        glGeral.DefaultUsoOffLine = DEFAULTCTOL;

        glGeral.ConfWKey = WKEY;
        glGeral.DefaultWKey = DEFAULTWKEY;

        glGeral.Versao = VERSAO;

        // One OkHttpClient is shared, but each consumer gets its own WLDHttp wrapper.
        glOkHttpClient = new OkHttpClient();
        glHttp1 = new WLDHttp(glOkHttpClient, glGeral.URL);
        glHttp2 = new WLDHttp(glOkHttpClient, glGeral.URL);
        glHttpLog = new WLDHttp(glOkHttpClient, glGeral.URL);
        glHttpStatus1 = new WLDHttp(glOkHttpClient, glGeral.URL);
        glHttpStatus2 = new WLDHttp(glOkHttpClient, glGeral.URL);

        // Cria instancia de Banco de dados local
        glBD = new WLDBD(this);
        // Cria instancia de Configuracao local
        glConfig = new WLDConfig(this);
        // Cria controladora de maquinas
        glCTRMaq1 = new WLDCTRMaq(mRc522, glHttp1, glGeral, glDisp1, glBD, glIOMaq1);
        glCTRMaq2 = new WLDCTRMaq(mRc522_, glHttp2, glGeral, glDisp2, glBD, glIOMaq2);

        glCTRMaq1.ConfMaq = MAQ1;
        glCTRMaq2.ConfMaq = MAQ2;
        glCTRMaq1.DefaultMaq = DEFAULTMAQ1;
        glCTRMaq2.DefaultMaq = DEFAULTMAQ2;

        // Carrega configuracao da maquina
        glCTRMaq1.Maquina = glConfig.Ler(glCTRMaq1.ConfMaq, glCTRMaq1.DefaultMaq);
        glCTRMaq2.Maquina = glConfig.Ler(glCTRMaq2.ConfMaq, glCTRMaq2.DefaultMaq);

        // Carrega configuracao de uso offline
        try {
            // A stored value that is not a whole number, such as "abc", falls back to 20, the same
            // number DEFAULTCTOL holds.
            glGeral.UsoOffLine = Integer.parseInt(glConfig.Ler(glGeral.ConfUsoOffLine, DEFAULTCTOL));
        } catch (NumberFormatException ex){
            glGeral.UsoOffLine = 20;
        }

        // Carrega configuracao da WKey
        glGeral.WKey = glConfig.Ler(glGeral.ConfWKey, glGeral.DefaultWKey);

        // Carrega chave
        glHL = new WLDHL();
        // The value is stored in glGeral for the other components. The tick's checks use
        // glGeral.WKey.
        glGeral.Chave = glHL.LeChave();

        // Instancia log
        glLogMaq = new WLDLogMaq(glHttpLog, glGeral, glBD);
        // Instancia Status
        glStatusMaq1 = new WLDStatusMaq(glHttpStatus1, glGeral, glBD, glIOMaq1, glCTRMaq1);
        glStatusMaq2 = new WLDStatusMaq(glHttpStatus2, glGeral, glBD, glIOMaq2, glCTRMaq2);

        glHttpVersao1 = new WLDHttp(glOkHttpClient, glGeral.URL);
        glHttpVersao2 = new WLDHttp(glOkHttpClient, glGeral.URL);
        glVersaoMaq1 = new WLDVersaoMaq(glHttpVersao1, glGeral, glCTRMaq1);
        glVersaoMaq2 = new WLDVersaoMaq(glHttpVersao2, glGeral, glCTRMaq2);
        // Instancia verificacao de atualizacao
        glUpdateMaq = new WLDUpdateMaq(glGeral, this);


        // A second WLDBD instance replaces glBD here. glUDP receives this one, while the
        // controllers, log and status objects keep the first.
        glBD = new WLDBD(this);
        glUDP = new WLDUDP(glConfig, glCTRMaq1, glCTRMaq2, glGeral, glBD);
        glUDP.Start();

        // Reset so that the first tick starts with the version screen.
        glTarefa = 0;

        // Chama Download
        downloadAndSaveApk(this);

        // Inicia Tempo
        IniciaTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The ticks of this screen and of every controller stop before the pins they drive close.
        glTimerAtual.cancel();
        glHandler.removeCallbacksAndMessages(null);
        glCTRMaq1.ParaTimer();
        glCTRMaq2.ParaTimer();
        glLogMaq.ParaTimer();
        glStatusMaq1.ParaTimer();
        glStatusMaq2.ParaTimer();
        glVersaoMaq1.ParaTimer();
        glVersaoMaq2.ParaTimer();
        glUpdateMaq.ParaTimer();
        // Unregisters the receiver that downloadAndSaveApk registered during onCreate.
        unregisterReceiver(onDownloadComplete);

        try {
            if (spiDevice != null) {
                Log.d(TAG,"SPI Close");
                spiDevice.close();
            }
            if (spiDevice_ != null) {
                Log.d(TAG,"SPI_ Close");
                spiDevice_.close();
            }
            if (gpioReset != null) {
                Log.d(TAG,"RESET Close");
                gpioReset.close();
            }
            // Nulls are skipped, which covers an InitIO that stopped early and left later pins
            // unopened.
            for (Gpio gpio : new Gpio[]{gpioReset_, glioE1, glioE2, glioRS, glioRW, glioD7, glioD6, glioD5,
                    glioD4, glioCon1, glioCon2, glioSM1, glioSM2}) {
                if (gpio != null)
                    gpio.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final String APK_URL = "http://updates.example/app-release.apk";
    /**
     * Links the settings screen opened by checkAndRequestInstallPermission to its handling in
     * onActivityResult.
     */
    private static final int REQUEST_INSTALL_UNKNOWN_APPS = 1234;
    /**
     * Stays null until a download passes the checks in the receiver. installNewVersion does
     * nothing while it is null.
     */
    private Uri apkUri;
    private BroadcastReceiver onDownloadComplete;

    private void downloadAndSaveApk(Context context) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL));
        request.setTitle("Downloading APK");
        request.setDescription("Please wait...");
        // Saved under the app's own external files directory, in Downloads, as app-release.apk.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "app-release.apk");

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is captured by the receiver below, so that only this download is acted on.
        long downloadId = manager.enqueue(request);
        Log.d(TAG,"Inicia DL");

        // Register a BroadcastReceiver to handle the download completion
        onDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so other ids
                // are ignored. A broadcast with no id yields -1, which never matches an enqueued
                // id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    // DownloadManager returns null here when the download did not succeed, which
                    // rejects the file.
                    Uri downloaded = manager.getUriForDownloadedFile(downloadId);
                    // The file must exist, have this app's package name, carry exactly the same
                    // signature array as the installed app, in the same order, and a higher version
                    // code. Only then is apkUri set and installation can proceed.
                    if (downloaded != null && isSignedAsThisApp(downloadedFilePath(manager, downloadId))) {
                        apkUri = downloaded;
                        checkAndRequestInstallPermission();
                    } else {
                        Log.d(TAG,"APK invalido");
                    }
                }
            }
        };
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private String downloadedFilePath(DownloadManager manager, long downloadId) {
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (local != null) {
                    // COLUMN_LOCAL_URI holds a file URI string. getPath turns it into the
                    // filesystem path that getPackageArchiveInfo expects.
                    return Uri.parse(local).getPath();
                }
            }
        }
        // Returned when the id has no row or no local file. isSignedAsThisApp then rejects the
        // file.
        return null;
    }

    /**
     * A null path, an unreadable archive, an unsigned archive, a different package name or a
     * version code no higher than the installed one all reject the file.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        // Reads the package name, version and signatures from the archive without installing it.
        // The result is null when the file cannot be parsed.
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares length and order element by element, so the same certificates
            // in a different order fail. Example: installed versionCode 7 and archive 7 is
            // rejected, while archive 8 passes.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures)
                    && archive.versionCode > own.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From Android O the app needs permission to install unknown apps. Without it the user is sent
     * to settings, and on its return onActivityResult, under REQUEST_INSTALL_UNKNOWN_APPS, checks the
     * permission again: the settings screen gives no result of its own.
     */
    private void checkAndRequestInstallPermission() {
        Log.d(TAG,"Pre 1");
        // canRequestPackageInstalls exists only from API 26, so older devices skip the permission
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG,"Pre 2");
            if (!getPackageManager().canRequestPackageInstalls()) {
                Log.d(TAG,"Pre 3");
                // Permission is not granted, request it
                // Show a toast to explain why the permission is needed
                Toast.makeText(this, "Solicitando permissão para instalar de fontes desconhecidas", Toast.LENGTH_SHORT).show();
                // Redirect to settings to enable the installation of unknown apps
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                Log.d(TAG,"Pre 4");
                // Returns at once. The install continues only in onActivityResult, after the user
                // leaves settings.
                startActivityForResult(intent, REQUEST_INSTALL_UNKNOWN_APPS);
                Log.d(TAG,"Pre 5");
            } else {
                // Permission is already granted, proceed with installation
                installNewVersion();
            }
        } else {
            // For devices below Android O, proceed with installation
            installNewVersion();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"OnAct 1");
        // This request code is only sent from the API 26 branch above, so calling
        // canRequestPackageInstalls here needs no version check. resultCode is ignored and the
        // permission is read again instead.
        if (requestCode == REQUEST_INSTALL_UNKNOWN_APPS) {
            Log.d(TAG,"OnAct 1");
            if (getPackageManager().canRequestPackageInstalls()) {
                Log.d(TAG,"Chama Inst");
                // Permission granted, proceed with installation
                installNewVersion();
                Log.d(TAG,"Saida Inst");
            } else {
                Log.d(TAG,"Nao permitido");
                // Permission denied, show a message to the user
                Toast.makeText(this, "Permissão negada para instalar de fontes desconhecidas", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void installNewVersion() {
        Log.d(TAG,"Inst 1");
        if (apkUri != null) {
            Log.d(TAG,"Inst 2");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The package-archive MIME type sends the intent to the system installer. The read
            // grant lets the installer open the URI that DownloadManager returned, and NEW_TASK
            // starts it in its own task.
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
