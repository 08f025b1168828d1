/*
 * Posts a command to one fixed URL through a shared OkHttpClient and reports the outcome
 * asynchronously through two volatile fields that callers poll. Chama resets Status to 0 and
 * Retorno to "X". The callback then sets Status to 1, with the body in Retorno, or sets it to 0xFF
 * when the call fails or the response is unsuccessful.
 */
package br.com.qualatia.ctrautax;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WLDHttp {

    private OkHttpClient loCliente;
    private String glURL;

    private static final String TAG = "WLD-Http";

    /**
     * Written on OkHttp's callback thread and polled elsewhere, hence volatile; Retorno only holds
     * a reply once Status is 1.
     */
    public volatile String Retorno;
    public volatile int Status;

    public WLDHttp(OkHttpClient glCliente, String gsURL) {

        Log.d(TAG,"Inicia ");
        glURL = gsURL;
        loCliente = glCliente;

    }

    public void Chama(String gsComando) {

        Status = 0;
        Retorno = "X";
        Log.d(TAG,"Chama");
        // Quoting makes the body a JSON string value, so a command 0312 is sent as "0312".
        gsComando = "\"" + gsComando + "\"";
        Log.d(TAG,"Post--" + gsComando);


        RequestBody loBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gsComando);

        Request loRequest = new Request.Builder()
                .url(glURL)
                .post(loBody)
                .addHeader("cache-control", "no-cache")
                .build();

        loCliente.newCall(loRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Status = 0xFF;
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    // Retorno is assigned before Status becomes 1, so a poller that sees 1 already
                    // has the full body.
                    Retorno = response.body().string();
                    Log.d(TAG,"\n\n" + Retorno + "\n\n");
                    Status = 0x01;
                }
                else {
                    response.close();
                    Status = 0xFF;
                }

            }
        });
    }

}
