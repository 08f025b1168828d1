/*
 * Serves a UDP command protocol on port 8421 that reads and changes the settings held in the
 * shared WLDCTRMaq, WLDGeral, WLDConfig and WLDBD objects. A request is text split by semicolons:
 * its first field names the command and its last field is a decimal checksum over everything
 * before the final semicolon. startServerSocket receives one datagram, checks it with
 * VerificaCheckSum and dispatches on the command. It then replies to the sender with text built
 * the same way and signed by CheckSum. After each exchange the socket is closed and a fresh
 * listener thread started, so Start is called once.
 */
package br.com.qualatia.ctrautax;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class WLDUDP {

    private static final String TAG = "WLD-UDP";

    /**
     * Prefix of every accepted reply; a rejected or unknown request gets a bare "X" instead.
     */
    private static final String TAGUDP = "WLD-Autax";
    /**
     * Command names, compared exactly against a request's first field; any other text maps to
     * command 0.
     */
    private static final String TAGUDPLE = "WLD-Autax-Le";
    private static final String TAGUDPINFO = "WLD-Autax-Info";
    private static final String TAGUDPGRAVA = "WLD-Autax-Grava";
    private static final String TAGUDPLELB = "WLD-Autax-LB-LE";
    private static final String TAGUDPGRAVALB = "WLD-Autax-LB-Grava";
    private static final String TAGUDPLELOG = "WLD-Autax-Log-Le";
    private static final String TAGUDPRESET = "WLD-Autax-Reset";

    final Handler handler = new Handler();
    WLDConfig glConfig;
    WLDBD glBD;
    WLDCTRMaq glMaq1;
    WLDCTRMaq glMaq2;
    WLDGeral glGeral;

    public WLDUDP(WLDConfig Config, WLDCTRMaq Maq1, WLDCTRMaq Maq2, WLDGeral Geral, WLDBD BD) {

        this.glConfig = Config;
        this.glBD = BD;
        this.glMaq1 = Maq1;
        this.glMaq2 = Maq2;
        this.glGeral = Geral;

    }

    //WLD-Autax...;xxx;checksum
    private boolean VerificaCheckSum(String Comando) {

        // Stays 0 when the last field is not a number, so such a request passes only if the
        // computed checksum is 0.
        int CheckSum = 0;

        String[] Token = Comando.split(";");

        try {
            CheckSum = Integer.parseInt(Token[Token.length - 1]);
        } catch (NumberFormatException e) {

        }

        // Text with no semicolon has no checksum field and is rejected.
        int fimDados = Comando.lastIndexOf(';');
        if (fimDados < 0) {
            return false;
        }

        // The checksum covers the tag and data fields, without the semicolon before the checksum
        // itself.
        String stringCheck = Comando.substring(0, fimDados);

        if (CheckSum == CheckSum(stringCheck)) {

            Log.d(TAG, "---Igual OK--");

            return true;

        }

        return false;

    }

    /**
     * Adds the string's byte values, keeps the low 16 bits and XORs them with 0xC3A5; for "AB" the
     * sum is 65+66=131, and 131 ^ 0xC3A5 = 49958, sent as the text "49958".
     */
    private int CheckSum(String Comando) {

        int soma = 0;
        byte buff[] = Comando.getBytes();

        for (int x = 0; x < Comando.length(); x++) {

            soma = soma + buff[x];

        }

        soma = soma & 0x0fFFF;

        return soma ^ 0xC3A5;
    }

    public void Start() {

        startServerSocket();
    }

    private void startServerSocket() {

        Thread finServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // start a listening server at port 8421

                DatagramSocket ss = null;
                DatagramPacket packet;

                String cmdRetorno = "x";

                // Only the first 1000 bytes of a datagram are read; the rest is dropped before the
                // checksum is checked.
                byte[] receiveData = new byte[1000];
                int cmd;

                packet = new DatagramPacket(receiveData, receiveData.length);

                try {

                    // The port is bound anew for each request, and receive blocks this background
                    // thread until a datagram arrives.
                    ss = new DatagramSocket(8421);
                    ss.receive(packet);
                    String Comando = new String(receiveData, 0, packet.getLength());

                    cmd = 0;

                    String[] Token = Comando.split(";");

                    if (Token[0].equals(TAGUDPLE)) cmd = 1;
                    if (Token[0].equals(TAGUDPINFO)) cmd = 2;
                    if (Token[0].equals(TAGUDPGRAVA)) cmd = 3;
                    if (Token[0].equals(TAGUDPLELB)) cmd = 4;
                    if (Token[0].equals(TAGUDPGRAVALB)) cmd = 5;
                    if (Token[0].equals(TAGUDPLELOG)) cmd = 6;
                    if (Token[0].equals(TAGUDPRESET)) cmd = 7;

                    // A bad checksum overrides any matched tag, so the reply is "X" and nothing is
                    // read or changed.
                    if (!VerificaCheckSum(Comando)) cmd = 0;

                    switch (cmd) {
                        case 0:
                            cmdRetorno = "X";
                            break;

                        case 1:
                            // Lists each setting as key:value under its configuration key, in the
                            // field order command 3 expects (machine 1, machine 2, offline use,
                            // key), followed by the version.
                            cmdRetorno = TAGUDP + ";" + glMaq1.ConfMaq + ":" + glMaq1.Maquina
                                    + ";" + glMaq2.ConfMaq + ":" + glMaq2.Maquina
                                    + ";" + glGeral.ConfUsoOffLine + ":" + glGeral.UsoOffLine
                                    + ";" + glGeral.ConfChave + ":" + glGeral.Chave
                                    + ";" + glGeral.ConfWKey + ":" + glGeral.WKey
                                    + ";" + glGeral.ConfVersao + ":" + glGeral.Versao;

                            cmdRetorno = cmdRetorno + ";" + CheckSum(cmdRetorno);

                            break;

                        case 2:
                            cmdRetorno = TAGUDP + ";" + glMaq1.Maquina + "-" + glMaq2.Maquina;

                            cmdRetorno = cmdRetorno + ";" + CheckSum(cmdRetorno);

                            break;

                        case 7:
                            // Plain acknowledgement, checksummed over the tag alone; commands 3
                            // and 5 send the same reply.
                            cmdRetorno = TAGUDP + ";" + CheckSum(TAGUDP);
                            // Only raises the shared Boot flag, the same flag WLDUpdateMaq sets
                            // after an update; the reply below is still sent.
                            glGeral.Boot = true;
                            break;

                        case 3:

                            Log.d(TAG, Comando);

                            String[] Token_Server = Comando.split(";");
                            // A missing field, or USOOFFLINE or WKEY without a value, would stop
                            // the write halfway: nothing is written.
                            if (Token_Server.length < 5 || Token_Server[3].matches(glGeral.ConfUsoOffLine + ":*")
                                    || Token_Server[4].matches(glGeral.ConfWKey + ":*")) {
                                cmdRetorno = "X";
                                break;
                            }

                            // Fields 1 to 4 are key:value pairs in fixed order; a field whose key
                            // differs from the expected configuration key is skipped without
                            // error.
                            String[] Token_Maq1 = Token_Server[1].split(":");
                            if (Token_Maq1[0].equals(glMaq1.ConfMaq)) {
                                // A field that ends right after the colon splits to one token, so
                                // the machine is disabled and an empty name is stored.
                                if (Token_Maq1.length == 1) {
                                    glMaq1.Ativa = false;
                                    glMaq1.Maquina = "";
                                    glConfig.Grava(glMaq1.ConfMaq, glMaq1.Maquina);
                                } else {
                                    glMaq1.Maquina = Token_Maq1[1];
                                    glMaq1.Ativa = true;
                                    glConfig.Grava(glMaq1.ConfMaq, glMaq1.Maquina);
                                }
                            }

                            String[] Token_Maq2 = Token_Server[2].split(":");
                            if (Token_Maq2[0].equals(glMaq2.ConfMaq)) {
                                Log.d(TAG, "Antes vazio1(" + Token_Maq2.length + ")");
                                if (Token_Maq2.length == 1) {
                                    glMaq2.Ativa = false;
                                    glMaq2.Maquina = "";
                                    glConfig.Grava(glMaq2.ConfMaq, glMaq2.Maquina);
                                } else {
                                    glMaq2.Maquina = Token_Maq2[1];
                                    glMaq2.Ativa = true;
                                    glConfig.Grava(glMaq2.ConfMaq, glMaq2.Maquina);
                                }
                            }

                            String[] Token_Offline = Token_Server[3].split(":");
                            if (Token_Offline[0].equals(glGeral.ConfUsoOffLine)) {
                                // Preset so that a non-numeric value leaves 20 both in memory and
                                // in the stored configuration.
                                glGeral.UsoOffLine = 20;
                                try {
                                    glGeral.UsoOffLine = Integer.parseInt(Token_Offline[1]);
                                    glConfig.Grava(glGeral.ConfUsoOffLine, Token_Offline[1]);
                                } catch (NumberFormatException e) {
                                    glConfig.Grava(glGeral.ConfUsoOffLine, "20");
                                }
                            }

                            String[] Token_Key = Token_Server[4].split(":");
                            if (Token_Key[0].equals(glGeral.ConfWKey)) {
                                glGeral.WKey = Token_Key[1];
                                glConfig.Grava(glGeral.ConfWKey, glGeral.WKey);
                            }

                            cmdRetorno = TAGUDP + ";" + CheckSum(TAGUDP);
                            break;

                        case 4:
                            cmdRetorno = TAGUDP + ";" + glBD.LeLB();
                            cmdRetorno = cmdRetorno + ";" + CheckSum(cmdRetorno);
                            break;

                        case 5:

                            // Replaces the whole list: existing codes are deleted before the new
                            // ones are inserted.
                            glBD.ApagaLB();

                            String[] Token_Ean = Comando.split(";");
                            // Skips the tag at index 0 and the checksum at the end;
                            // "WLD-Autax-LB-Grava;111;222;cs" inserts 111 and 222.
                            for (int f = 1; f < Token_Ean.length - 1; f++) {
                                glBD.InsereCodigo(Token_Ean[f]);
                            }

                            cmdRetorno = TAGUDP + ";" + CheckSum(TAGUDP);
                            break;

                        case 6:
                            cmdRetorno = TAGUDP + ";" + glBD.LeLogs();
                            cmdRetorno = cmdRetorno + ";" + CheckSum(cmdRetorno);
                            break;
                    }

                    Log.d(TAG, "Retorno-" + cmdRetorno);
                    byte[] bytesRetorno = cmdRetorno.getBytes();
                    ss.send(new DatagramPacket(bytesRetorno, bytesRetorno.length, packet.getAddress(), packet.getPort()));

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A new listener starts only if the socket was opened; if binding port 8421
                    // fails, no further listener is started.
                    if (ss != null) {
                        ss.close();
                        startServerSocket();
                    }
                }

            }

        });

        finServerThread.start();

    }

}
