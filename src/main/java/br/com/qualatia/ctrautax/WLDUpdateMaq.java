/*
 * Drives over-the-air updates through the Android Things UpdateManager with a state machine ticked
 * every 100 ms. The constructor sets an apply-only policy and the update channel, then starts a
 * Timer whose task posts each tick to glHandler. Because of that, the state machine and its
 * countdown run on the handler's thread. Each cycle waits about five minutes and starts an update
 * check if WLDGeral reports being online. It then waits ten seconds and polls the update state,
 * restarting when idle and raising glGeral.Boot once a reboot is needed.
 */
package br.com.qualatia.ctrautax;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.things.update.UpdateManager;
import com.google.android.things.update.UpdateManagerStatus;
import com.google.android.things.update.UpdatePolicy;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WLDUpdateMaq {

    private static final String TAG = "WLD-UpdateMaq";
    private static final long CTPERIODO = 100;
    private static final String WLDCHANNEL = "wld-id-channel";

    private Timer glTimerAtual = new Timer(); //Executa determinada tarefa
    private TimerTask glProcesso; // Tarefa a ser executada pela Thread do Timer
    private final Handler glHandler = new Handler(); //Handler para ser chamado no processo

    private int glTarefa = 0; // O que o processo tem a fazer
    /**
     * Decremented once per tick while glFlagTimer is set; the flag clears on the tick after the
     * count reaches 0, ending the wait.
     */
    int glTimer = 0; // Contagem em ciclos de CTPERIODO ms
    boolean glFlagTimer = false; //Indicador estado timer-processo

    Context glContext;

    private WLDGeral glGeral;
    UpdateManager glUpdate;

    public WLDUpdateMaq(WLDGeral Geral, Context contexto) {

        glContext = contexto;
        glTarefa = 0;

        glGeral = Geral;

        glUpdate = UpdateManager.getInstance();
        // Apply-only policy: the manager installs an update but does not reboot, which is why
        // state 3 raises glGeral.Boot.
        glUpdate.setPolicy(new UpdatePolicy.Builder().setPolicy(UpdatePolicy.POLICY_APPLY_ONLY).setApplyDeadline(10L, TimeUnit.MINUTES).build());

        glUpdate.setChannel(WLDCHANNEL);

        Log.d(TAG, "Channel-B:" + glUpdate.getChannel());

        IniciaTimer();

    }

    /**
     * Counts in ticks of CTPERIODO ms: 3000 gives about 300 s, 100 about 10 s.
     */
    private void SetaTimer(int timer) {

        glFlagTimer = false;
        glTimer = timer;
        glFlagTimer = true;

    }

    private void Delay(int miliseconds) {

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

    //Funcao de temporizacao
    private void IniciaTimer() {

        //Declaro a funcao de process do Timer
        //Cria a funcao de trabalho do TimerTask
        glProcesso = new TimerTask() {
            @Override
            public void run() {

                // Hands each tick to the handler, so the state machine never runs on the Timer
                // thread.
                glHandler.post(new Runnable() {
                    public void run() {

                        switch (glTarefa) {
                            case 0:
                                // The countdown after the switch already takes this to 2999 in the
                                // same tick.
                                SetaTimer(3000);
                                glTarefa = 1;
                                break;

                            case 1: //Verifica se esta online
                                if (!glFlagTimer) {
                                    if (glGeral.isOnline()) {
                                        glUpdate.performUpdateNow(UpdatePolicy.POLICY_APPLY_ONLY);
                                        Log.d(TAG, "Inicia Verificacao");
                                        glTarefa = 2;
                                        // Gives the check ten seconds before the status is first
                                        // read.
                                        SetaTimer(100);
                                    } else {
                                        // Offline returns to state 0, which starts a fresh
                                        // five-minute wait instead of retrying on the next tick.
                                        glTarefa = 0;
                                    }
                                }
                                break;

                            case 2: //Verifica se ocorreu algo no verificar
                                if (!glFlagTimer) {
                                    glTarefa = 3;
                                }
                                break;

                            case 3:

                                // Read every tick; all states other than STATE_IDLE keep the task
                                // here, and only STATE_IDLE restarts the cycle.
                                switch (glUpdate.getStatus().currentState) {
                                    case UpdateManagerStatus.STATE_IDLE:
                                        Log.d(TAG, "STATE_IDLE");
                                        glTarefa = 0;
                                        break;

                                    case UpdateManagerStatus.STATE_FINALIZING_UPDATE:
                                        Log.d(TAG, "STATE_FINALIZING_UPDATE");
                                        break;

                                    case UpdateManagerStatus.STATE_DOWNLOADING_UPDATE:
                                        Log.d(TAG, "STATE_DOWNLOADING_UPDATE");
                                        break;

                                    case UpdateManagerStatus.STATE_REPORTING_ERROR:
                                        Log.d(TAG, "STATE_REPORTING_ERROR");
                                        break;

                                    case UpdateManagerStatus.STATE_UPDATED_NEEDS_REBOOT:
                                        Log.d(TAG, "STATE_UPDATED_NEEDS_REBOOT");
                                        // The task stays in state 3, so this flag is set again on
                                        // each tick while the reboot is pending.
                                        glGeral.Boot = true;
                                        break;

                                    case UpdateManagerStatus.STATE_UPDATE_AVAILABLE:
                                        Log.d(TAG, "STATE_UPDATE_AVAILABLE");
                                        break;
                                }
                                break;

                        }

                        if (glFlagTimer) {
                            if (glTimer != 0) {
                                glTimer--;
                            } else {
                                glFlagTimer = false;
                            }
                        }

                    }
                });
            }
        };

        //Dispara a funcao do TimerTask a cada CTPERIODO ms

        glTimerAtual.schedule(glProcesso, 0, CTPERIODO);

    }

}
