/*
 * Drives VoiceClient against a UDP socket that the test binds as the server, decoding what the
 * client sends and sending back hand-built replies. Each datagram starts with a version byte 0 and
 * a type byte. Type 0 is a ping with millis and type 1 a pong. Type 2 holds the player's uuid, 32
 * bytes the tests expect to be zero, a token count and 32-byte tokens. The client's type 3 adds a
 * short length and audio bytes to that header. Each test binds and connects first, and stops the
 * client before the socket closes.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;

import org.junit.*;

/** The test's own socket on 127.0.0.1:5555 plays the voice server; the pom sets voice.server to it. */
public class VoiceClientTest {
    /**
     * Holds one datagram at a time; receive cuts a longer one to 1500 bytes.
     */
    private final byte[] buffer = new byte[1500];
    private DatagramSocket server;
    /**
     * Address of the last datagram received; send replies there, so a test must receive before it
     * sends.
     */
    private SocketAddress client;
    private final VoiceClient voice = new VoiceClient();

    @Before
    public void bind() throws Exception {
        server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5555));
        // If the client sends nothing, receive throws SocketTimeoutException after 5 s instead of
        // hanging the test.
        server.setSoTimeout(5000);
        voice.connect();
    }

    @After
    public void close() {
        voice.stop();
        server.close();
    }

    // The next datagram of this type, read past its version and type bytes; other types are skipped.
    private DataInputStream receive(int type) throws Exception {
        while (true) {
            var packet = new DatagramPacket(buffer, buffer.length);
            server.receive(packet);
            client = packet.getSocketAddress();
            var in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
            assertEquals(0, in.read());
            // Datagrams of other types, such as pings or token syncs sent meanwhile, are read and
            // dropped.
            if (in.read() == type) return in;
        }
    }

    private void send(ByteBuffer datagram) throws Exception {
        // position() is the number of bytes put, so only the filled part is sent.
        server.send(new DatagramPacket(datagram.array(), datagram.position(), client));
    }

    private static void assertIdentityAndTokens(DataInputStream in, byte[]... tokens) throws Exception {
        var uuid = GameClient.get().getPlayer().getUniqueID();
        // The uuid is sent as two big-endian longs, the most significant half first.
        assertEquals(uuid.getMostSignificantBits(), in.readLong());
        assertEquals(uuid.getLeastSignificantBits(), in.readLong());
        assertArrayEquals(new byte[32], in.readNBytes(32));
        // The count is one unsigned byte.
        assertEquals(tokens.length, in.read());
        for (var token : tokens) assertArrayEquals(token, in.readNBytes(32));
    }

    private static byte[] random(int length) {
        var bytes = new byte[length];
        new Random().nextBytes(bytes);
        return bytes;
    }

    @Test
    public void pongGivesLatency() throws Exception {
        voice.startReceiving();
        // -1 means no pong has arrived yet.
        assertEquals(-1, voice.getLatency());
        voice.sendPing();
        var millis = receive(0).readLong();
        // The ping carries the client's clock in epoch milliseconds.
        assertTrue(Math.abs(System.currentTimeMillis() - millis) < 1000);
        // The pong echoes those millis: a version byte, type 1 and eight bytes, ten bytes in all.
        send(ByteBuffer.allocate(10).put(new byte[] {0, 1}).putLong(millis));
        // The pong is handled off this thread, so the test polls for up to 100 × 20 ms = 2 s.
        for (var i = 0; i < 100 && voice.getLatency() < 0; i++) Thread.sleep(20);
        assertTrue(voice.getLatency() >= 0 && voice.getLatency() < 1000);
    }

    @Test
    public void setTokensSendsIdentityAndTokens() throws Exception {
        var first = random(32);
        var second = random(32);
        voice.setTokens(List.of(first, second));
        assertIdentityAndTokens(receive(2), first, second);
    }

    @Test
    public void speakerPlaysOnlySoundForItsToken() throws Exception {
        voice.openSpeaker();
        voice.startReceiving();
        voice.sendPing();
        // This receive sets the client address that send needs.
        receive(0);
        var samples = random(40_000);
        // Zeros under a wrong token first, which would stand at the start of speaker.raw if played.
        for (var i = 0; i < 5; i++) send(ByteBuffer.allocate(1052).put(new byte[] {0, 3}).put(new byte[16]).put(random(32)).putShort((short) 1000));
        // Each of the forty packets puts 2 header bytes, 16 uuid bytes, 32 token bytes, a length
        // of 1000 and then 1000 samples, filling all 1052 bytes.
        for (var i = 0; i < 40; i++) send(ByteBuffer.allocate(1052).put(new byte[] {0, 3}).put(new byte[48]).putShort((short) 1000).put(samples, i * 1000, 1000));
        var speaker = Path.of("speaker.raw");
        // Waits up to 250 × 20 ms = 5 s for at least 4000 played bytes.
        for (var i = 0; i < 250 && Files.size(speaker) < 4000; i++) Thread.sleep(20);
        var played = Files.readAllBytes(speaker);
        assertTrue(played.length >= 4000);
        // The played bytes must equal the start of samples, so any bytes played from the
        // wrong-token packets sent first would fail this.
        assertArrayEquals(Arrays.copyOf(samples, played.length), played);
    }

    @Test
    public void microphoneIsSentAsVoicePackets() throws Exception {
        var mic = random(64_000);
        // mic.raw is written before the microphone starts.
        Files.write(Path.of("mic.raw"), mic);
        var token = random(32);
        voice.setTokens(List.of(token));
        voice.startMicrophone();
        var in = receive(3);
        assertIdentityAndTokens(in, token);
        // Each voice packet carries 1024 audio bytes, and the first carries the file's first 1024.
        assertEquals(1024, in.readShort());
        assertArrayEquals(Arrays.copyOf(mic, 1024), in.readNBytes(1024));
    }

    @Test
    public void modStartsWithoutMicrophone() throws Exception {
        var dir = Files.createTempDirectory("nomic").toFile();
        // Starts a separate JVM running GameClient in an empty temporary directory, with no
        // mic.raw and no token arguments; a token sync arriving shows that the mod loaded anyway.
        var java = new ProcessBuilder("java", "-Dvoice.server=127.0.0.1", "-cp", System.getProperty("java.class.path"), "GameClient").directory(dir).start();
        try {
            receive(2);
        } finally {
            // The child JVM is stopped whether or not the packet came.
            java.destroy();
        }
    }

    @Test
    public void loadedModSendsVoiceAndTokenSyncUntilUnloaded() throws Exception {
        Files.write(Path.of("mic.raw"), new byte[64_000]);
        var mod = new VoiceMod();
        mod.load();
        receive(3);
        receive(2);
        mod.unload();
        // Gives sends already under way 300 ms to go out before the socket is replaced.
        Thread.sleep(300);
        server.close();
        // The new socket does not see what reached the old one, so only datagrams sent after this
        // point count.
        server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5555));
        server.setSoTimeout(1000);
        // No datagram within 1 s shows that unload stopped both the voice packets and the token
        // sync.
        assertThrows(SocketTimeoutException.class, () -> server.receive(new DatagramPacket(buffer, buffer.length)));
    }
}
