import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import lombok.Getter;

/** Stand-in for the game client, the host program: its signed-in player, and main, which loads the mod. */
public class GameClient {
    private static final GameClient instance = new GameClient();
    @Getter
    private final Player player = new Player();

    public static GameClient get() {
        return instance;
    }

    // Loads the mod and hands it the tokens that the game server would, each argument 64 hex digits.
    public static void main(String[] args) {
        var mod = new VoiceMod();
        mod.load();
        mod.client.setTokens(Arrays.stream(args).map(HexFormat.of()::parseHex).toList());
        Runtime.getRuntime().addShutdownHook(new Thread(mod::unload));
    }

    public static class Player {
        @Getter
        private final UUID uniqueID = UUID.randomUUID();
    }
}
