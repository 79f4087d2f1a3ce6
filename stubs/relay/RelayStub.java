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
 * Usage: java -cp CLASSPATH RelayStub.java ADDRESS PORT, with -Djavax.net.ssl.keyStore and keyStorePassword (started by ../with-stubs.sh)
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class RelayStub extends WebSocketServer {
    /** Who a socket is: its room code, and its connId (null for the host). */
    record Peer(String code, String connId) {}

    static final class Room {
        WebSocket host;
        final Map<String, WebSocket> players = new LinkedHashMap<>();
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private int nextConnId = 1;

    RelayStub(InetSocketAddress address) {
        super(address);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String code = "";
        for (String pair : String.valueOf(uri.getQuery()).split("&")) {
            if (pair.startsWith("code=")) code = pair.substring(5).toUpperCase();
        }
        Room room = rooms.get(code);
        if ("/host-ws".equals(uri.getPath())) {
            if (room == null) rooms.put(code, room = new Room());
            room.host = conn;
            conn.setAttachment(new Peer(code, null));
        } else if ("/play-ws".equals(uri.getPath()) && room != null && room.host != null) {
            String connId = "c" + nextConnId++;
            room.players.put(connId, conn);
            conn.setAttachment(new Peer(code, connId));
        } else {
            send(conn, message("rejected", "reason", "No room with code " + code).toString());
            conn.close(1008, "no such room");
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Peer peer = conn.getAttachment();
        Room room = peer == null ? null : rooms.get(peer.code());
        if (room == null) return;
        if (peer.connId() != null) {
            if (room.host == null) return;
            JsonObject envelope = message("player_message", "connId", peer.connId());
            envelope.add("payload", JsonParser.parseString(text));
            send(room.host, envelope.toString());
            return;
        }
        JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
        String payload = envelope.get("payload").toString();
        switch (envelope.get("type").getAsString()) {
            case "to_player" -> {
                WebSocket player = room.players.get(envelope.get("connId").getAsString());
                if (player != null) send(player, payload);
            }
            case "broadcast" -> room.players.values().forEach(player -> send(player, payload));
            default -> { }
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        Room room = peer == null ? null : rooms.get(peer.code());
        if (room == null) return;
        if (peer.connId() != null) {
            room.players.remove(peer.connId());
            if (room.host != null) send(room.host, message("player_disconnected", "connId", peer.connId()).toString());
        } else if (room.host == conn) {
            rooms.remove(peer.code());
            for (WebSocket player : room.players.values()) {
                send(player, message("room_closed", null, null).toString());
                player.close(1000, "room closed");
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("relay: " + e);
    }

    @Override
    public void onStart() {
        System.out.println("relay stand-in listening on " + getAddress());
    }

    /** A frame for a socket that is already closing is dropped, as the relay has nowhere to put it. */
    private static void send(WebSocket to, String text) {
        try {
            to.send(text);
        } catch (WebsocketNotConnectedException gone) {
            // that socket's onClose follows
        }
    }

    private static JsonObject message(String type, String key, String value) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        if (key != null) obj.addProperty(key, value);
        return obj;
    }

    public static void main(String[] args) throws Exception {
        SSLContext tls = SSLContext.getDefault();
        RelayStub server = new RelayStub(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        server.setReuseAddr(true);
        server.start();
    }
}
