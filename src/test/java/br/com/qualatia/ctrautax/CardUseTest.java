package br.com.qualatia.ctrautax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static things.AndroidThings.ShadowPeripheralManager.gpio;
import static things.Start.until;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardUseTest {
    /**
     * UID of every placed card; Rig.place derives the sector 1 key from these four bytes.
     */
    private static final int[] UID = {0x12, 0x34, 0x56, 0x78};
    private Rig rig;

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    private WLDTaskRfid read() throws Exception {
        WLDTaskRfid task = new WLDTaskRfid(new Rc522(rig.reader, gpio("BCM6")));
        task.StartAsyncTaskInParallel(task);
        until(() -> task.Status != 0, 3000);
        return task;
    }

    @Test
    public void readerReadsCardNumberOnlyWithItsKey() throws Exception {
        rig = new Rig();
        rig.place(UID, "ABCDEF", true);
        WLDTaskRfid task = read();
        assertEquals(1, task.Status);
        assertEquals("ABCDEF", task.Cartao);
        // Same card with the wrong key: authentication fails and the read ends at 255.
        rig.place(UID, "ABCDEF", false);
        assertEquals(255, read().Status);
    }

    @Test
    public void onlineServerReleasesOrRefusesCard() throws Exception {
        // serve() answers from its registry and records every command, so the sent format can be
        // checked.
        rig = new Rig().serve();
        WLDCTRMaq maq = rig.machine();
        maq.Ativa = true;
        assertTrue(until(() -> rig.line(1).equals("Coloque o Cartao"), 3000));
        rig.place(UID, "ABCDEF", true);
        assertTrue(until(() -> rig.coin.falls == 1, 5000));
        assertEquals("  Liberado uso  ", rig.line(1));
        assertTrue(rig.coin.value);
        assertTrue(rig.bd.ExisteCodigo("ABCDEF"));
        // The command is 01, machine 00069S, card ABCDEF, then 12 digits of time.
        assertTrue(rig.server.received.get(0).matches("0100069SABCDEF\\d{12}"));

        rig.state.value = true; // in use, then free again
        assertTrue(until(() -> rig.line(1).equals("   Maquina em   "), 3000));
        // 654321 goes on the local list first, so its removal shows the server's refusal reaches
        // the list.
        rig.bd.InsereCodigo("654321");
        rig.place(UID, "654321", true);
        rig.state.value = false;
        assertTrue(until(() -> rig.line(1).equals("Cartao nao pode "), 5000));
        // Coin count still 1: the refused card released nothing.
        assertEquals(1, rig.coin.falls);
        assertTrue(until(() -> !rig.bd.ExisteCodigo("654321"), 2000));
    }

    @Test
    public void offlineReleasesListedCardWithinItsUses() throws Exception {
        rig = new Rig();
        rig.offline();
        // With UsoOffLine 0 the first offline use of a listed card is still released and the
        // second is refused as Uso Offline.
        rig.geral.UsoOffLine = 0;
        rig.bd.InsereCodigo("ABCDEF");
        WLDCTRMaq maq = rig.machine();
        assertTrue(until(() -> rig.line(1).equals("   Maquina      "), 3000));
        assertEquals("  Desativada    ", rig.line(2));
        maq.Ativa = true;
        rig.place(UID, "ABCDEF", true);
        assertTrue(until(() -> rig.line(1).equals("  Liberado uso  "), 5000));
        assertEquals(1, rig.coin.falls);
        // The offline use is stored as a log record in the same format the server would have
        // received.
        assertTrue(rig.bd.LeLogs().matches("0100069SABCDEF\\d{12}"));

        rig.state.value = true;
        assertTrue(until(() -> rig.line(1).equals("   Maquina em   "), 3000));
        assertEquals("       uso      ", rig.line(2));
        // take() removes the card so the next placement is a new read.
        rig.reader.take();
        rig.state.value = false;
        assertTrue(until(() -> rig.line(1).equals("Coloque o Cartao"), 3000));

        rig.place(UID, "ABCDEF", true);
        assertTrue(until(() -> rig.line(1).equals("  Uso Offline   "), 5000));
        assertEquals("  Indisponivel  ", rig.line(2));
        assertEquals(1, rig.coin.falls);
        assertFalse(until(() -> !rig.bd.ExisteCodigo("ABCDEF"), 1000)); // not refused: still listed
    }

    @Test
    public void unknownServerCodeShowsServerErrorAndWaitsForNextCard() throws Exception {
        rig = new Rig();
        rig.bd.InsereCodigo("ABCDEF");
        // Stubbed call that reports success with answer 07, a code the machine does not know.
        rig.machine(new WLDHttp(null, Rig.URL) {
            @Override
            public void Chama(String comando) {
                Retorno = "07";
                Status = 1;
            }
        }).Ativa = true;
        rig.place(UID, "ABCDEF", true);
        assertTrue(until(() -> rig.line(1).equals(" Erro resposta  "), 5000));
        rig.reader.take();
        // The error stays until the card is taken; then the controller returns to waiting within 8
        // s.
        assertTrue(until(() -> rig.line(1).equals("Coloque o Cartao"), 8000));
        assertEquals(0, rig.coin.falls);
        // The code stays listed, unlike after a refusal.
        assertTrue(rig.bd.ExisteCodigo("ABCDEF"));
    }

    @Test
    public void offlineRefusesUnlistedCardAndShowsFailedRead() throws Exception {
        rig = new Rig();
        rig.offline();
        rig.machine().Ativa = true;
        rig.place(UID, "123456", true);
        assertTrue(until(() -> rig.line(1).equals("   Cartao nao   "), 5000));
        assertEquals("liberado offline", rig.line(2));
        assertFalse(rig.bd.ExisteCodigo("123456"));
        // Wrong key on the same card gives the failed-read message.
        rig.place(UID, "123456", false);
        assertTrue(until(() -> rig.line(2).equals("leitura invalida"), 8000));
    }

    @Test
    public void failedCallFallsBackToLocalList() throws Exception {
        rig = new Rig(); // online, but no server answers
        rig.bd.InsereCodigo("ABCDEF");
        rig.machine().Ativa = true;
        rig.place(UID, "ABCDEF", true);
        // The wide limit leaves room for the failed call before the local list decides; the use is
        // then logged as an offline record.
        assertTrue(until(() -> rig.coin.falls == 1, 15000));
        assertTrue(rig.bd.LeLogs().matches("0100069SABCDEF\\d{12}"));
    }
}
