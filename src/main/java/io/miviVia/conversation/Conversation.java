/*
 * Holds one conversation's moderator, distribution policy and message IDs. ConversationFactory
 * reads and changes the package-private fields directly.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conversation: its moderating federation, its distribution policy and its messages.
 */
public final class Conversation {

    private final ConversationID conversationID;
    /**
     * Volatile, so a setter's change is seen by ConversationFactory's lookups on other threads.
     */
    volatile FederationID moderator;
    volatile DistributionPolicy distributionPolicy;
    /**
     * Appended to by ConversationFactory.messageAdded and trimmed by
     * deleteMessagesFromConversation; the removal path passes this same list to listeners.
     */
    final CopyOnWriteArrayList<MessageID> messageIDs = new CopyOnWriteArrayList<>();

    public Conversation(ConversationID conversationID, FederationID moderator,
            DistributionPolicy distributionPolicy) {
        this.conversationID = conversationID;
        this.moderator = moderator;
        this.distributionPolicy = distributionPolicy;
    }

    public ConversationID getConversationID() {
        return conversationID;
    }

    public void setModerator(FederationID moderator) {
        this.moderator = moderator;
    }

    public void setDistributionPolicy(DistributionPolicy distributionPolicy) {
        this.distributionPolicy = distributionPolicy;
    }
}
