/*
 * Derives a numeric device key from the eth0 MAC address when constructed, plus a validation value
 * computed from that key. Chave reads the MAC through getMacAddress and combines its six bytes, in
 * a fixed order, with six prime multipliers. It then reverses the low decimal digits and masks the
 * result to 20 bits, and WKey scrambles that value. LeChave exposes the key, and Check compares a
 * received string with the validation value.
 */
package br.com.qualatia.ctrautax;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class WLDHL {

    private static final String TAG = "WLD-HL";

    private int[] glPrimos = {157, 263, 439, 577, 797, 983};

    /**
     * For step I, glOrdem[I] picks which MAC octet is multiplied by glPrimos[I]; each index 0-5
     * appears once, so every octet is used exactly once.
     */
    private int[] glOrdem = {3, 2, 5, 0, 1, 4};

    private int glChave;

    private int glWKey;

    public WLDHL() {
        Chave();
    }

    public String LeChave() {
        return String.valueOf(glChave);
    }

    /**
     * Unparseable input leaves lnRecebido at 0, so it only matches when glWKey is 0.
     */
    public boolean Check(String gsRecebido) {

        boolean lflRetorno;

        int lnRecebido = 0;
        try {
            lnRecebido = Integer.parseInt(gsRecebido);
        } catch (NumberFormatException el) {
            System.out.println("Could not parse " + el);
        }
        lflRetorno = (lnRecebido == glWKey);

        return lflRetorno;
    }

    private static String loadFileAsString(String filePath) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    public void Chave() {

        int I, lnResto;
        //INICIA OBTENDO DO ARQUIVO O SERIAL
        // eth0 ->/sys/class/net/eth0/address
        String gsSerial = "";

        String[] glValores;

        gsSerial = getMacAddress();

        glValores = gsSerial.split(":");

        glChave = 373;

        for ( I = 0 ; I < 6 ; I++) {
            lnResto = Integer.parseInt(glValores[glOrdem[I]],16);

            glChave += lnResto*glPrimos[I];
        }

        // CALCULA SERIAL FINAL DE 20 BITS
        lnResto = 0;

        // The multiply by 10 after each add reverses the six lowest decimal digits and appends a
        // zero: 123456 becomes 6543210, and the 0xFFFFF mask then keeps 251754.
        for ( I = 0 ; I < 6 ; I++) {
            lnResto += glChave % 10;
            lnResto*=10;
            glChave = glChave / 10;
        }
        glChave =  0xFFFFF & lnResto;

        // Calcula Chave de Validação

        glWKey = WKey(glChave);
    }

    private String getMacAddress() {
        String fromFile = "X";

        try {
            // Upper-casing does not change hex parsing; substring keeps the 17-character
            // colon-separated form and drops anything after it, such as a line ending.
            fromFile = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return fromFile;
    }

    /**
     * Each step multiplies and keeps the low 16 bits, so the result is always 0-65535 and no
     * intermediate product overflows an int.
     */
    private int WKey(int gnWord) {
        gnWord *= 467;
        gnWord &= 65535;
        gnWord *= 661;
        gnWord &= 65535;
        gnWord *= 773;
        gnWord &= 65535;
        gnWord *= 877;
        gnWord &= 65535;
        return gnWord;
    }
}
