/*
 * Receives conversation changes from ConversationFactory. An update of the conversation gets an
 * empty ID list, and an added message gets a list with its one ID.
 */
package io.miviVia.conversation;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;

public interface ConversationChangeListener {

    void conversationChanged(Conversation conversation, ChangeType changeType,
            ChangeTarget changeTarget, List<MessageID> messageIDs);

    /**
     * Gets the messages removed with the conversation along with their IDs.
     */
    void conversationDeleted(Conversation conversation, ChangeTarget changeTarget,
            List<Message> messages, List<MessageID> messageIDs);

    /**
     * This federation was put out of the conversation.
     */
    void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget,
            List<Message> messages, List<MessageID> messageIDs);
}
