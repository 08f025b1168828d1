/*
 * Sends stored log records to the server one at a time, using a state machine that a Timer steps
 * every 100 ms on the Handler's thread. State 0 reads the next record from WLDBD and, when online,
 * sends it with its first character set to 9. State 3 polls WLDHttp until a reply arrives; on a
 * nonzero two-digit code it deletes the record, rebuilt with first character 0, and goes straight
 * back to 0. Nothing to send, offline or any other reply goes through states 1 and 2, which wait
 * about 10 s before trying again.
 */
package br.com.qualatia.ctrautax;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class WLDLogMaq {

    private static final String TAG = "WLD-LogMaq";

    private static final long CTPERIODO = 100;

    private WLDHttp glHTTP;
    private WLDGeral glGeral;
    private WLDBD glBD;

    private String glLog;
    private String glCartao;
    private int glTarefa;
    /**
     * Countdown in ticks, decremented at the end of each tick while glFlagTimer is set; the flag
     * clears on the tick after glTimer reaches 0.
     */
    int glTimer;
    boolean glFlagTimer;

    private Timer glTimerAtual = new Timer();
    private TimerTask glProcesso;
    /**
     * Created on the constructing thread, so that thread needs a Looper, and all state-machine
     * steps run there rather than on the Timer thread.
     */
    private final Handler glHandler = new Handler();

    public WLDLogMaq(WLDHttp gpHTTP, WLDGeral gpGeral, WLDBD gpBD) {

        glTarefa = 0;

        glHTTP = gpHTTP;
        glGeral = gpGeral;
        glBD = gpBD;

        IniciaTimer();
    }

    /**
     * SetaTimer(100) gives 100 decrements plus one more tick to clear the flag, so state 2 waits
     * about 10 s at 100 ms per tick.
     */
    private void SetaTimer(int gnCiclos) {
        glFlagTimer = false;
        glTimer = gnCiclos;
        glFlagTimer = true;
    }

    private void Delay(int miliseconds)
    {
        try {
            Thread.sleep(miliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ticks, and drops any already posted, when the activity is destroyed.
     */
    void ParaTimer() {
        glTimerAtual.cancel();
        glHandler.removeCallbacksAndMessages(null);
    }

    private void IniciaTimer() {

        glProcesso = new TimerTask() {
            @Override
            public void run() {
                glHandler.post(new Runnable() {
                    public void run() {

                        switch (glTarefa) {

                            case 0: //  Aguarda para Enviar
                                glLog = glBD.LeLog();
                                if((glLog != "X") && (glGeral.isOnline())) {
                                    // Only the first character changes for sending; case 3
                                    // rebuilds the stored form with 0 in that place to delete the
                                    // same record.
                                    glLog = "9" + glLog.substring(1);
                                    glHTTP.Chama(glLog);
                                    glTarefa = 3;
                                    Log.d(TAG,"Enviado ->" + glLog);
                                }
                                else
                                    glTarefa = 1;
                                break;

                            case 1: //Timer
                                SetaTimer(100);
                                glTarefa = 2;
                                break;

                            case 2: //Aguarda Timer
                                if (!glFlagTimer)
                                    glTarefa = 0;
                                break;

                            case 3: //Aguarda Confirmação
                                // Status 0 means the call is still pending, so this state waits
                                // tick by tick with no limit.
                                if (glHTTP.Status != 0) {
                                    // Only a two-character body from a successful call is parsed;
                                    // a non-numeric body leaves Codigo at 0, which, like a reply
                                    // of 00, keeps the record and retries after the pause.
                                    if ((glHTTP.Status == 1) && (glHTTP.Retorno.length() == 2)) {
                                        int Codigo = 0;
                                        try {
                                            Codigo = Integer.parseInt(glHTTP.Retorno);
                                        } catch (NumberFormatException el) {
                                        }
                                        if (Codigo == 0) {
                                            glTarefa = 1;
                                        }
                                        else {
                                            glTarefa = 0;
                                            glLog = "0" + glLog.substring(1);
                                            glBD.ApagaLog(glLog);
                                        }
                                    }
                                    else
                                        glTarefa = 1;
                                }
                                break;
                        }
                        // Runs after the switch on every tick, so the countdown advances whatever
                        // the state.
                        if (glFlagTimer) {
                            if (glTimer != 0)
                                glTimer--;
                            else
                                glFlagTimer = false;
                        }
                    }
                });
            }
        };
        glTimerAtual.schedule(glProcesso, 0, CTPERIODO); //execute in every 100ms.
    }
}
