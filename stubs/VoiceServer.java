import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

/** Stand-in for the game's voice server: UDP on 127.0.0.1:5555, speaking the protocol as VoiceClient does. */
public class VoiceServer {
    record Client(byte[] token, List<ByteBuffer> tokens) {}

    @SneakyThrows
    public static void main(String[] args) {
        var socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5555));
        var clients = new HashMap<SocketAddress, Client>();
        var buffer = new byte[1500];
        while (true) {
            var packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            var from = packet.getSocketAddress();
            var in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
            in.read(); // version
            var type = in.read();
            if (type == 0) {
                // The pong is the ping as type 1, echoing its millis.
                buffer[1] = 1;
                socket.send(new DatagramPacket(buffer, 10, from));
                System.out.println("ping from " + from);
                continue;
            }
            var uuid = in.readNBytes(16);
            var sender = new Client(in.readNBytes(32), new ArrayList<>());
            for (var n = in.read(); n > 0; n--) sender.tokens.add(ByteBuffer.wrap(in.readNBytes(32)));
            if (type == 2) {
                clients.put(from, sender);
                System.out.println("tokens from " + from + ": " + sender.tokens.size());
                continue;
            }
            var samples = in.readNBytes(in.readShort());
            var sent = 0;
            for (var e : clients.entrySet()) {
                if (e.getKey().equals(from) || Collections.disjoint(e.getValue().tokens, sender.tokens)) continue;
                var play = ByteBuffer.allocate(52 + samples.length).put(new byte[] {0, 3}).put(uuid)
                        .put(e.getValue().token).putShort((short) samples.length).put(samples);
                socket.send(new DatagramPacket(play.array(), play.position(), e.getKey()));
                sent++;
            }
            System.out.println("voice from " + from + ": " + samples.length + " bytes to " + sent + " clients");
        }
    }
}
