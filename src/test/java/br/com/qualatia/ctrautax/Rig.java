package br.com.qualatia.ctrautax;

import static org.robolectric.Shadows.shadowOf;
import static things.AndroidThings.ShadowPeripheralManager.gpio;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.things.pio.Gpio;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import server.CommandServer;
import things.AndroidThings.ShadowPeripheralManager;
import things.StandInGpio;
import things.StandInRc522;

/**
 * Machine 1's parts on the stand-ins, wired as MainActivity wires them once its key passes: tests
 * begin behind the licence check.
 */
class Rig {
    /**
     * Command URL given to every WLDHttp; with serve() the JVM proxy properties send those
     * requests to the local CommandServer.
     */
    static final String URL = "http://api.example/PRD/api/comandos/processacomando";
    final Context context = RuntimeEnvironment.getApplication();
    final WLDGeral geral = new WLDGeral(context);
    final WLDBD bd = new WLDBD(context);
    final StandInRc522 reader = ShadowPeripheralManager.reader("SPI0.0");
    final StandInGpio coin = gpio("BCM3"), state = gpio("BCM4");
    final WLDIOMaq io = new WLDIOMaq(coin, state);
    final WLDDisplay display;
    CommandServer server;
    private final List<Object> started = new ArrayList<>();

    Rig() throws Exception {
        geral.URL = URL;
        geral.Versao = "1.07ID03";
        // Default offline allowance; tests that exercise the limit overwrite it.
        geral.UsoOffLine = 20;
        // Coin output starts high and its falls count releases; state is read as the machine's
        // in-use input.
        coin.setDirection(Gpio.DIRECTION_OUT_INITIALLY_HIGH);
        state.setDirection(Gpio.DIRECTION_IN);
        display = new WLDDisplay(gpio("BCM13"), gpio("BCM19"), gpio("BCM26"), gpio("BCM21"), gpio("BCM20"),
                gpio("BCM16"), gpio("BCM12"));
    }

    /** The command-server replacement, reached through the JVM's proxy properties. */
    Rig serve() throws IOException {
        server = CommandServer.proxied(Paths.get("stubs/server/cards.txt"));
        return this;
    }

    void offline() {
        // No active network, so the controllers take the offline path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    WLDHttp http() {
        // A new client per call, so each controller gets its own.
        return new WLDHttp(new OkHttpClient(), URL);
    }

    <T> T started(T controller) {
        started.add(controller);
        return controller;
    }

    WLDCTRMaq machine() throws IOException {
        return machine(http());
    }

    WLDCTRMaq machine(WLDHttp http) throws IOException {
        WLDCTRMaq maq = started(new WLDCTRMaq(new Rc522(reader, gpio("BCM6")), http, geral, display, bd, io));
        // Machine id that follows the command code in every command string, as in 0100069S.
        maq.Maquina = "00069S";
        return maq;
    }

    String line(int n) {
        return ShadowPeripheralManager.lcd(1).line(n);
    }

    /** A card in the reader: its UID, key A of sector 1 as WLDTaskRfid derives it, or another. */
    void place(int[] uid, String card, boolean rightKey) {
        byte[] id = new byte[4];
        for (int i = 0; i < 4; i++)
            id[i] = (byte) uid[i];
        // Sixty-four blocks of 16 bytes, one 1K card; only block 7, sector 1's trailer, is filled.
        byte[][] blocks = new byte[64][16];
        byte[] trailer = blocks[7];
        // Key A in bytes 0 to 5 from the UID: for 12 34 56 78 it is 7E 12 56 D4 34 78, and a wrong
        // key flips only the last byte, to 87.
        trailer[0] = (byte) (uid[0] * 7);
        trailer[1] = (byte) uid[0];
        trailer[2] = (byte) uid[2];
        trailer[3] = (byte) (uid[1] * 9);
        trailer[4] = (byte) uid[1];
        trailer[5] = (byte) (rightKey ? uid[3] : ~uid[3]);
        // The card number goes into bytes 10 to 12 as three hex pairs: ABCDEF gives AB CD EF, so
        // card must be six hex digits.
        for (int i = 0; i < 3; i++)
            trailer[10 + i] = (byte) Integer.parseInt(card.substring(2 * i, 2 * i + 2), 16);
        reader.place(id, blocks);
    }

    /** Ends what the test started: the controllers' timers and the server. */
    void stop() throws Exception {
        for (Object controller : started)
            Runs.stop(controller);
        if (server != null)
            server.stop();
    }
}
