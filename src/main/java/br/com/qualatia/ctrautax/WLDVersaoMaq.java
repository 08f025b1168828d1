package br.com.qualatia.ctrautax;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class WLDVersaoMaq {

    private static final String TAG = "WLD-VersaoMaq";
    private static final long CTPERIODO = 100;

    private Timer glTimerAtual = new Timer(); //Executa determinada tarefa
    private TimerTask glProcesso; // Tarefa a ser executada pela Thread do Timer
    private final Handler glHandler = new Handler(); //Handler para ser chamado no processo

    private int glTarefa = 0; // O que o processo tem a fazer
    private int glStatus = 0;
    private int glStatusAnt = 0;
    int glTimer = 0; // Contagem em ciclos de CTPERIODO ms
    boolean glFlagTimer = false; //Indicador estado timer-processo

    private WLDHttp glHTTP;
    private WLDGeral glGeral;

    public String glComando; //Comando para informar a versao
    WLDCTRMaq glCTRMaq;

    public WLDVersaoMaq(WLDHttp HTTP, WLDGeral Geral, WLDCTRMaq CTRMaq) {

        glTarefa = 0;

        glHTTP = HTTP;
        glGeral = Geral;
        glCTRMaq = CTRMaq;
        glStatus = 0;
        glStatusAnt = 0;

        IniciaTimer();

    }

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

                glHandler.post(new Runnable() {
                    public void run() {

                        if (glCTRMaq.Ativa) {
                            switch (glTarefa) {
                                case 0:
                                    SetaTimer(100);
                                    glTarefa = 1;
                                    break;
                                case 1:
                                    if (!glFlagTimer) {
                                        glStatus = 1;
                                        glComando = "04" + glCTRMaq.Maquina + glGeral.Versao;
                                        glTarefa = 2;
                                    }
                                    break;
                                case 2:
                                    if (glGeral.isOnline()) {
                                        glHTTP.Chama(glComando);
                                        glTarefa = 3;
                                    } else {
                                        glTarefa = 0;
                                    }
                                    break;
                                case 3:
                                    if (glHTTP.Status != 0) {
                                        if (glHTTP.Status == 1) {
                                            glTarefa = 1;
                                            SetaTimer(36000);
                                        } else {
                                            glTarefa = 0;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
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
