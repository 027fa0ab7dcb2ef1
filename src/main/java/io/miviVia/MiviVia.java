package io.miviVia;

import io.miviVia.common.RemoteCommandResult;
import io.miviVia.endpoint.RemoteCommandListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's one instance per process. Command lines that arrive as remote commands are handed
 * to the registered listeners through it.
 */
public final class MiviVia {

    private static final MiviVia INSTANCE = new MiviVia();
    private final CopyOnWriteArrayList<RemoteCommandListener> remoteCommandListeners = new CopyOnWriteArrayList<>();

    private MiviVia() {
    }

    public static MiviVia getInstance() {
        return INSTANCE;
    }

    public void addRemoteCommandListener(RemoteCommandListener listener) {
        remoteCommandListeners.addIfAbsent(listener);
    }

    /**
     * Listeners are asked in the order they registered; the first that processes the line
     * answers for all.
     */
    public RemoteCommandResult processRemoteCommand(String commandLine) {
        for (RemoteCommandListener listener : remoteCommandListeners) {
            RemoteCommandResult result = listener.processRemoteCommand(commandLine);
            if (result.getStatus() != RemoteCommandResult.Status.notProcessed) {
                return result;
            }
        }
        return RemoteCommandResult.notProcessed();
    }

    public static long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
