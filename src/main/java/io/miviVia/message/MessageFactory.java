/*
 * Keeps the process-wide store of messages and, separately, a listener set per message, both in
 * concurrent maps keyed by message ID. createMessage stores a message and tells
 * ConversationFactory it was added. handlePutHyperContent replaces the content of a stored message
 * and, when asked, notifies that message's listeners of an update; updateRTSData routes an RTS
 * data update through it. removeMessage drops both the message and its listener set. Listeners may
 * register for an ID before its message exists, because the set is created on demand.
 */
package io.miviVia.message;

import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTS;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The messages known to this process and the listeners of each. Peers' messages and their
 * updates enter through createMessage and handlePutHyperContent.
 */
public final class MessageFactory {

    private static final ConcurrentMap<MessageID, Message> messages = new ConcurrentHashMap<>();
    private static final ConcurrentMap<MessageID, Set<MessageChangeListener>> listeners = new ConcurrentHashMap<>();

    private MessageFactory() {
    }

    public static Message getMessage(MessageID messageID) {
        return messages.get(messageID);
    }

    public static void addChangeListener(MessageChangeListener listener, MessageID messageID) {
        // computeIfAbsent creates the set atomically, so concurrent registrations for the same ID
        // share one set, and the set makes a repeated registration a no-op.
        listeners.computeIfAbsent(messageID, key -> new CopyOnWriteArraySet<>()).add(listener);
    }

    /**
     * A null message ID removes the listener from every message.
     */
    public static void removeChangeListener(MessageChangeListener listener, MessageID messageID) {
        // Emptied sets stay in the map until removeMessage drops them.
        listeners.forEach((id, set) -> {
            if (messageID == null || messageID.equals(id)) {
                set.remove(listener);
            }
        });
    }

    public static void createMessage(ConversationID conversationID, MessageID messageID,
            HyperContent hyperContent, long when) {
        Message message = new Message(messageID, hyperContent, when);
        // Stored before ConversationFactory is told, so code reacting to messageAdded can look the
        // message up. No message listener is notified here, and an existing ID is replaced while
        // its listeners are kept.
        messages.put(messageID, message);
        ConversationFactory.messageAdded(conversationID, messageID);
    }

    public static void handlePutHyperContent(MessageID messageID, HyperContent hyperContent,
            long when, boolean notify) {
        Message message = messages.get(messageID);
        if (message == null) {
            // An update for an unknown ID fails rather than creating the message.
            throw new MiviViaException("Unknown message " + messageID);
        }
        message.setHyperContent(hyperContent, when);
        if (notify) {
            // With no set registered for this ID, the empty Set.of() makes the notification a
            // no-op.
            listeners.getOrDefault(messageID, Set.of()).forEach(listener ->
                    listener.messageChanged(message, ChangeType.update, ChangeTarget.message));
        }
    }

    public static void updateRTSData(RTS rts, JSONObject data, long when) {
        // Wraps the data in a fresh body part and always notifies, so listeners of the RTS's data
        // message hear every update.
        handlePutHyperContent(rts.dataMessageID, new HyperContent(new BodyPart(data)), when, true);
    }

    /**
     * Removes the message and its listeners; with notify set, those listeners then hear the deletion.
     */
    public static Message removeMessage(MessageID messageID, boolean notify) {
        Message message = messages.remove(messageID);
        Set<MessageChangeListener> removed = listeners.remove(messageID);
        // Notification depends on the listener set, not on a stored message, so listeners can hear
        // a deletion with a null message when the ID was never stored.
        if (notify && removed != null) {
            removed.forEach(listener -> listener.messageDeleted(message, messageID, ChangeTarget.message));
        }
        return message;
    }
}
