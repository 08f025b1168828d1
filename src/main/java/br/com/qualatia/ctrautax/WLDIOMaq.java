/*
 * Wraps two Android Things GPIO pins: Coin drives the first as an output, and EstadoMaq reads the
 * second inverted, returning true when it is low and false on an I/O error.
 */
package br.com.qualatia.ctrautax;

import com.google.android.things.pio.Gpio;

import java.io.IOException;

public class WLDIOMaq {

    private Gpio ioCoin;
    private Gpio ioSM;

    public WLDIOMaq(Gpio gpCoin, Gpio gpSM) {

        ioCoin = gpCoin;
        ioSM = gpSM;

    }

    public void Coin(boolean gbLigado) {
        try {
            ioCoin.setValue(gbLigado);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean EstadoMaq() {
        boolean lbRetorno = false;
        try {
            lbRetorno = !ioSM.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lbRetorno;
    }
}
