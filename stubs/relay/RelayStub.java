/*
 * Stand-in for the game's WebSocket relay server, which is outside this app. It routes frames
 * between one host and the players of each room, as RelayHostConnection and RoomClient expect:
 *   /host-ws?code=CODE  the room's host; /play-ws?code=CODE  a player, given a connId of its own.
 *   player text        -> host  {"type":"player_message","connId":ID,"payload":<the player's object>}
 *   player closes      -> host  {"type":"player_disconnected","connId":ID}
 *   host {"type":"to_player","connId":ID,"payload":P} -> P to that player
 *   host {"type":"broadcast","payload":P}             -> P to every player of the room
 *   host closes        -> each player {"type":"room_closed"}
 *   player, no host    -> {"type":"rejected","reason":...}
 * Jetty's WebSocket server runs it (Java-WebSocket's TLS server at times left a client's close frame unread).
 * Usage: java -cp CLASSPATH RelayStub.java ADDRESS PORT, with -Djavax.net.ssl.keyStore and keyStorePassword (started by ../with-stubs.sh)
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public class RelayStub {
    /** One socket: its room code (null until it is let in), and its connId (null for the host). Jetty calls it on its own threads. */
    public final class Peer implements Session.Listener.AutoDemanding {
        Session session;
        String code;
        String connId;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            onOpen(this);
        }

        @Override
        public void onWebSocketText(String text) {
            onMessage(this, text);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason, Callback callback) {
            onClose(this);
            callback.succeed();
        }

        @Override
        public void onWebSocketError(Throwable e) {
            System.err.println("relay: " + e);
        }
    }

    static final class Room {
        Peer host;
        final Map<String, Peer> players = new LinkedHashMap<>();
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private int nextConnId = 1;

    synchronized void onOpen(Peer conn) {
        URI uri = conn.session.getUpgradeRequest().getRequestURI();
        String code = "";
        for (String pair : String.valueOf(uri.getQuery()).split("&")) {
            if (pair.startsWith("code=")) code = pair.substring(5).toUpperCase();
        }
        Room room = rooms.get(code);
        if ("/host-ws".equals(uri.getPath())) {
            if (room == null) rooms.put(code, room = new Room());
            room.host = conn;
            conn.code = code;
        } else if ("/play-ws".equals(uri.getPath()) && room != null && room.host != null) {
            conn.connId = "c" + nextConnId++;
            room.players.put(conn.connId, conn);
            conn.code = code;
        } else {
            send(conn, message("rejected", "reason", "No room with code " + code).toString());
            conn.session.close(1008, "no such room", Callback.NOOP);
        }
    }

    synchronized void onMessage(Peer conn, String text) {
        Room room = rooms.get(conn.code);
        if (room == null) return;
        if (conn.connId != null) {
            if (room.host == null) return;
            JsonObject envelope = message("player_message", "connId", conn.connId);
            envelope.add("payload", JsonParser.parseString(text));
            send(room.host, envelope.toString());
            return;
        }
        JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
        String payload = envelope.get("payload").toString();
        switch (envelope.get("type").getAsString()) {
            case "to_player" -> {
                Peer player = room.players.get(envelope.get("connId").getAsString());
                if (player != null) send(player, payload);
            }
            case "broadcast" -> room.players.values().forEach(player -> send(player, payload));
            default -> { }
        }
    }

    synchronized void onClose(Peer conn) {
        Room room = rooms.get(conn.code);
        if (room == null) return;
        if (conn.connId != null) {
            room.players.remove(conn.connId);
            if (room.host != null) send(room.host, message("player_disconnected", "connId", conn.connId).toString());
        } else if (room.host == conn) {
            rooms.remove(conn.code);
            for (Peer player : room.players.values()) {
                send(player, message("room_closed", null, null).toString());
                player.session.close(1000, "room closed", Callback.NOOP);
            }
        }
    }

    /** A frame for a socket that is already closing is dropped, as the relay has nowhere to put it. */
    private static void send(Peer to, String text) {
        to.session.sendText(text, Callback.NOOP);
    }

    private static JsonObject message(String type, String key, String value) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        if (key != null) obj.addProperty(key, value);
        return obj;
    }

    public static void main(String[] args) throws Exception {
        RelayStub relay = new RelayStub();
        Server server = new Server();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(System.getProperty("javax.net.ssl.keyStore"));
        tls.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
        ServerConnector connector = new ServerConnector(server, tls);
        connector.setHost(args[0]);
        connector.setPort(Integer.parseInt(args[1]));
        server.addConnector(connector);
        // The app sends no pings, so a socket stays open however long it is quiet, until its peer closes it.
        server.setHandler(WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ZERO);
            container.addMapping("/*", (request, response, callback) -> relay.new Peer());
        }));
        server.start();
        System.out.println("relay stand-in listening on " + args[0] + ":" + args[1]);
    }
}
