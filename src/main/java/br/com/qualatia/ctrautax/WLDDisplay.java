package br.com.qualatia.ctrautax;

import com.google.android.things.pio.Gpio;

import java.io.IOException;

public class WLDDisplay {

    private static final String STRE1="BCM18";
    private static final String STRE2="BCM27";
    private static final String STRRS="BCM19";
    private static final String STRRW="BCM26";
    private static final String STRD7="BCM21";
    private static final String STRD6="BCM20";
    private static final String STRD5="BCM16";
    private static final String STRD4="BCM12";

    private static final String TAG = "WLD-Display";

    private Gpio ioEN;
    private Gpio ioRS;
    private Gpio ioRW;
    private Gpio ioD7;
    private Gpio ioD6;
    private Gpio ioD5;
    private Gpio ioD4;

    public WLDDisplay(Gpio fEN, Gpio fRS, Gpio fRW, Gpio fD7, Gpio fD6, Gpio fD5, Gpio fD4) throws IOException, InterruptedException {
        ioEN = fEN;
        ioRS = fRS;
        ioRW = fRW;
        ioD7 = fD7;
        ioD6 = fD6;
        ioD5 = fD5;
        ioD4 = fD4;

        Inicializa();
    }
    private void Pos(int Linha) {

        int Comando;
        if (Linha == 1)
            Comando = 128;
        else
            Comando = 192;

        try {
            envia_byte_lcd(false,Comando);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void Imprime(int Linha, String Mensagem){
        Pos(Linha);
        // Uses the platform default charset, so a non-ASCII character can become several bytes,
        // each shown as a separate glyph.
        byte[] mensagem = Mensagem.getBytes();
        for(int Z=0;Z<mensagem.length;Z++){
            try {
                envia_byte_lcd(true, mensagem[Z]);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public void limpa_lcd() {
        try {
            envia_byte_lcd(false,0x01);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private void envia_nibble_lcd(int nibble) throws IOException, InterruptedException {
        // Bits 3..0 of the nibble go to D7..D4. Higher bits are ignored.
        if ((nibble & 0x8)!=0)
            ioD7.setValue(true);
        else
            ioD7.setValue(false);
        if ((nibble & 0x4)!=0)
            ioD6.setValue(true);
        else
            ioD6.setValue(false);
        if ((nibble & 0x2)!=0)
            ioD5.setValue(true);
        else
            ioD5.setValue(false);
        if ((nibble & 0x1)==1)
            ioD4.setValue(true);
        else
            ioD4.setValue(false);
        // A 1 ms high pulse on EN makes the display latch the four data lines.
        ioEN.setValue(true);
        Thread.sleep(1);
        ioEN.setValue(false);
    }
    private void envia_byte_lcd(boolean tipo_dado,   int valor) throws IOException, InterruptedException {
        // RS true sends a character and false a command. The high nibble goes first, so 40 (0x28)
        // goes out as 2 then 8.
        ioRS.setValue(tipo_dado);
        ioEN.setValue(false);
        envia_nibble_lcd(valor >> 4);
        envia_nibble_lcd(valor    & 0x0F);
    }
    public void Inicializa() throws IOException, InterruptedException {
        ioRW.setValue(false);
        ioEN.setValue(false);
        ioRS.setValue(false);
        // The three 3-nibbles with waits reset the controller into 8-bit mode from any state, and
        // the following 2 switches it to 4-bit mode.
        envia_nibble_lcd(0);
        Thread.sleep(15);
        envia_nibble_lcd(3);
        Thread.sleep(5);
        envia_nibble_lcd(3);
        Thread.sleep(5);
        envia_nibble_lcd(3);
        Thread.sleep(5);
        envia_nibble_lcd(2);
        Thread.sleep(1);
        // 40 sets 4-bit, two-line mode, 12 turns the display on with the cursor hidden, and 6
        // moves the cursor right after each character.
        envia_byte_lcd(false,40);
        envia_byte_lcd(false,12);
        envia_byte_lcd(false,6);
        limpa_lcd();
    }
}
