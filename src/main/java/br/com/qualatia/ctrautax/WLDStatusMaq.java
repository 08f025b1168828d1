/*
 * Reports the machine's running state to the server while WLDCTRMaq.Ativa is true, using a state
 * machine that a Timer steps every 100 ms on the Handler's thread. After a 300-tick wait it builds
 * a command from "03", the machine id, a "01" or "02" state flag from WLDIOMaq and WLDGeral's
 * date-time. It sends the command when online, then polls WLDHttp for the reply. A two-digit
 * numeric reply starts the next cycle; being offline, a failed call or any other reply leads to
 * state 5. State 5 stores the command in WLDBD only if the state differs from the one last stored.
 */
package br.com.qualatia.ctrautax;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class WLDStatusMaq {

    private static final String TAG = "WLD-StatusMaq";

    private static final long CTPERIODO = 100;

    WLDCTRMaq glCTRMaq;
    private WLDHttp glHTTP;
    private WLDGeral glGeral;
    private WLDBD glBD;
    private WLDIOMaq glIOMaq;
    /**
     * Kept between ticks because states 2, 3 and 5 all use the command built in state 1.
     */
    public String glComando;

    private int   glTarefa;
    /**
     * glStatus is 1 or 2 for the latest sample; glStatusAnt is the status last written to the log,
     * with 0 meaning none since the last successful send.
     */
    private int   glStatus;
    private int   glStatusAnt;
    int           glTimer;
    boolean       glFlagTimer;

    private Timer glTimerAtual = new Timer();
    private TimerTask glProcesso;
    private final Handler glHandler = new Handler();

    public WLDStatusMaq(WLDHttp gpHTTP, WLDGeral gpGeral, WLDBD gpBD, WLDIOMaq gpIO, WLDCTRMaq gpCTRMaq) {

        glTarefa = 0;

        glHTTP = gpHTTP;
        glGeral = gpGeral;
        glIOMaq = gpIO;
        glCTRMaq = gpCTRMaq;
        glBD = gpBD;

        glStatus = 0;
        glStatusAnt = 0;
        
        IniciaTimer();
    }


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
                        String gsFlagEstado;

                        // While inactive the switch is skipped but the countdown below still runs,
                        // so the state machine resumes in the same state once Ativa is true again.
                        if (glCTRMaq.Ativa) {
                            switch (glTarefa) {

                                case 0: //Timer
                                    // 300 ticks of 100 ms, so a sample is taken about every 30 s
                                    // plus the time spent sending.
                                    SetaTimer(300);
                                    glTarefa = 1;
                                    break;

                                case 1: // Aguarda Timer
                                    if (!glFlagTimer) {

                                        glStatus = 1;
                                        gsFlagEstado = "01";
                                        // EstadoMaq is true when the input pin reads low, giving
                                        // status 2 and flag 02; otherwise status 1 and flag 01.
                                        if (glIOMaq.EstadoMaq()) {
                                            glStatus = 2;
                                            gsFlagEstado = "02";
                                        }
                                        glComando = "03" + glCTRMaq.Maquina + gsFlagEstado
                                                + glGeral.DataHora();

                                        glTarefa = 2;
                                    }
                                    break;

                                case 2: //Envia status
                                    if (glGeral.isOnline()) {
                                        glHTTP.Chama(glComando);
                                        glTarefa = 3;
                                    }
                                    else
                                        glTarefa = 5;

                                    break;

                                case 3: // Aguarda  resposta de Envio
                                    if (glHTTP.Status != 0) {
                                        if ((glHTTP.Status == 1) && (glHTTP.Retorno.length() == 2)) {

                                            // 0xFF marks "not parsed": a two-character reply such
                                            // as 00 or 42 parses to a value below 0xFF and counts
                                            // as accepted, while AB keeps 0xFF and goes to
                                            // logging.
                                            int Codigo = 0xFF;
                                            try {
                                                Codigo = Integer.parseInt(glHTTP.Retorno);
                                            } catch (NumberFormatException el) {
                                            }
                                            if (Codigo != 0xFF) {
                                                // Clearing glStatusAnt makes the next failed send
                                                // log its command even if the status matches the one
                                                // logged before.
                                                glStatusAnt = 0;
                                                glTarefa = 0;
                                            } else
                                                glTarefa = 5;
                                        } else
                                            glTarefa = 5;
                                    }
                                    break;

                                case 4: // Aguarda Timer Log
                                    break;

                                case 5: // Grava Log
                                    // Always returns to state 0, so every path restarts the full
                                    // 300-tick wait before the next sample.
                                    glTarefa = 0;
                                    // Example: a failed send with status 2 is logged; another
                                    // failure with status 2 is not; a following failure with
                                    // status 1 is logged again.
                                    if (glStatus != glStatusAnt) {
                                        glBD.InsereLog(glComando);
                                        glStatusAnt = glStatus;
                                    }
                                    break;

                            }
                        }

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
