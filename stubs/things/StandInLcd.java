/*
 * Stand-in for a 16x2 HD44780 LCD (a device) wired in 4-bit mode: it follows the nibbles latched on
 * the falling edge of its enable pin, with RS for data or command and D7-D4, and keeps its two
 * 40-position rows. line(n) gives the 16 characters the display shows on row n.
 */
package things;

import java.util.Arrays;

public class StandInLcd {
    private final StandInGpio rs, d7, d6, d5, d4;
    private final char[][] rows = {new char[40], new char[40]};
    private boolean fourBit, lowNext;
    private int high, address;

    StandInLcd(StandInGpio rs, StandInGpio d7, StandInGpio d6, StandInGpio d5, StandInGpio d4) {
        this.rs = rs;
        this.d7 = d7;
        this.d6 = d6;
        this.d5 = d5;
        this.d4 = d4;
        clear();
    }

    public String line(int n) {
        return new String(rows[n - 1], 0, 16);
    }

    void latch() {
        int nibble = (d7.value ? 8 : 0) | (d6.value ? 4 : 0) | (d5.value ? 2 : 0) | (d4.value ? 1 : 0);
        if (!fourBit)
            execute(nibble << 4);
        else if (!lowNext) {
            high = nibble;
            lowNext = true;
        } else {
            lowNext = false;
            execute(high << 4 | nibble);
        }
    }

    private void execute(int b) {
        if (rs.value) {
            rows[address >> 6][address & 0x3F] = (char) (b & 0xFF);
            address = (address & 0x3F) == 39 ? (address ^ 0x40) & 0x40 : address + 1;
        } else if (b == 0x01) {
            clear();
        } else if ((b & 0xFE) == 0x02) {
            address = 0;
        } else if ((b & 0x80) != 0) {
            address = b & 0x7F;
        } else if ((b & 0xE0) == 0x20) {
            fourBit = (b & 0x10) == 0;
            lowNext = false;
        }
    }

    private void clear() {
        Arrays.fill(rows[0], ' ');
        Arrays.fill(rows[1], ' ');
        address = 0;
    }
}
