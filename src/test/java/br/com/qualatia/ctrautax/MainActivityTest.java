package br.com.qualatia.ctrautax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static things.AndroidThings.ShadowPeripheralManager.gpio;
import static things.AndroidThings.ShadowPeripheralManager.lcd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsVersionThenKeyError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("br.com.qualatia.ctrautax", activity.getPackageName());
        assertTrue(Runs.until(() -> lcd(1).line(1).equals("     VERSAO     "), 2000));
        for (int n = 1; n <= 2; n++)
            assertEquals("     1.07ID03   ", lcd(n).line(2));
        assertTrue(gpio("BCM3").value && gpio("BCM2").value);
        assertTrue(Runs.until(() -> lcd(2).line(1).equals("   Key Erro     "), 6000));
        assertEquals(" Contate admin  ", lcd(1).line(2));
        assertEquals(" Contate admin  ", lcd(2).line(2));
    }
}
