/*
 * Checks the periodic reports machine 1 sends: status, version and upload of stored offline
 * records. Each controller goes through rig.started so stop cancels its timer.
 */
package br.com.qualatia.ctrautax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static things.Start.until;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private Rig rig;

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    // "(x.glTimer = 0) == 0 &&" in a condition shortens that controller's countdown on every check;
    // "!= 0" does the same and lets the ticks run for the whole time given.
    private boolean received(String pattern) {
        return rig.server.received.stream().anyMatch(c -> c.matches(pattern));
    }

    @Test
    public void statusReportsFreeAndInUseAndStoresUnsentOncePerChange() throws Exception {
        rig = new Rig().serve();
        WLDCTRMaq maq = rig.machine();
        maq.Ativa = true;
        WLDStatusMaq status = rig.started(new WLDStatusMaq(rig.http(), rig.geral, rig.bd, rig.io, maq));
        // A free machine reports 02, then 01 once the state input goes high.
        assertTrue(until(() -> (status.glTimer = 0) == 0 && received("0300069S02\\d{12}"), 5000));
        rig.state.value = true;
        assertTrue(until(() -> (status.glTimer = 0) == 0 && received("0300069S01\\d{12}"), 5000));

        rig.offline();
        // Offline, the status report is stored instead: one 01 record over 2.5 s of ticks, then
        // one 02 after the change, joined with ';'.
        until(() -> (status.glTimer = 0) != 0, 2500);
        assertTrue(rig.bd.LeLogs().matches("0300069S01\\d{12}"));
        rig.state.value = false;
        until(() -> (status.glTimer = 0) != 0, 2500);
        assertTrue(rig.bd.LeLogs().matches("0300069S01\\d{12};0300069S02\\d{12}"));
    }

    @Test
    public void versionReportsMachineAndVersion() throws Exception {
        rig = new Rig().serve();
        WLDCTRMaq maq = rig.machine();
        maq.Ativa = true;
        WLDVersaoMaq versao = rig.started(new WLDVersaoMaq(rig.http(), rig.geral, maq));
        assertTrue(until(() -> (versao.glTimer = 0) == 0 && received("0400069S1\\.07ID03"), 5000));
    }

    @Test
    public void offlineRecordIsUploadedAndDeletedOnlyWhenAccepted() throws Exception {
        rig = new Rig().serve();
        rig.bd.InsereLog("0100069SABCDEF261217120000");
        WLDLogMaq log = rig.started(new WLDLogMaq(rig.http(), rig.geral, rig.bd));
        // The record is sent with 9 in place of its leading 0; once accepted it is deleted and
        // LeLog answers X for an empty table.
        assertTrue(until(() -> rig.bd.LeLog().equals("X"), 5000));
        assertTrue(received("9100069SABCDEF261217120000"));

        // 0100069S fits no known command, so the server answers 00 and the record must stay.
        rig.bd.InsereLog("0100069S");
        assertTrue(until(() -> (log.glTimer = 0) == 0 && received("9100069S"), 5000));
        // A condition that is never true makes this a plain 500 ms wait with ticks running.
        until(() -> false, 500);
        assertEquals("0100069S", rig.bd.LeLog());
    }
}
