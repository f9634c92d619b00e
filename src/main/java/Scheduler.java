import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The executor on which the mod's periodic tasks run. */
public final class Scheduler {
    /**
     * One thread, so tasks never overlap and a slow one delays the rest.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
}
