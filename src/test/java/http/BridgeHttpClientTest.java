/*
 * Starts a local JDK HttpServer whose /echo handler sends back the request body and Authorization
 * header as JSON. It then posts through BridgeHttpClient once ServiceLocator is initialised. The
 * test waits by sleeping and idling Robolectric's main looper until the callback sets a result.
 * The assert shows that both body and header reached the server unchanged.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class BridgeHttpClientTest {
    @Test
    public void tunnelsTheCallThroughTheSdkToTheServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built. A
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = ("{\"got\":\"" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + "\",\"auth\":\"" + exchange.getRequestHeaders().getFirst("Authorization") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length. Closing the stream in
            // try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ServiceLocator.getInstance().init4(RuntimeEnvironment.getApplication(), new BinderSdkConfig());
            Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/echo")
                    .header("Authorization", "Bearer t1")
                    .post(RequestBody.create("ping", MediaType.get("text/plain")))
                    .build();
            AtomicReference<String> result = new AtomicReference<>();
            new BridgeHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    result.set(response.code() + " " + response.body().string());
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // A failure is stored as text too, so it shows in the assert message rather
                    // than as a wait that runs out.
                    result.set("failed: " + e.getMessage());
                }
            });
            // Waits at most 500 rounds of 10 ms, about five seconds. Each round also runs whatever
            // has been posted to the main looper.
            for (int i = 0; i < 500 && result.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("200 {\"got\":\"ping\",\"auth\":\"Bearer t1\"}", result.get());
        } finally {
            // A delay of 0 stops the server at once, even when the assert has failed.
            server.stop(0);
        }
    }
}
