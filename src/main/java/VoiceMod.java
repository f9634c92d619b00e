/** The mod's entry class, which the game client loads and unloads. */
public class VoiceMod {
    VoiceClient client;

    public void load() {
        client = new VoiceClient();
        client.connect();
        client.openSpeaker();
        client.startReceiving();
        client.startMicrophone();
        client.schedulePings();
        client.scheduleTokenSync();
    }

    /**
     * Needs load to have run first; before it, client is null and this throws
     * NullPointerException.
     */
    public void unload() {
        client.stop();
    }
}
