/*
 * Drives an MFRC522 over SPI through one card session: initializeDevice first, then request,
 * antiCollisionDetect (which keeps the UID in the uid field), selectTag with that UID,
 * authenticateCard for the block's sector, readBlock, and stopCrypto before the next card. Every
 * card exchange goes through comunica, which loads the chip's FIFO, starts a chip command, polls
 * the interrupt register and returns what the FIFO then holds. crc has the chip compute CRC_A,
 * both to end outgoing frames and to check a block read back. All register access is a two-byte
 * SPI transfer built by write and read.
 */
package br.com.qualatia.ctrautax;

import android.util.Log;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.SpiDevice;

import java.io.IOException;
import java.util.Arrays;

/**
 * MFRC522 reader on SPI, for ISO/IEC 14443 A cards of the MIFARE Classic 1K kind. Every call
 * after the constructor catches its own IOException and answers false, as a card that did not
 * answer.
 */
public class Rc522 {

    private static final String TAG = "WLD-Rc522";

    // Registradores
    private static final int REG_COMMAND = 0x01;
    private static final int REG_COM_IRQ = 0x04;
    private static final int REG_DIV_IRQ = 0x05;
    private static final int REG_ERROR = 0x06;
    private static final int REG_STATUS2 = 0x08;
    private static final int REG_FIFO_DATA = 0x09;
    private static final int REG_FIFO_LEVEL = 0x0A;
    private static final int REG_BIT_FRAMING = 0x0D;
    private static final int REG_MODE = 0x11;
    private static final int REG_TX_CONTROL = 0x14;
    private static final int REG_TX_ASK = 0x15;
    private static final int REG_CRC_RESULT_H = 0x21;
    private static final int REG_CRC_RESULT_L = 0x22;
    private static final int REG_T_MODE = 0x2A;
    private static final int REG_T_PRESCALER = 0x2B;
    private static final int REG_T_RELOAD_H = 0x2C;
    private static final int REG_T_RELOAD_L = 0x2D;

    // Comandos do chip
    private static final int CMD_IDLE = 0x00;
    private static final int CMD_CALC_CRC = 0x03;
    private static final int CMD_TRANSCEIVE = 0x0C;
    private static final int CMD_MF_AUTHENT = 0x0E;
    private static final int CMD_SOFT_RESET = 0x0F;

    // Comandos do cartao
    private static final byte PICC_REQA = 0x26;
    private static final byte PICC_SEL_CL1 = (byte) 0x93;
    private static final byte PICC_READ = 0x30;

    /**
     * Bit of Status2 that authenticateCard reads as success and stopCrypto clears.
     */
    private static final int MF_CRYPTO1_ON = 0x08;
    /**
     * Most polls of an interrupt register before comunica and crc stop waiting; each poll is one
     * SPI transfer, so the wait is bounded by bus time, not by a clock.
     */
    private static final int TENTATIVAS = 200;

    private final SpiDevice device;
    private final Gpio resetPin;
    /**
     * Five zero bytes until a detection succeeds; afterwards the last good anticollision answer,
     * which a failed detection leaves unchanged.
     */
    private byte[] uid = new byte[5];

    /**
     * Sets SPI mode 0, 1 MHz, 8-bit words and MSB first, and drives the reset pin high at once.
     */
    public Rc522(SpiDevice spiDevice, Gpio resetPin) throws IOException {
        device = spiDevice;
        this.resetPin = resetPin;
        device.setMode(SpiDevice.MODE0);
        device.setFrequency(1000000);
        device.setBitsPerWord(8);
        device.setBitJustification(SpiDevice.BIT_JUSTIFICATION_MSB_FIRST);
        resetPin.setDirection(Gpio.DIRECTION_OUT_INITIALLY_HIGH);
    }

    private void write(int reg, int value) throws IOException {
        // The address byte holds the register shifted left one place, masked to bits 1 to 6, with
        // the top bit clear for a write: FIFO data 0x09 becomes 0x12.
        byte[] tx = {(byte) ((reg << 1) & 0x7E), (byte) value};
        device.transfer(tx, new byte[2], 2);
    }

