/*
 * Streams voice over UDP. startMicrophone reads 16 kHz PCM from the capture line and sends each
 * chunk to the server with the player's UUID, the client token and the token list. The thread from
 * startReceiving plays audio packets whose token matches and records ping round-trip times.
 * connect must run before any send or receive, since all of them use its socket and server
 * address. Scheduled tasks repeat pings and token sync, and stop cancels them and closes the
 * socket and speaker. Every packet sent starts with a version byte of 0 and a type byte: 0 ping, 2
 * tokens, 3 voice.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import lombok.SneakyThrows;

public class VoiceClient {
    private static final String host = "voice.example";
    private DatagramSocket socket;
    private SocketAddress serverAddress;
    private SourceDataLine speaker;
    /**
     * Milliseconds between a ping's send time, as echoed back in the pong, and the pong's arrival.
     */
    private long latency;
    private long lastPongTime;
    private ScheduledFuture<?> pings;
    private ScheduledFuture<?> tokenSync;

    /**
     * lastPongTime starts at 0, so this returns -1 until the first pong, and again once 30 s pass
     * without one: three missed 10 s pings.
     */
    public long getLatency() {
        if(System.currentTimeMillis() - lastPongTime >= 30 * 1000) return -1L;
        return latency;
    }
    
    @SneakyThrows
    private void sendDatagram(byte[] buf, int len) {
        socket.send(new DatagramPacket(buf, len, serverAddress));
    }

    @SneakyThrows
    private void sendPacket(Consumer<DataOutputStream> cb) {
        var stream = new ByteArrayOutputStream();
        cb.accept(new DataOutputStream(stream));
        var bytes = stream.toByteArray();
        socket.send(new DatagramPacket(bytes, bytes.length, serverAddress));
    }

    @SneakyThrows
    public void connect() {
        socket = new DatagramSocket();
        // The host comes from the voice.server system property; the port is fixed at 5555.
        serverAddress = new InetSocketAddress(InetAddress.getByName(System.getProperty("voice.server", "203.0.113.10")), 5555);
    }

    @SneakyThrows
    private UUID readUuid(DataInputStream ds) {
        return new UUID(ds.readLong(), ds.readLong());
    }

    // Returns an empty array when fewer than 32 bytes could be read
    @SneakyThrows
    private byte[] readToken(DataInputStream ds) {
        var token = new byte[32];
        if(32 == ds.read(token)) {
            return token;
        }
        return new byte[0];
    }

    public void startReceiving() {
        // Reused for every packet, and only this thread touches them; a datagram longer than 1500
        // bytes is cut to fit.
        var rbuffer = new byte[1500];
        var speakerBuffer = new byte[1024];
        new Thread(()->{
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(rbuffer, rbuffer.length);
                    socket.receive(packet);
                    try {
                        var rs = new ByteArrayInputStream(rbuffer, 0, packet.getLength());
                        var ds = new DataInputStream(rs);
                        // Skips the version byte without checking it.
                        ds.read();
                        var type = ds.read();
                        System.out.println(" " + type);

                        switch (type) {
                            case 1: // Pong
                                // The pong carries back the timestamp written by sendPing, e.g.
                                // sent at 1000 and received at 1040 gives 40 ms.
                                this.latency = System.currentTimeMillis() - ds.readLong();
                                this.lastPongTime = System.currentTimeMillis();
                                break;
                            case 3: // PlaySound
                                var uuid = readUuid(ds);
                                var token = readToken(ds);
                                // A short read yields an empty array, which can never equal the
                                // 32-byte token, so the packet is dropped.
                                if (Arrays.equals(token, this.token)) {
                                    var length = ds.readShort();
                                    // The length is a signed short, so values above 32767 arrive
                                    // negative and are dropped along with anything over 1024.
                                    if (length < 0 || length > speakerBuffer.length) {
                                        break;
                                    }
                                    // May return fewer bytes than length if the datagram is short,
                                    // so only len bytes are played.
                                    var len = ds.read(speakerBuffer, 0, length);
                                    System.out.println("speaker " + len + " " + Arrays.toString(speakerBuffer));
                                    if (len > 0) {
                                        // Throws NullPointerException if openSpeaker did not
                                        // succeed; the per-packet catch logs it and the loop keeps
                                        // receiving.
                                        speaker.write(speakerBuffer, 0, len);
                                        speaker.start();
                                    }
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Reached when receive fails, e.g. after stop closes the socket, which ends the
                // thread.
                e.printStackTrace();
            }
        }).start();
    }

    public void sendPing() {
        sendPacket(dos -> {
            System.out.println("send ping , last " + this.getLatency());
            try {
                dos.write(0);
                dos.write(0);
                dos.writeLong(System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Sent in every identity block and compared against the token in incoming audio packets.
     */
    private byte[] token = new byte[32];
    private List<byte[]> tokens = Collections.emptyList();

    @SneakyThrows
    private void writeIdentity(DataOutputStream dos) {
        var uuid = GameClient.get().getPlayer().getUniqueID();
        dos.writeLong(uuid.getMostSignificantBits());
        dos.writeLong(uuid.getLeastSignificantBits());
        dos.write(token);
    }

    public void setTokens(List<byte[]> tokens) {
        // Stores an unmodifiable view of the given list, then pushes it to the server at once;
        // send failures are only logged.
        this.tokens = Collections.unmodifiableList(tokens);
        try {
            sendTokens();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void sendTokens() {
        sendPacket(dos -> {
            try {
                dos.write(0); // version
                dos.write(2); // set tokens
                writeIdentity(dos);
                var tokens = this.tokens;
                // write keeps only the low eight bits, so a list of 256 tokens would be sent with
                // a count of 0.
                dos.write(tokens.size());
                for (byte[] token : tokens) {
                    dos.write(token);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so the failure leaves sendPacket and no partial packet is sent.
                throw new RuntimeException(e);
            }
        });
    }

    public void schedulePings() {
        // Exceptions are swallowed because an escaping one would stop all later runs of a
        // fixed-rate task. First ping goes out after 10 s.
        pings = Scheduler.executor.scheduleAtFixedRate(()->{
            try {
                sendPing();
            } catch(Exception e) {

            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public void scheduleTokenSync() {
        // First sync after 3 s, then every 30 s.
        tokenSync = Scheduler.executor.scheduleAtFixedRate(()->{
            try {
                sendTokens();
            } catch(Exception e) {

            }
        }, 3, 30, TimeUnit.SECONDS);
    }

    public void stop() {
        // Closing the socket also ends the receive and microphone threads.
        if (pings != null) pings.cancel(false);
        if (tokenSync != null) tokenSync.cancel(false);
        socket.close();
        if (speaker != null) speaker.close();
    }

    public void openSpeaker() {
        try {
            // 16 kHz, 16-bit, two channels, 4-byte frames, little-endian: 64000 bytes per second.
            var format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 16, 2, 4, 16000, false);
            // openLine returns null on failure, and the NullPointerException from open is then
            // caught below, leaving speaker null.
            speaker = openSpeakerLine(format);
            speaker.open(format);
            speaker.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startMicrophone() {
        var format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 16, 2, 4, 16000, false);
        var m = openMicrophone(format);
        if (m == null) return;
        // The line is closed before open so it is reopened in this format.
        m.close();
        try {
            m.open(format);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        m.start();
        new Thread(()->{
            System.out.println("start microphone");
            try {
                // Only the first 1024 bytes of this buffer are used by each read.
                var buffer = new byte[m.getBufferSize() / 5];
                while(true) {
                    // Blocks until 1024 bytes (256 frames, 16 ms of audio) are captured; 1024 is a
                    // whole number of 4-byte frames, as read requires.
                    int len = m.read(buffer, 0, 1024);
                    sendPacket(dos -> {
                        try {
                            dos.write(0); // version
                            dos.write(3); // send voice packet
                            writeIdentity(dos);
                            var tokens = this.tokens;
                            dos.write(tokens.size());
                            for (byte[] token : tokens) {
                                dos.write(token);
                            }
                            // Packet layout: version, type, 16-byte UUID, 32-byte token, count
                            // byte, tokens, then a short length and the audio bytes.
                            dos.writeShort(len);
                            dos.write(buffer, 0, len);
                            System.out.println("flush " + len);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    Thread.sleep(5);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            m.close();
        }).start();

    }


    public static TargetDataLine openMicrophone(AudioFormat format) {
        return openLine(TargetDataLine.class, format);
    }

    public static SourceDataLine openSpeakerLine(AudioFormat format) {
        return openLine(SourceDataLine.class, format);
    }


    /**
     * Returns null when no line supports the format or getting it fails, so callers must check for
     * null.
     */
    public static <T> T openLine(Class<T> clazz, AudioFormat format) {
        var info = new DataLine.Info(clazz, format);
        try {
            return clazz.cast(AudioSystem.getLine(info));
        } catch (Exception ex) {
            return null;
        }
    }
}
