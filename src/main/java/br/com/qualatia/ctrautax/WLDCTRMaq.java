/*
 * Runs the card-controlled machine as a state machine in glTarefa, advanced once per 100 ms tick.
 * The Timer thread only posts each tick to a Handler, so every step runs on the thread that built
 * the object. A card read by the RFID task is turned into a command and sent over HTTP. When the
 * server cannot be used, the card is checked against the local list in WLDBD with a cap on offline
 * uses. On release the coin line is pulsed, then the code waits for the machine to report busy and
 * then idle before reading the next card. Ativa gates all of it: while it is false the state is
 * held at 0.
 */
package br.com.qualatia.ctrautax;

import android.os.Handler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class WLDCTRMaq {

    private static final String TAG = "WLD-CTRMaq";

    private String glCartao;
    public String glComando;

    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so the
     * object must be created on a thread that has one.
     */
    private final Handler glHandler = new Handler();

    private Rc522 glRc522;
    private WLDTaskRfid glTaskRFID;

    /**
     * Current step. 0 starts a read, 1 waits for a card, 2 sends, 3 waits for the reply, 4 holds a
     * message, 5 checks offline use, 6 releases the machine, 7 waits for it to start and 8 waits
     * for it to stop.
     */
    private int glTarefa = 0;
    /**
     * Countdown in ticks. 50 ticks at CTPERIODO 100 ms is about five seconds.
     */
    int glTimer = 0;
    boolean glFlagTimer = false;

    private WLDHttp glHTTP;
    private WLDDisplay glDisplay;
    private WLDIOMaq glIOMaq;
    private final WLDGeral glGeral;
    private WLDBD glBD;

    public String Maquina;
    public String DefaultMaq;
    public String ConfMaq;
    public boolean Ativa;

    /**
     * Makes the "Maquina Desativada" screen draw only once per deactivation instead of on every
     * tick.
     */
    private boolean FlagAtiva;
    private boolean glOnLine;

    private Timer glTimerAtual = new Timer();
    private TimerTask glProcesso;
    private static final long CTPERIODO = 100;

    public WLDCTRMaq(Rc522 fRC522, WLDHttp fCWeb, WLDGeral fGeral, WLDDisplay fLCD, WLDBD fBD, WLDIOMaq fMaq){
        glTarefa = 0;
        glRc522 = fRC522;
        glHTTP = fCWeb;
        glDisplay = fLCD;
        glGeral = fGeral;
        glIOMaq = fMaq;
        glBD = fBD;
        Ativa = false;
        // Starts as the opposite of the real state, so the first tick in state 1 sees a change and
        // writes (N) or (F).
        glOnLine = !glGeral.isOnline();
        FlagAtiva = false;

        // Ticks begin immediately. Maquina should be set before a card is read, because it goes
        // into glComando.
        IniciaTimer();
    }

    /**
     * The countdown is decremented at the end of the same tick. With SetaTimer(50), glTimer
     * reaches 0 after 50 ticks and the flag clears on the 51st, so state 4 leaves after about 5.1
     * s.
     */
    private void SetaTimer(int tempo){
        glFlagTimer = false;
        glTimer = tempo;
        glFlagTimer = true;
    }
    private void ResetDisplay(){
        try {
            glDisplay.Inicializa();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private void Mostra(int mensagem){
        String StrLinha1 = " ";
        String StrLinha2;
        boolean Internet;
        boolean Texto_Resp = false;

        switch (mensagem){
            case 1:
                ResetDisplay();
                StrLinha1 = "Coloque o Cartao";
                StrLinha2 = "                ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 2:
                ResetDisplay();
                StrLinha1 = "Aguarde.........";
                StrLinha2 = "validando cartao";
                Texto_Resp = true;
                Internet = true;
                break;
            case 3:
                StrLinha2 = "leitura invalida";
                Internet = true;
                break;
            case 4:
                ResetDisplay();
                StrLinha1 = "  Liberado uso  ";
                StrLinha2 = "   da maquina   ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 5:
                ResetDisplay();
                StrLinha1 = "Cartao nao pode ";
                StrLinha2 = " nesta maquina  ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 6:
                ResetDisplay();
                StrLinha1 = "Cartao invalido ";
                StrLinha2 = "  contate adm   ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 7:
                ResetDisplay();
                StrLinha1 = "Problema com    ";
                StrLinha2 = "  Internet      ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 8:
                ResetDisplay();
                StrLinha1 = " Erro resposta  ";
                StrLinha2 = "   Servidor     ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 9:
                ResetDisplay();
                StrLinha1 = "   Maquina em   ";
                StrLinha2 = "       uso      ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 10:
                ResetDisplay();
                StrLinha1 = "   Cartao nao   ";
                StrLinha2 = "liberado offline";
                Texto_Resp = true;
                Internet = true;
                break;
            case 11:
                ResetDisplay();
                StrLinha1 = "  Uso Offline   ";
                StrLinha2 = "  Indisponivel  ";
                Texto_Resp = true;
                Internet = true;
                break;
            case 12:
                StrLinha2 = "      (N)       ";
                Internet = true;
                break;
            case 13:
                StrLinha2 = "      (F)       ";
                Internet = true;
                break;
            case 14:
                ResetDisplay();
                StrLinha1 = "   Maquina      ";
                StrLinha2 = "  Desativada    ";
                Texto_Resp = true;
                Internet = true;
                break;
            default:
                Texto_Resp = false;
                Internet = false;
                StrLinha2 = " ";
        }

        if (Texto_Resp)
            glDisplay.Imprime(1, StrLinha1);
        if (Internet)
            glDisplay.Imprime(2, StrLinha2);

    }
    /**
     * Sleeps on the Handler's thread, which delays every later tick by the same time.
     */
    private void Delay (int TempoDelay){
        try {
            Thread.sleep(TempoDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ticks, and drops any already posted, when the activity is destroyed.
     */
    void ParaTimer() {
        // A cancelled Timer cannot schedule again, so ticking can only resume with a new
        // WLDCTRMaq.
        glTimerAtual.cancel();
        glHandler.removeCallbacksAndMessages(null);
    }

    private void IniciaTimer() {

        glProcesso =  new TimerTask() {
            public void run() {
                glHandler.post(new Runnable() {
                    public void run() {
                        // Disabling at any point drops the current step. When Ativa returns, a
                        // fresh RFID read starts at state 0.
                        if (!Ativa) {
                            glTarefa = 0;
                            if (!FlagAtiva) {
                                Mostra(14);
                                FlagAtiva = true;
                            }
                        }
                        else {
                            FlagAtiva = false;
                            switch (glTarefa){
                                case 0: //Inicia Leitura RFID
                                    glTaskRFID = new WLDTaskRfid(glRc522);
                                    glTaskRFID.StartAsyncTaskInParallel(glTaskRFID);
                                    glTarefa = 1;
                                    Mostra(1);
                                    break;
                                case 1: //Verifica Cartao Rfid
                                    if (glTaskRFID.Status != 0) {
                                        // A good read builds the command from "01", the machine
                                        // id, the card code and the 12-digit DataHora timestamp.
                                        if((glTaskRFID.Status == 1)&&(glTaskRFID.Cartao != "X")){
                                            glCartao = glTaskRFID.Cartao;
                                            glComando = "01" + Maquina + glCartao + glGeral.DataHora();
                                            Mostra(2);
                                            glTarefa = 2;
                                        }
                                        else{
                                            Mostra(3);
                                            glTarefa = 0;
                                        }
                                    }
                                    if (glGeral.isOnline() != glOnLine){
                                        glOnLine = glGeral.isOnline();
                                        if (glOnLine)
                                            Mostra(12);
                                        else
                                            Mostra(13);
                                    }
                                    // The machine reporting busy with no card read sends the flow
                                    // straight to waiting for it to become idle.
                                    if (!glIOMaq.EstadoMaq()){
                                        Mostra(9);
                                        glTarefa = 8;
                                    }
                                    break;
                                case 2:
                                    //chama comando
                                    if (glGeral.isOnline()) {
                                        glHTTP.Chama(glComando);
                                        glTarefa = 3;
                                    }
                                    else {
                                        Mostra(7);
                                        SetaTimer(50);
                                        glTarefa = 5;
                                    }
                                    break;
                                case 3: //Aguarda Resposta do Comando
                                    if (glHTTP.Status != 0){
                                        // Only a two-character reply is parsed. 01 and 11 release
                                        // the machine, 05 and 06 refuse the card and drop it from
                                        // the local list, and 00, any other code or non-numeric
                                        // text shows a server error.
                                        if((glHTTP.Status == 1)&&(glHTTP.Retorno.length() == 2)){
                                            int codigo = 0;
                                            try {
                                                codigo = Integer.parseInt(glHTTP.Retorno);
                                            }
                                            catch (NumberFormatException e){
                                                codigo = 0;
                                            }
                                            if (codigo != 0) {
                                                switch (codigo){
                                                    case 1:
                                                        Mostra(4);
                                                        glTarefa = 6;
                                                        break;
                                                    case 11:
                                                        Mostra(4);
                                                        glTarefa = 6;
                                                        break;
                                                    case 5:
                                                        Mostra(5);
                                                        glBD.ApagaCodigo(glCartao);
                                                        glTarefa = 4;
                                                        break;
                                                    case 6:
                                                        Mostra(6);
                                                        glBD.ApagaCodigo(glCartao);
                                                        glTarefa = 4;
                                                        break;
                                                    default:
                                                        Mostra(8);
                                                        glTarefa = 4;
                                                        break;
                                                }
                                            }
                                            else {
                                                glTarefa = 4;
                                                Mostra(8);
                                            }
                                        }
                                        else {
                                            // A failed call that still returned two characters is
                                            // shown as an Internet problem, otherwise as a server
                                            // error. Either way the card then gets the offline
                                            // check.
                                            if (glHTTP.Retorno.length() == 2)
                                                Mostra(7);
                                            else
                                                Mostra(8);
                                            glTarefa = 5;
                                        }
                                    }
                                    // Reloaded on every tick of state 3, so the five-second hold
                                    // for state 4 counts from the tick the reply arrives.
                                    SetaTimer(50);
                                    break;
                                case 4:
                                    // The message stays until the countdown ends, then the state
                                    // returns to 0.
                                    if (!glFlagTimer)
                                        glTarefa = 0;
                                    break;
                                case 5:
                                    // Only codes stored by earlier releases can pass offline. With
                                    // UsoOffLine 2, counts 0, 1 and 2 pass and each adds a row, so
                                    // a count of 3 is refused. The timestamp in glComando keeps
                                    // each log row distinct.
                                    if (glBD.ExisteCodigo(glCartao)){
                                        if (glGeral.UsoOffLine >= glBD.QntLog(glComando)){
                                            glTarefa = 6;
                                            glBD.InsereLog(glComando);
                                        }
                                        else {
                                            SetaTimer(50);
                                            Mostra(11);
                                            glTarefa = 4;
                                        }
                                    }
                                    else {
                                        SetaTimer(50);
                                        Mostra(10);
                                        glTarefa = 4;
                                    }
                                    break;
                                case 6:
                                    Mostra(4);
                                    // Pulses the coin output low for 500 ms, then back high. The
                                    // card is then stored so later offline checks accept it.
                                    glIOMaq.Coin(false);
                                    Delay(500);
                                    glIOMaq.Coin(true);
                                    glTarefa = 7;
                                    glBD.InsereCodigo(glCartao);
                                    break;
                                case 7:
                                    // EstadoMaq false is read as the machine running, so this
                                    // waits for the released machine to start.
                                    if (!glIOMaq.EstadoMaq()){
                                        glTarefa = 8;
                                        Mostra(9);
                                    }
                                    break;
                                case 8:
                                    // Idle must be seen twice, 500 ms apart, before accepting a
                                    // new card. Inverting glOnLine makes state 1 redraw the
                                    // connection mark.
                                    if (glIOMaq.EstadoMaq()){
                                        Delay(500);
                                        if (glIOMaq.EstadoMaq()){
                                            glTarefa = 0;
                                            glOnLine = !glGeral.isOnline();
                                        }
                                    }
                                    break;
                            }
                        }
                        // Runs every tick, after the step, and drives the countdown SetaTimer
                        // loads.
                        if (glFlagTimer){
                            if (glTimer != 0)
                                glTimer--;
                            else
                                glFlagTimer = false;
                        }
                    }
                });

            }
        };

        // First tick at once, then every CTPERIODO ms. A slow step delays later posted ticks
        // rather than overlapping them.
        glTimerAtual.schedule(glProcesso, 0, CTPERIODO);

    }
}