    private int read(int reg) throws IOException {
        // Same address byte with the top bit set for a read, so 0x09 becomes 0x92; the second byte
        // is a dummy and the register value comes back in rx[1].
        byte[] tx = {(byte) (((reg << 1) & 0x7E) | 0x80), 0};
        byte[] rx = new byte[2];
        device.transfer(tx, rx, 2);
        return rx[1] & 0xFF;
    }

    /** Soft reset, timer of about 25 ms, 100% ASK, CRC preset 6363h and antenna on. */
    public void initializeDevice() {
        try {
            resetPin.setValue(true);
            write(REG_COMMAND, CMD_SOFT_RESET);
            write(REG_T_MODE, 0x8D);
            write(REG_T_PRESCALER, 0x3E);
            write(REG_T_RELOAD_L, 30);
            write(REG_T_RELOAD_H, 0);
            write(REG_TX_ASK, 0x40);
            write(REG_MODE, 0x3D);
            // Read-modify-write keeps TxControl's other bits and sets only its two low bits.
            write(REG_TX_CONTROL, read(REG_TX_CONTROL) | 0x03);
        } catch (IOException e) {
            // Failures are only logged, so the caller gets no sign that setup did not finish.
            Log.d(TAG, "Init: " + e);
        }
    }

    /**
     * Runs a chip command with data in the FIFO and returns what the FIFO holds afterwards, or
     * null on a time-out or an error.
     */
    private byte[] comunica(int command, byte[] data, int lastBits) throws IOException {
        // Interrupt bits that end the wait with success: one set for authentication, another for
        // every other command.
        int espera = command == CMD_MF_AUTHENT ? 0x10 : 0x30;
        // Stops any running command and resets the interrupt register before the FIFO is loaded,
        // so an old flag cannot end the wait below early.
        write(REG_COMMAND, CMD_IDLE);
        write(REG_COM_IRQ, 0x7F);
        write(REG_FIFO_LEVEL, 0x80);
        for (byte b : data)
            write(REG_FIFO_DATA, b);
        // lastBits is how many bits of the last byte go out: 7 for the REQA short frame, 0 for
        // whole bytes.
        write(REG_BIT_FRAMING, lastBits);
        write(REG_COMMAND, command);
        // Only Transceive gets this extra write, made after the command starts; the write after
        // polling puts BitFraming back to lastBits.
        if (command == CMD_TRANSCEIVE)
            write(REG_BIT_FRAMING, 0x80 | lastBits);

        int irq = 0;
        // Polls until a success bit or bit 0 is set, or 200 reads pass; irq starting at 0 lets the
        // first read happen.
        for (int i = 0; i < TENTATIVAS && (irq & (espera | 0x01)) == 0; i++)
            irq = read(REG_COM_IRQ);
        write(REG_BIT_FRAMING, lastBits);
        // A wait that ended on bit 0 or ran out has no success bit, and any checked error bit also
        // gives null; callers take null as no answer.
        if ((irq & espera) == 0 || (read(REG_ERROR) & 0x1B) != 0)
            return null;

        // Length is whatever the FIFO level reports; 0 gives an empty array rather than null.
        byte[] resposta = new byte[read(REG_FIFO_LEVEL)];
        for (int i = 0; i < resposta.length; i++)
            resposta[i] = (byte) read(REG_FIFO_DATA);
        return resposta;
    }

    /** CRC_A of data, computed by the chip, low byte first. */
    private byte[] crc(byte[] data) throws IOException {
        write(REG_COMMAND, CMD_IDLE);
        // Resets the CRC-done flag in DivIrq so the poll below waits for this calculation.
        write(REG_DIV_IRQ, 0x04);
        write(REG_FIFO_LEVEL, 0x80);
        for (byte b : data)
            write(REG_FIFO_DATA, b);
        write(REG_COMMAND, CMD_CALC_CRC);
        // Empty-bodied loop waiting for that flag for up to 200 reads; on a time-out the result
        // registers are read anyway.
        for (int i = 0; i < TENTATIVAS && (read(REG_DIV_IRQ) & 0x04) == 0; i++)
            ;
        write(REG_COMMAND, CMD_IDLE);
        // Low byte first, the order CRC_A travels in a frame.
        return new byte[]{(byte) read(REG_CRC_RESULT_L), (byte) read(REG_CRC_RESULT_H)};
    }

