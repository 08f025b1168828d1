/*
 * Talks to the configuration listener on UDP port 8421 of a started MainActivity. Each datagram is
 * text with fields split by ';' and a checksum appended; answers are checked against stored
 * settings, the local list and log, and a reset. X is the listener's refusal of a bad checksum or
 * incomplete fields.
 */
package br.com.qualatia.ctrautax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static things.AndroidThings.ShadowPeripheralManager.lcd;
import static things.Start.until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import things.AndroidThings.ShadowDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class UdpTest {

    /**
     * Sums the UTF-8 bytes, keeps the low 16 bits and XORs with 0xC3A5: "A" sums to 0x41 and gives
     * 0xC3E4, written in decimal as 50148.
     */
    private static int checksum(String data) {
        int sum = 0;
        for (byte b : data.getBytes(StandardCharsets.UTF_8))
            sum += b;
        return (sum & 0xFFFF) ^ 0xC3A5;
    }

    private static String signed(String data) {
        return data + ";" + checksum(data);
    }

    /** Sends until answered: WLDUDP rebinds its socket after each answer. */
    private static String send(String datagram) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(300);
            byte[] out = datagram.getBytes(StandardCharsets.UTF_8);
            // Up to 20 sends with 300 ms waits, about 6 s, before the test fails.
            for (int attempt = 0; attempt < 20; attempt++) {
                socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), 8421));
                DatagramPacket in = new DatagramPacket(new byte[1000], 1000);
                try {
                    socket.receive(in);
                    return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    // not bound yet: again
                }
            }
        }
        throw new AssertionError("no answer to " + datagram);
    }

    @Test
    public void configurationCommandsOnPort8421() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WLDConfig config = new WLDConfig(activity);
        String ok = signed("WLD-Autax");

        // Checksum 1 does not match, so the write is refused and machine 1 keeps its id.
        String wrong = "WLD-Autax-Grava;IDMAQ1:AAAAAA;IDMAQ2:BBBBBB;USOOFFLINE:5;WKEY:1234;1";
        assertEquals("X", send(wrong));
        assertEquals("00069S", config.Ler(MainActivity.MAQ1, "00069S"));

        assertEquals(ok, send(signed("WLD-Autax-Grava;IDMAQ1:AAAAAA;IDMAQ2:BBBBBB;USOOFFLINE:5;WKEY:1234")));
        assertEquals("AAAAAA", config.Ler(MainActivity.MAQ1, ""));
        assertEquals("BBBBBB", config.Ler(MainActivity.MAQ2, ""));
        assertEquals("5", config.Ler(MainActivity.USOOFFLINE, ""));
        assertEquals("1234", config.Ler(MainActivity.WKEY, ""));
        // Missing fields, or an empty USOOFFLINE, are refused and leave the stored values.
        assertEquals("X", send(signed("WLD-Autax-Grava;IDMAQ1:CCCCCC;IDMAQ2:DDDDDD")));
        assertEquals("X", send(signed("WLD-Autax-Grava;IDMAQ1:CCCCCC;IDMAQ2:DDDDDD;USOOFFLINE:;WKEY:1234")));
        String le = send(signed("WLD-Autax-Le"));
        // The read-back lists every stored setting plus the key and version, and is signed like a
        // request.
        assertTrue(le, le.matches("WLD-Autax;IDMAQ1:AAAAAA;IDMAQ2:BBBBBB;USOOFFLINE:5;CHAVE:\\d+;WKEY:1234;VERSAO:1.07ID03;\\d+"));
        assertEquals(signed(le.substring(0, le.lastIndexOf(';'))), le);
        // Info joins the two machine ids with '-'.
        assertEquals(signed("WLD-Autax;AAAAAA-BBBBBB"), send(signed("WLD-Autax-Info")));

        // Clears recorded close-guard errors so the check below covers only these list and log
        // reads.
        ShadowCloseGuard.reset();
        assertEquals(ok, send(signed("WLD-Autax-LB-Grava;111111;222222")));
        assertEquals(signed("WLD-Autax;111111;222222"), send(signed("WLD-Autax-LB-LE")));
        WLDBD bd = new WLDBD(activity);
        bd.InsereLog("0100069S111111261217120000");
        bd.InsereLog("0300069S02261217120000");
        // Log-Le returns every stored record in the order inserted here, joined with ';'.
        assertEquals(signed("WLD-Autax;0100069S111111261217120000;0300069S02261217120000"),
                send(signed("WLD-Autax-Log-Le")));
        assertEquals(List.of(), ShadowCloseGuard.getErrors()); // every cursor closed

        // Reset answers first, then shows the update message on both displays and reboots.
        assertEquals(ok, send(signed("WLD-Autax-Reset")));
        assertTrue(until(() -> lcd(1).line(1).equals("   ATUALIZANDO  "), 3000));
        for (int n = 1; n <= 2; n++) {
            assertEquals("   ATUALIZANDO  ", lcd(n).line(1));
            assertEquals("     MAQUINA    ", lcd(n).line(2));
        }
        assertTrue(ShadowDeviceManager.reboots > 0);
    }
}
