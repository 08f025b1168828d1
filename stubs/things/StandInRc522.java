/*
 * Stand-in for an MFRC522 RFID reader (a device) behind its SPI device, with at most one MIFARE
 * Classic 1K card in its field. It answers the register reads and writes the driver makes: the
 * FIFO, the SoftReset, CalcCRC (CRC_A computed for real), Transceive and MFAuthent commands, the
 * interrupt bits and MFCrypto1On. A run places a card (its UID and 64 blocks; each sector
 * trailer holds key A in bytes 0-5) or takes it away.
 */
package things;

import com.google.android.things.pio.SpiDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class StandInRc522 implements SpiDevice {
    private static final int COMMAND = 0x01, COM_IRQ = 0x04, DIV_IRQ = 0x05, STATUS2 = 0x08,
            FIFO_DATA = 0x09, FIFO_LEVEL = 0x0A, BIT_FRAMING = 0x0D, CRC_H = 0x21, CRC_L = 0x22;
    private static final int CALC_CRC = 0x03, TRANSCEIVE = 0x0C, MF_AUTHENT = 0x0E, SOFT_RESET = 0x0F;

    private final int[] reg = new int[64];
    private ByteArrayOutputStream fifo = new ByteArrayOutputStream();
    private int fifoRead;
    private byte[] uid;
    private byte[][] blocks;
    private int authSector = -1;
    public volatile boolean closed;

    public synchronized void place(byte[] uid, byte[][] blocks) {
        this.uid = uid;
        this.blocks = blocks;
    }

    public synchronized void take() {
        uid = null;
    }

    @Override
    public synchronized void transfer(byte[] tx, byte[] rx, int length) {
        // Each transfer handles one register from its first two bytes only, while the chip takes
        // several data bytes after one address byte in a single burst.
        int addr = (tx[0] >> 1) & 0x3F;
        if ((tx[0] & 0x80) != 0)
            rx[1] = (byte) read(addr);
        else
            write(addr, tx[1] & 0xFF);
    }

    private byte[] drain() {
        byte[] all = fifo.toByteArray();
        byte[] data = Arrays.copyOfRange(all, fifoRead, all.length);
        fifo = new ByteArrayOutputStream();
        fifoRead = 0;
        return data;
    }

    private int read(int addr) {
        if (addr == FIFO_DATA)
            return fifoRead < fifo.size() ? fifo.toByteArray()[fifoRead++] & 0xFF : 0;
        if (addr == FIFO_LEVEL)
            return fifo.size() - fifoRead;
        return reg[addr];
    }

    private void write(int addr, int value) {
        switch (addr) {
            case FIFO_DATA:
                fifo.write(value);
                break;
            case FIFO_LEVEL:
                if ((value & 0x80) != 0)
                    drain();
                break;
            case COM_IRQ:
            case DIV_IRQ:
                reg[addr] = (value & 0x80) != 0 ? reg[addr] | (value & 0x7F) : reg[addr] & ~value;
                break;
            case COMMAND:
                reg[addr] = value;
                command(value & 0x0F);
                break;
            case BIT_FRAMING:
                reg[addr] = value;
                if ((value & 0x80) != 0 && (reg[COMMAND] & 0x0F) == TRANSCEIVE) {
                    byte[] answer = answer(drain(), value & 0x07);
                    if (answer == null) {
                        reg[COM_IRQ] |= 0x01;
                    } else {
                        fifo.write(answer, 0, answer.length);
                        reg[COM_IRQ] |= 0x30;
                    }
                }
                break;
            default:
                reg[addr] = value;
        }
    }

    private void command(int cmd) {
        if (cmd == SOFT_RESET) {
            // SoftReset zeroes every register here, while the chip restores its reset values,
            // several of which are nonzero.
            Arrays.fill(reg, 0);
            drain();
        } else if (cmd == CALC_CRC) {
            int crc = crc(drain());
            reg[CRC_L] = crc & 0xFF;
            reg[CRC_H] = crc >> 8;
            reg[DIV_IRQ] |= 0x04;
        } else if (cmd == MF_AUTHENT) {
            byte[] d = drain();
            reg[STATUS2] &= ~0x08;
            int sector = (d[1] & 0xFF) / 4;
            // Both authentication commands are checked against key A only, with no prior select
            // needed, while the chip and card check key B for the key B command.
            if (uid != null && d.length == 12 && sector < 16
                    && Arrays.equals(Arrays.copyOfRange(d, 2, 8), Arrays.copyOf(blocks[sector * 4 + 3], 6))
                    && Arrays.equals(Arrays.copyOfRange(d, 8, 12), uid)) {
                reg[STATUS2] |= 0x08;
                authSector = sector;
                reg[COM_IRQ] |= 0x10;
            } else {
                reg[COM_IRQ] |= 0x01;
            }
        }
    }

    /** The card's answer to a frame, or null where it stays silent. */
    private byte[] answer(byte[] f, int lastBits) {
        if (uid == null)
            return null;
        byte bcc = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        if (lastBits == 7 && f.length == 1 && (f[0] == 0x26 || f[0] == 0x52))
            return new byte[]{0x04, 0x00};
        if (f.length == 2 && f[0] == (byte) 0x93 && f[1] == 0x20)
            return new byte[]{uid[0], uid[1], uid[2], uid[3], bcc};
        if (f.length < 4 || crc(Arrays.copyOf(f, f.length - 2)) != ((f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8))
            return null;
        if (f.length == 9 && f[0] == (byte) 0x93 && f[1] == 0x70
                && Arrays.equals(Arrays.copyOfRange(f, 2, 6), uid) && f[6] == bcc)
            return withCrc(new byte[]{0x08});
        int block = f[1] & 0xFF;
        if (f.length == 4 && f[0] == 0x30 && block < 64 && (reg[STATUS2] & 0x08) != 0 && block / 4 == authSector) {
            byte[] data = blocks[block].clone();
            if (block % 4 == 3)
                Arrays.fill(data, 0, 6, (byte) 0); // key A never reads back
            return withCrc(data);
        }
        // Writes and any other commands go unanswered here, while a card acknowledges a write.
        return null;
    }

    private static byte[] withCrc(byte[] data) {
        int crc = crc(data);
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) crc;
        out[data.length + 1] = (byte) (crc >> 8);
        return out;
    }

    /** CRC_A of ISO/IEC 14443-3: preset 6363h, reflected polynomial 8408h. */
    static int crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            int ch = (b ^ crc) & 0xFF;
            ch = (ch ^ (ch << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xFFFF;
        }
        return crc;
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * Bus settings are ignored, so any frequency, mode or word size works here.
     */
    @Override
    public void setFrequency(int frequency) {
    }

    @Override
    public void setBitJustification(int justification) {
    }

    @Override
    public void setDelay(int delay) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setBitsPerWord(int bits) {
    }

    @Override
    public void setCsChange(boolean change) {
    }
}