    /** data followed by its CRC_A. */
    private byte[] comCrc(byte... data) throws IOException {
        // Copies data with two spare bytes and puts the CRC there: the two-byte READ command for
        // block 7 becomes four bytes.
        byte[] quadro = Arrays.copyOf(data, data.length + 2);
        System.arraycopy(crc(data), 0, quadro, data.length, 2);
        return quadro;
    }

    public boolean request() {
        try {
            byte[] atqa = comunica(CMD_TRANSCEIVE, new byte[]{PICC_REQA}, 7);
            // REQA goes out as 7 bits; a card answers with its two-byte ATQA, and any other length
            // counts as no card.
            return atqa != null && atqa.length == 2;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean antiCollisionDetect() {
        try {
            // Anticollision at cascade level 1: NVB 0x20 sends only these two bytes, so the card
            // answers with its whole UID and BCC.
            byte[] resposta = comunica(CMD_TRANSCEIVE, new byte[]{PICC_SEL_CL1, 0x20}, 0);
            // Five bytes, the last equal to the XOR of the first four: UID 12 34 56 78 needs BCC
            // 08.
            if (resposta == null || resposta.length != 5
                    || (resposta[0] ^ resposta[1] ^ resposta[2] ^ resposta[3]) != resposta[4])
                return false;
            uid = resposta;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The four UID bytes, then their BCC. */
    public byte[] getUid() {
        // Returns the field itself, so a caller that changes the array changes the UID
        // authenticateCard sends.
        return uid;
    }

    /**
     * uid must hold at least five bytes, as getUid gives; NVB 0x70 marks a full SELECT carrying
     * all of them, and the frame ends with CRC_A.
     */
    public boolean selectTag(byte[] uid) {
        try {
            byte[] sak = comunica(CMD_TRANSCEIVE,
                    comCrc(PICC_SEL_CL1, (byte) 0x70, uid[0], uid[1], uid[2], uid[3], uid[4]), 0);
            // SAK is one byte followed by its CRC, so a good answer is three bytes.
            return sak != null && sak.length == 3;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Four blocks per sector, as in MIFARE Classic 1K: sector 1, block 3 gives 7, that sector's
     * trailer.
     */
    public static byte getBlockAddress(int sector, int block) {
        return (byte) (sector * 4 + block);
    }

    public boolean authenticateCard(byte command, byte blockAddress, byte[] key) {
        // MFAuthent frame: command, block, six key bytes, then the first four UID bytes; the BCC
        // at uid[4] is left out.
        byte[] dados = new byte[12];
        dados[0] = command;
        dados[1] = blockAddress;
        // key needs at least six bytes; a shorter array throws from arraycopy, which is not an
        // IOException and is not caught here.
        System.arraycopy(key, 0, dados, 2, 6);
        System.arraycopy(uid, 0, dados, 8, 4);
        try {
            // The FIFO answer is not used: success is read from the Crypto1 flag, which stays set
            // after a good authentication until stopCrypto.
            comunica(CMD_MF_AUTHENT, dados, 0);
            return (read(REG_STATUS2) & MF_CRYPTO1_ON) != 0;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean readBlock(byte blockAddress, byte[] buffer) {
        try {
            // READ answers 16 data bytes plus CRC_A; the CRC is checked by having the chip compute
            // it over the first 16 and comparing all 18 bytes.
            byte[] resposta = comunica(CMD_TRANSCEIVE, comCrc(PICC_READ, blockAddress), 0);
            if (resposta == null || resposta.length != 18
                    || !Arrays.equals(resposta, comCrc(Arrays.copyOf(resposta, 16))))
                return false;
            // buffer must hold at least 16 bytes; it is left untouched on every failure.
            System.arraycopy(resposta, 0, buffer, 0, 16);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stopCrypto() {
        try {
            // Clears only the Crypto1 flag, ending the session authenticateCard opened.
            write(REG_STATUS2, read(REG_STATUS2) & ~MF_CRYPTO1_ON);
        } catch (IOException e) {
            Log.d(TAG, "StopCrypto: " + e);
        }
    }
}
