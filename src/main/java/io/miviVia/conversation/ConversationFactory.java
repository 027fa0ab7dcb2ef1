/*
 * Keeps static registries keyed by conversation ID: the conversations, the change listeners, the
 * RTS started for each conversation, and the JSON text last written back for it. Conversations
 * enter through addConversation, which notifies nobody, or through updateConversation, which
 * notifies. MessageFactory then reports each stored message through messageAdded. createRTS
 * requires a registered conversation: it stores the control and data messages first, then
 * registers and begins the RTS. writeBackRTS and loadRTS turn a kept RTS into JSON text and back,
 * and purgeRTS drops both entries.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The conversations known to this process, their listeners and this endpoint's RTS of each.
 * Peers' changes enter through updateConversation, deleteConversation, outcastConversation and
 * deleteMessagesFromConversation.
 */
public final class ConversationFactory {

    /**
     * Concurrent maps and copy-on-write lists let peers' changes and this endpoint's calls arrive
     * from different threads.
     */
    private static final ConcurrentMap<ConversationID, Conversation> conversations = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<ConversationChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * At most one RTS per conversation; a second createRTS replaces the first entry.
     */
    private static final ConcurrentMap<ConversationID, RTS> rtsByConversation = new ConcurrentHashMap<>();
    // The JSON text last written back for each kept RTS.
    private static final ConcurrentMap<ConversationID, String> writtenRTS = new ConcurrentHashMap<>();

    private ConversationFactory() {
    }

    public static void addChangeListener(ConversationChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeChangeListener(ConversationChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replaces any conversation already under this ID without telling listeners.
     */
    public static void addConversation(Conversation conversation) {
        conversations.put(conversation.getConversationID(), conversation);
    }

    public static void updateConversation(Conversation conversation) {
        conversations.put(conversation.getConversationID(), conversation);
        // An update carries an empty message ID list, since no message changed.
        listeners.forEach(listener -> listener.conversationChanged(conversation, ChangeType.update,
                ChangeTarget.conversation, List.of()));
    }

    /**
     * Called by MessageFactory.createMessage once the message is stored.
     */
    public static void messageAdded(ConversationID conversationID, MessageID messageID) {
        Conversation conversation = conversations.get(conversationID);
        // A message for an unregistered conversation is neither recorded nor announced.
        if (conversation != null) {
            conversation.messageIDs.add(messageID);
            listeners.forEach(listener -> listener.conversationChanged(conversation, ChangeType.add,
                    ChangeTarget.message, List.of(messageID)));
        }
    }

    public static void deleteConversation(ConversationID conversationID) {
        remove(conversationID, false);
    }

    /**
     * This federation was put out of the conversation.
     */
    public static void outcastConversation(ConversationID conversationID) {
        remove(conversationID, true);
    }

    private static void remove(ConversationID conversationID, boolean outcast) {
        // Removing from the map first means a repeated delete or outcast finds nothing and returns
        // early.
        Conversation conversation = conversations.remove(conversationID);
        if (conversation == null) {
            return;
        }
        List<Message> messages = new ArrayList<>();
        // Each message is removed with false, unlike deleteMessagesFromConversation, which passes
        // true.
        conversation.messageIDs.forEach(messageID -> messages.add(MessageFactory.removeMessage(messageID, false)));
        for (ConversationChangeListener listener : listeners) {
            if (outcast) {
                // Outcast listeners get only the ID; deletion listeners get the conversation
                // object.
                listener.conversationOutcasted(conversationID, ChangeTarget.conversation, messages, conversation.messageIDs);
            } else {
                listener.conversationDeleted(conversation, ChangeTarget.conversation, messages, conversation.messageIDs);
            }
        }
    }

    public static boolean isModerator(ConversationID conversationID, FederationID federationID) {
        Conversation conversation = conversations.get(conversationID);
        // An unknown conversation has no moderator, so the answer is false.
        return conversation != null && federationID.equals(conversation.moderator);
    }

    public static DistributionPolicy getDistributionPolicy(ConversationID conversationID) {
        Conversation conversation = conversations.get(conversationID);
        // Null means the conversation is not registered.
        return conversation == null ? null : conversation.distributionPolicy;
    }

    /**
     * The listeners of each message hear its deletion.
     */
    public static void deleteMessagesFromConversation(ConversationID conversationID,
            List<MessageID> messageIDs, long when) {
        Conversation conversation = conversations.get(conversationID);
        for (MessageID messageID : messageIDs) {
            if (conversation != null) {
                // The message is removed from MessageFactory even when the conversation is
                // unknown.
                conversation.messageIDs.remove(messageID);
            }
            MessageFactory.removeMessage(messageID, true);
        }
    }

    /**
     * Starts this endpoint's RTS in a registered conversation, with its own control message
     * (active) and data message (empty).
     */
    public static RTS createRTS(ConversationID conversationID) {
        // Precondition: the conversation must be registered, or no messages are made.
        if (!conversations.containsKey(conversationID)) {
            throw new MiviViaException("Unknown conversation " + conversationID);
        }
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        MessageID controlMessageID = new MessageID(myFederationID, UUID.randomUUID());
        MessageID dataMessageID = new MessageID(myFederationID, UUID.randomUUID());
        long now = MiviVia.getSystemCurrentTimeMillis();
        // Both messages share one timestamp; messageAdded appends their IDs to the conversation.
        MessageFactory.createMessage(conversationID, controlMessageID, new HyperContent(new BodyPart(RTSControl.active())), now);
        MessageFactory.createMessage(conversationID, dataMessageID, new HyperContent(new BodyPart(new JSONObject())), now);
        RTS rts = new RTS(conversationID, controlMessageID, dataMessageID);
        // Registered before begin, so writeBackRTS can find the RTS as soon as it runs.
        rtsByConversation.put(conversationID, rts);
        rts.begin();
        return rts;
    }

    public static void writeBackRTS(ConversationID conversationID) {
        RTS rts = rtsByConversation.get(conversationID);
        if (rts != null) {
            // Overwrites the previous text; a conversation without a kept RTS is skipped.
            writtenRTS.put(conversationID, rts.toJSON().toString());
        }
    }

    /**
     * Reads the RTS last written back; the result is not begun.
     */
    public static RTS loadRTS(ConversationID conversationID) {
        String json = writtenRTS.get(conversationID);
        // Null when nothing was written back or the entry was purged.
        return json == null ? null : RTS.fromJSON(new JSONObject(json));
    }

    public static void purgeRTS(ConversationID conversationID) {
        rtsByConversation.remove(conversationID);
        writtenRTS.remove(conversationID);
    }
}
