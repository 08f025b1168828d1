/*
 * Waits on a background thread until an RC522 reader detects and selects a card. Then, on the UI
 * thread, it authenticates the block at Rc522.getBlockAddress(1, 3) with a key built from the card
 * UID and reads that block. Results go to the public fields: Status stays 0 while running, then
 * becomes 1 on success or failed selection, 255 on failed authentication and 254 on a failed read.
 * Cartao stays "X" unless the read succeeds.
 */
package br.com.qualatia.ctrautax;

import android.os.AsyncTask;
import android.os.Build;

public class WLDTaskRfid extends AsyncTask<Object, Object, Boolean> {
    private static String TAG = "WLD-TaskRfid";
    private Rc522 rc522;
    public String Cartao;
    public int Status;

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes only bytes 10, 11 and 12 of the block, high nibble first, so bytes 0x1A 0x2B 0x3C
     * give "1A2B3C".
     */
    private String dataToHexString(byte[] data) {
        char[] hex = new char[6];
        for (int i = 0; i < 3; ++i) {
            int v = data[10 + i] & 0xFF;
            hex[i * 2] = HEX_CHARS[v >>> 4];
            hex[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hex);
    }

    public WLDTaskRfid(Rc522 gpRc522)
    {
        rc522 = gpRc522;
        Cartao = "X";
        Status = 0;
        rc522.initializeDevice();
    }

    public void StartAsyncTaskInParallel(WLDTaskRfid task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Object... params) {
        rc522.stopCrypto();
        // Polls every 50 ms until a card answers both the request and the anticollision step;
        // interruption ends the task with a null result.
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }

            if (!rc522.request())
                continue;

            if (!rc522.antiCollisionDetect())
                continue;

            break;
        }

        byte[] uid = rc522.getUid();

        return rc522.selectTag(uid);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result) {
            Status = 1;
            return;
        }
        byte blockAddr = Rc522.getBlockAddress(1, 3);
        byte[] keyA = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte[] uid = rc522.getUid();
        // Every key byte is rebuilt from UID bytes 0-3, replacing the 0xFF fill; the & 255 keeps
        // the low byte, so uid[0] = 0x12 gives 0x12 * 7 = 0x7E.
        keyA[0] = (byte) (uid[0] * 7 & 255);
        keyA[1] = uid[0];
        keyA[2] = uid[2];
        keyA[3] = (byte) (uid[1] * 9 & 255);
        keyA[4] = uid[1];
        keyA[5] = uid[3];

        try {
            boolean Autentica = rc522.authenticateCard((byte) 0x60, blockAddr, keyA);
            if (!Autentica) { // Autenticacao do Cartao Falhou
                Status = 255;
                return;
            }

            byte[] buffer = new byte[16];
            if (!rc522.readBlock(blockAddr, buffer)) { // Leitura Falhou
                Status = 254;
                return;
            }

            Cartao = dataToHexString(buffer);
            rc522.stopCrypto();

        } finally {
            if (Status == 0)
                Status = 1;
        }
    }
}
