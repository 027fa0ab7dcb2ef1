/*
 * Callbacks for changes to one message; a deletion also passes the ID because the message passed
 * in can be null.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public interface MessageChangeListener {

    void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget);

    void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget);
}
