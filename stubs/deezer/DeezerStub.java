/*
 * Stand-in for the Deezer API (https://api.deezer.com), which can't be reached here. It knows the
 * tracks of its own small table:
 *   GET /track/{id}          the track's JSON; "preview" is a clip on this server, or "" for a
 *                            track without one; an unknown id gets Deezer's error object (HTTP 200)
 *   GET /preview/{id}.wav    a 30 s PCM WAV tone whose pitch depends on the id
 * Usage: java DeezerStub.java ADDRESS PORT, with -Djavax.net.ssl.keyStore and keyStorePassword (started by ../with-stubs.sh)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.net.ssl.SSLContext;

public class DeezerStub {
    /** id -> {title, artist, has a preview} */
    static final Map<String, Object[]> TRACKS = Map.of(
            "3135556", new Object[] {"Harder, Better, Faster, Stronger", "Daft Punk", true},
            "1109731", new Object[] {"Lose Yourself", "Eminem", true},
            "916424", new Object[] {"Without Me", "Eminem", true},
            "13791930", new Object[] {"Seven Nation Army", "The White Stripes", true},
            "65724647", new Object[] {"Get Lucky", "Daft Punk", true},
            "2157170", new Object[] {"Bohemian Rhapsody", "Queen", false});

    static final int RATE = 8000;
    static final int SECONDS = 30;

    public static void main(String[] args) throws Exception {
        SSLContext tls = SSLContext.getDefault();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/track/", DeezerStub::track);
        server.createContext("/preview/", DeezerStub::preview);
        server.start();
        System.out.println("deezer stand-in listening on " + server.getAddress());
    }

    static void track(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/track/".length());
        Object[] track = TRACKS.get(id);
        String body;
        if (track == null) {
            body = "{\"error\":{\"type\":\"DataException\",\"message\":\"no data\",\"code\":800}}";
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String preview = (Boolean) track[2] ? "https://" + host + "/preview/" + id + ".wav" : "";
            // The real Deezer track object carries many more fields, such as duration and album;
            // this one gives only id, title, preview and the artist's name.
            body = String.format("{\"id\":%s,\"title\":\"%s\",\"preview\":\"%s\",\"artist\":{\"name\":\"%s\"}}",
                    id, track[0], preview, track[1]);
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void preview(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("^/preview/|\\.wav$", "");
        Object[] track = TRACKS.get(id);
        if (track == null || !(Boolean) track[2]) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double hz = 220 + Math.abs(id.hashCode() % 440);
        int samples = RATE * SECONDS;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Deezer's real previews are MP3 clips; this serves uncompressed mono 16-bit WAV instead.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 8000));
        }
        send(exchange, 200, "audio/wav", wav.array());
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
