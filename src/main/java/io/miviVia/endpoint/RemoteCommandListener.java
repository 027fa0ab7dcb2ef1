package io.miviVia.endpoint;

import io.miviVia.common.RemoteCommandResult;

/**
 * Receives command lines that arrive as remote commands.
 */
public interface RemoteCommandListener {

    RemoteCommandResult processRemoteCommand(String commandLine);
}
