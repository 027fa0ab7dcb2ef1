/*
 * Keeps an RTS conversation in step with its control and data messages. A single event thread
 * started by begin() runs a state machine over active, park and reject. Conversation, message and
 * endpoint callbacks turn changes into queued events. Control messages from other endpoints become
 * addParticipant or removeParticipant events, and data messages become receiveData events that are
 * passed to RTSListeners. Participants, the latest control per message, the known data message IDs
 * and the state are written back through ConversationFactory when they change, and toJSON and
 * fromJSON store and restore them.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONArray;
import org.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RTS implements ConversationChangeListener,
        MessageChangeListener, EndpointChangeListener {

    private static final Logger LOG = Logger.getLogger(RTS.class.getSimpleName());
    /**
     * Single-letter keys keep the stored JSON short; toJSON and fromJSON share these constants, so
     * changing one breaks reading state stored earlier.
     */
    private static final String CONVERSATION_ID = "a";
    private static final String CONTROL_MESSAGE_ID = "b";
    private static final String DATA_MESSAGE_ID = "c";
    private static final String STATE = "d";
    private static final String PARTICIPANTS = "e";
    private static final String MESSAGE_ID_TO_CONTROL = "f";
    private static final String DATA_MESSAGE_IDS = "g";
    public ConversationID rtsConversationID;
    public MessageID controlMessageID;
    public MessageID dataMessageID;
    public final CopyOnWriteArrayList<EndpointID> participants = new CopyOnWriteArrayList<>();
    /**
     * In this class only changeState and fromJSON assign it.
     */
    public RTSState currentState = RTSState.active;
    /**
     * Unbounded, so put never blocks; state and participant changes are applied in queue order by
     * the one thread started in begin().
     */
    private final BlockingQueue<RTSEventContainer> eventQueue = new LinkedBlockingQueue<>();
    /**
     * Cleared only by shutdown; once false the event loop exits, and anything queued afterwards is
     * never taken.
     */
    private boolean keepRunning = true;
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    /**
     * Latest RTSControl seen for each control message, this endpoint's own included;
     * determineBridgeEndpointID and purge search it by endpoint.
     */
    private final ConcurrentMap<MessageID, RTSControl> messageIDToControl = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<MessageID> dataMessageIDs = new CopyOnWriteArrayList<>();
    /**
     * Read by other threads through the getters; set together in checkForBridgeMode and cleared in
     * shutdown.
     */
    private volatile boolean bridgeModeEnabled = false;
    private volatile EndpointID bridgeEndpointID = null;
    private final CopyOnWriteArrayList<RTSListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Used only by fromJSON, which fills fields key by key without the public constructor's null
     * check, so JSON lacking an ID key leaves that ID null.
     */
    private RTS() {
    }

    public RTS(final ConversationID rtsConversationID,
            final MessageID controlMessageID,
            final MessageID dataMessageID) {
        // All three IDs are required because toJSON and the event loop use them without null
        // checks.
        if (rtsConversationID == null || controlMessageID == null
                || dataMessageID == null) {
            throw new MiviViaException("Invalid parameter in RTS control");
        }

        this.rtsConversationID = rtsConversationID;
        this.controlMessageID = controlMessageID;
        this.dataMessageID = dataMessageID;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, rtsConversationID.toJSON());
        result.put(CONTROL_MESSAGE_ID, controlMessageID.toJSON());
        result.put(DATA_MESSAGE_ID, dataMessageID.toJSON());
        result.put(STATE, currentState.name());
        JSONArray participantArray = new JSONArray();
        participants.forEach(endpointID -> {
            participantArray.put(endpointID.toString());
        });
        result.put(PARTICIPANTS, participantArray);

        JSONObject map = new JSONObject();
        messageIDToControl.forEach((mid, control) -> {
            map.put(mid.toString(), control.toJSON());
        });

        result.put(MESSAGE_ID_TO_CONTROL, map);
        JSONArray dataMessageIDArray = new JSONArray();
        dataMessageIDs.forEach(messageID -> {
            dataMessageIDArray.put(messageID.toJSON());
        });

        result.put(DATA_MESSAGE_IDS, dataMessageIDArray);
        return result;
    }

    /**
     * Each key fills its own field. An unreadable state name keeps the default active, unknown
     * keys are skipped, and participants that EndpointFactory no longer knows are dropped and
     * logged, so toJSON output round-trips except for vanished endpoints.
     */
    public static RTS fromJSON(final JSONObject json) {
        RTS result = new RTS();
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION_ID:
                    result.rtsConversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                case CONTROL_MESSAGE_ID:
                    result.controlMessageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case DATA_MESSAGE_ID:
                    result.dataMessageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case STATE:
                    try {
                        result.currentState = RTSState.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        //Keep default
                    }
                    break;
                case PARTICIPANTS:
                    JSONArray participantArray = json.getJSONArray(key);
                    for (int i = 0; i < participantArray.length(); i++) {
                        EndpointID endpointID = EndpointID.fromString(participantArray.getString(i));
                        if (EndpointFactory.getEndpoint(endpointID) != null) {
                            result.participants.add(endpointID);
                        } else {
                            LOG.log(Level.INFO, "Endpoint {0} deleted from rts {1}: No cohort found", new Object[]{endpointID, result.rtsConversationID});
                        }
                    }
                    break;
                case MESSAGE_ID_TO_CONTROL:
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(messageIDString -> {
                        // Map keys were written with MessageID.toString and are parsed back with
                        // fromString, whereas data IDs use the JSON form.
                        result.messageIDToControl.put(MessageID.fromString(messageIDString), RTSControl.fromJSON(map.getJSONObject(messageIDString)));
                    });

                    break;
                case DATA_MESSAGE_IDS:
                    JSONArray dataMessageIDArray = json.getJSONArray(DATA_MESSAGE_IDS);
                    for (int i = 0; i < dataMessageIDArray.length(); i++) {
                        result.dataMessageIDs.add(MessageID.fromJSON(dataMessageIDArray.getJSONObject(i)));
                    }
                    break;
                default:
                    // Ignore unknown keys
                    break;
            }
        });

        return result;
    }

    /**
     * addIfAbsent keeps a listener that is added twice from being called twice for one event.
     */
    public void addRTSListener(RTSListener listener) {
        this.listeners.addIfAbsent(listener);
    }

    public void removeRTSListener(RTSListener listener) {
        this.listeners.remove(listener);
    }

    public boolean isBridgeModeEnabled() {
        return bridgeModeEnabled;
    }

    public EndpointID getBridgeEndpointID() {
        return bridgeEndpointID;
    }

    /**
     * Callers never block; an interruption while putting drops the event silently.
     */
    public void queueEvent(final RTSEventContainer container) {
        try {
            eventQueue.put(container);
        } catch (Exception ex) {
            // the event is dropped
        }
    }

    /**
     * The write-back follows the assignment, so the stored RTS records the new state; callers that
     * also send a control do so afterwards.
     */
    private void changeState(final RTSEvent event, final RTSState nextState) {
        LOG.log(Level.FINER, "RTS changed from state [{0}] to [{1}], event [{2}]", new Object[]{currentState, nextState, event});
        currentState = nextState;
        ConversationFactory.writeBackRTS(rtsConversationID);
    }

    private void unexpectedEvent(final RTSEventContainer container) {
        LOG.log(Level.WARNING, "Unexpected event [{0}] in state [{1}]", new Object[]{container.event, currentState});
    }

    /**
     * Listeners for the control message and for every control and data message already known are
     * registered before the thread starts. Each call starts a further event thread.
     */
    public void begin() {
        EndpointFactory.addEndpointChangeListener(this);
        ConversationFactory.addChangeListener(this);
        MessageFactory.addChangeListener(this, controlMessageID);
        // Controls and data messages restored by fromJSON need listeners again, since
        // registrations are not part of the stored JSON.
        messageIDToControl.forEach((messageID, control) -> {
            MessageFactory.addChangeListener(this, messageID);
        });
        dataMessageIDs.forEach(messageID -> {
            MessageFactory.addChangeListener(this, messageID);
        });
        ConversationFactory.writeBackRTS(rtsConversationID);
        Thread t = new Thread(() -> {
            // Bridge mode is worked out once on the event thread before the first event, then
            // again on participant and conversation changes.
            checkForBridgeMode();
            while (keepRunning) {
                try {
                    final RTSEventContainer container = eventQueue.take();
                    // A shutdown event carries no work; taking it only lets the loop test
                    // keepRunning again.
                    if (RTSEvent.shutdown.equals(container.event)) {
                        continue;
                    }
                    // Events not listed for the current state are logged by unexpectedEvent and
                    // otherwise ignored, e.g. sendData while parked publishes nothing.
                    switch (currentState) {
                        case park:
                            switch (container.event) {
                                case sendAuxiliaryData:
                                    doSendAuxiliaryData(RTSControl.withAuxiliaryData(RTSControlCommand.park, container.data));
                                    break;
                                case addParticipant:
                                    doAddParticipant(container);
                                    break;
                                case removeParticipant:
                                    doRemoveParticipant(container);
                                    break;
                                case leave:
                                    shutdown();
                                    break;
                                case resume:
                                    // The state is written back before the active control goes
                                    // out.
                                    changeState(container.event, RTSState.active);
                                    doSendAuxiliaryData(RTSControl.active());
                                    break;
                                default:
                                    unexpectedEvent(container);
                            }
                            break;
                        // Reject has no resume branch, so from here the RTS can only leave;
                        // auxiliary data is sent tagged with the reject command.
                        case reject:
                            switch (container.event) {
                                case sendAuxiliaryData:
                                    doSendAuxiliaryData(RTSControl.withAuxiliaryData(RTSControlCommand.reject, container.data));
                                    break;
                                case addParticipant:
                                    doAddParticipant(container);
                                    break;
                                case removeParticipant:
                                    doRemoveParticipant(container);
                                    break;
                                case leave:
                                    shutdown();
                                    break;
                                default:
                                    unexpectedEvent(container);
                            }
                            break;
                        case active:
                            switch (container.event) {
                                case receiveData:
                                    // Data reaches listeners only while active; receiveData taken
                                    // in park or reject is logged as unexpected.
                                    listeners.forEach(listener -> {
                                        listener.processData(rtsConversationID, container.federationID, container.data, container.when);
                                    });
                                    break;
                                case sendAuxiliaryData:
                                    doSendAuxiliaryData(RTSControl.withAuxiliaryData(RTSControlCommand.active, container.data));
                                    break;
                                case park:
                                    changeState(container.event, RTSState.park);
                                    doSendAuxiliaryData(RTSControl.park());
                                    break;
                                // Unlike park, the move to reject sends no control of its own.
                                case reject:
                                    changeState(container.event, RTSState.reject);
                                    break;
                                case sendData:
                                    // Data is published through MessageFactory with the current
                                    // time, not through the control message.
                                    MessageFactory.updateRTSData(this, container.data, MiviVia.getSystemCurrentTimeMillis());
                                    break;
                                case addParticipant:
                                    doAddParticipant(container);
                                    break;
                                case removeParticipant:
                                    doRemoveParticipant(container);
                                    break;
                                case leave:
                                    shutdown();
                                    break;
                                // Resume while already active keeps the state; it only sends the
                                // active control again and writes the RTS back.
                                case resume:
                                    doSendAuxiliaryData(RTSControl.active());
                                    ConversationFactory.writeBackRTS(rtsConversationID);
                                    break;
                                default:
                                    unexpectedEvent(container);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // keep the event loop running
                    LOG.log(Level.WARNING, "RTS event failed in " + rtsConversationID, ex);
                }
            }
            LOG.log(Level.FINE, "RTS Event Thread Exited {0}", rtsConversationID);
        }, "RTS - " + rtsConversationID);
        t.start();
    }

    /**
     * Every control, with or without auxiliary data, is put on the one control message as a
     * single-body-part HyperContent stamped with the current time.
     */
    private void doSendAuxiliaryData(final RTSControl rtsControl) {
        HyperContent hyperContent = new HyperContent(new BodyPart(rtsControl));
        MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
    }

    private void doAddParticipant(final RTSEventContainer container) {
        // Checked first, since a newly active endpoint may become the bridge candidate.
        checkForBridgeMode();
        // Writes back only when the participant is new, but the listeners below hear of every add,
        // duplicates included.
        if (participants.addIfAbsent(container.rtsControl.endpointID)) {
            ConversationFactory.writeBackRTS(rtsConversationID);
        }
        listeners.forEach(listener -> {
            listener.processControl(rtsConversationID, container.federationID, container.rtsControl, container.when);
        });
    }

    private void doRemoveParticipant(RTSEventContainer container) {
        // Only re-evaluated when the leaving endpoint is the current bridge; its control is by now
        // stored as park or removed, so it qualifies again only as the sole other federation
        // member.
        if (Objects.equals(bridgeEndpointID, container.rtsControl.endpointID)) {
            checkForBridgeMode();
        }
        // As with adding, listeners are told of the removal even when the endpoint was not listed.
        if (participants.remove(container.rtsControl.endpointID)) {
            ConversationFactory.writeBackRTS(rtsConversationID);
        }
        listeners.forEach(listener -> {
            listener.processControl(rtsConversationID, container.federationID, container.rtsControl, container.when);
        });
    }

    private void shutdown() {
        // The guard makes a second leave do nothing, so teardown runs once.
        if (keepRunning) {
            keepRunning = false;
            // Pending events are discarded before the shutdown event is queued, so that event is
            // not cleared away.
            eventQueue.clear();
            bridgeModeEnabled = false;
            bridgeEndpointID = null;
            queueEvent(RTSEventContainer.shutdown());
            EndpointFactory.removeEndpointChangeListener(this);
            ConversationFactory.removeChangeListener(this);
            MessageFactory.removeChangeListener(this, null);
            // Lastly the stored RTS is purged and the control and data messages are deleted from
            // the conversation at the current time.
            ConversationFactory.purgeRTS(rtsConversationID);
            ArrayList<MessageID> messageIDs = new ArrayList<>();
            messageIDs.add(controlMessageID);
            messageIDs.add(dataMessageID);
            ConversationFactory.deleteMessagesFromConversation(rtsConversationID,
                    messageIDs, MiviVia.getSystemCurrentTimeMillis());
        }
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    private void processMessage(Message message) {
        if (message != null) {
            // Messages that are neither RTS control nor RTS data are ignored.
            if (message.isRTSControl()) {
                // The map is updated before the control is acted on, so this endpoint's own
                // controls are recorded even though processControlMessage skips them.
                messageIDToControl.put(message.getMessageID(), message.extractRTSControl());
                processControlMessage(message);
            } else if (message.isRTSData()) {
                // The ID is recorded even when the data is not delivered because the RTS is not
                // active.
                dataMessageIDs.addIfAbsent(message.getMessageID());
                processDataMessage(message);
            }
        }
    }

    private void processControlMessage(Message message) {
        RTSControl rtsControl = message.extractRTSControl();
        if (rtsControl == null || rtsControl.endpointID.equals(MY_ENDPOINT_ID)) {
            // My Endpoint's changes are not processed since they are changed by me
            return;
        }
        // active and park are queued so the event thread changes participants; any other command,
        // such as reject, is written back and passed to listeners here on the callback thread, so
        // it can overtake events still waiting in the queue.
        switch (rtsControl.rtsControlCommand) {
            case active:
                queueEvent(RTSEventContainer.addParticipant(
                        message.getOwner(), rtsControl, message.getLastChanged()));
                break;
            case park:
                queueEvent(RTSEventContainer.removeParticipant(message.getOwner(),
                        rtsControl, message.getLastChanged()));
                break;
            default:
                ConversationFactory.writeBackRTS(rtsConversationID);
                listeners.forEach(listener -> {
                    listener.processControl(rtsConversationID, message.getOwner(), rtsControl, message.getLastChanged());
                });
                break;
        }
    }

    private void processDataMessage(final Message message) {
        // The state is tested on the callback thread, so data arriving while parked or rejected is
        // dropped here instead of queued.
        if (currentState.equals(RTSState.active)) {
            queueEvent(RTSEventContainer.receiveData(message.getOwner(),
                    message.extractRTSData(), message.getLastChanged()));
        }
    }

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType,
            ChangeTarget changeTarget, List<MessageID> messageIDs) {
        // Callbacks for other conversations are ignored.
        if (rtsConversationID.equals(conversation.getConversationID())) {
            switch (changeType) {
                case add:
                    if (ChangeTarget.message.equals(changeTarget)) {
                        // Each added message is listened to and then processed at once, so content
                        // already present when it was added is not missed.
                        messageIDs.forEach(messageID -> {
                            MessageFactory.addChangeListener(this, messageID);
                            processMessage(MessageFactory.getMessage(messageID));
                        });
                    }
                    break;
                case update:
                    // A conversation update may change the moderator or distribution policy, which
                    // decide bridge mode.
                    if (ChangeTarget.conversation.equals(changeTarget)) {
                        checkForBridgeMode();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the conversation owner's federation has only one other member: return that member
     *
     * Else return the first other member with an active control, or null if there is none.
     *
     * @return the bridge endpoint or null
     */
    private EndpointID determineBridgeEndpointID() {
        List<EndpointID> candidateIDs = EndpointFactory.getAllOtherFederationMemberIDs(rtsConversationID.getOwner());
        // With exactly one other member, that member is the bridge whatever its control says, even
        // with no control at all.
        if (candidateIDs.size() == 1) {
            return candidateIDs.get(0);
        }
        // ConcurrentHashMap iteration order is unspecified, so with several active candidates the
        // winner is not fixed; candidates X and Y with X parked and Y active give Y, and none
        // active gives null.
        for (RTSControl rtsControl : messageIDToControl.values()) {
            if (candidateIDs.contains(rtsControl.endpointID)) {
                if (RTSControlCommand.active.equals(rtsControl.rtsControlCommand)) {
                    return rtsControl.endpointID;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized because it runs on the event thread and on conversation callbacks; the two
     * fields are written together.
     */
    private synchronized void checkForBridgeMode() {
        if (!ConversationFactory.isModerator(rtsConversationID, EndpointFactory.getMyFederationID())) {
            // Bridge mode is only possible when this federation is not the moderator
            DistributionPolicy distributionPolicy = ConversationFactory.getDistributionPolicy(rtsConversationID);
            EndpointID endpointID = this.determineBridgeEndpointID();
            if (distributionPolicy != null && endpointID != null) {
                // A bridge endpoint can be recorded with bridge mode off when the policy does not
                // enable replication.
                bridgeModeEnabled = distributionPolicy.isEnableReplication();
                bridgeEndpointID = endpointID;
                return;
            }
        }
        // Reached when this federation is the moderator, no policy exists, or no candidate was
        // found.
        bridgeModeEnabled = false;
        bridgeEndpointID = null;
    }

    @Override
    public void conversationDeleted(Conversation conversation,
            ChangeTarget changeTarget, List<Message> messages,
            List<MessageID> messageIDs) {
        // Only when the RTS conversation itself is deleted
        if (ChangeTarget.conversation.equals(changeTarget) && rtsConversationID.equals(conversation.getConversationID())) {
            // Queued instead of run here, so shutdown happens on the event thread after the events
            // ahead of it.
            queueEvent(RTSEventContainer.leave());
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID,
            ChangeTarget changeTarget, List<Message> messages,
            List<MessageID> messageIDs) {
        // Only when the RTS conversation itself is outcasted
        if (ChangeTarget.conversation.equals(changeTarget) && rtsConversationID.equals(conversationID)) {
            queueEvent(RTSEventContainer.leave());
        }
    }

    @Override
    public void messageChanged(final Message message, final ChangeType changeType,
            final ChangeTarget changeTarget) {
        switch (changeType) {
            case add:
                // add also registers a listener for that message, so its later updates and
                // deletion are reported here.
                MessageFactory.addChangeListener(this, message.getMessageID());
                processMessage(message);
                break;
            case update:
                processMessage(message);
                break;
            default:
                break;
        }
    }

    @Override
    public void messageDeleted(final Message message, final MessageID messageID, final ChangeTarget changeTarget) {
        if (message != null) {
            MessageFactory.removeChangeListener(this, message.getMessageID());
            if (message.isRTSControl()) {
                // Only a control that was being tracked counts; it becomes a removeParticipant
                // event built from the deleted message's control, whatever its command, and
                // without a readable control the map change is just written back.
                if (messageIDToControl.remove(message.getMessageID()) != null) {
                    RTSControl control = message.extractRTSControl();
                    if (control != null) {
                        queueEvent(RTSEventContainer.removeParticipant(message.getOwner(),
                                control, message.getLastChanged()));
                    } else {
                        ConversationFactory.writeBackRTS(rtsConversationID);
                    }
                }
            } else if (dataMessageIDs.remove(message.getMessageID())) {
                ConversationFactory.writeBackRTS(rtsConversationID);
            }
        } else {
            // The message is no longer available, so clean up by its ID
            MessageFactory.removeChangeListener(this, messageID);
            // With the message gone, its ID is removed from whichever collection holds it; the ||
            // skips the data list when the control map had it.
            if (messageIDToControl.remove(messageID) != null
                    || dataMessageIDs.remove(messageID)) {
                ConversationFactory.writeBackRTS(rtsConversationID);
            }
        }
    }

    /**
     * Endpoint changes need no action here; only deletions are handled, in endpointDeleted.
     */
    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType,
            ChangeTarget changeTarget) {
    }

    /**
     * Removes this endpoint's control; purgeFederation also drops that message's listener and a
     * data message owned by the endpoint's federation.
     */
    private void purge(Endpoint endpoint, boolean purgeFederation) {
        EndpointID endpointID = endpoint.getEndpointID();
        FederationID federationID = endpoint.getFederationID();

        // Removing while iterating does not throw on a ConcurrentHashMap key set, and the loop
        // stops at the first control for this endpoint.
        for (MessageID messageID : messageIDToControl.keySet()) {
            RTSControl rtsControl = messageIDToControl.get(messageID);
            if (rtsControl != null && rtsControl.endpointID.equals(endpointID)) {
                messageIDToControl.remove(messageID);
                if (purgeFederation) {
                    MessageFactory.removeChangeListener(this, messageID);
                }
                // The participant is removed and written back here, so the queued event only
                // re-checks bridge mode and notifies listeners. doRemoveParticipant finds nothing
                // left to remove and skips the write-back.
                if (participants.remove(endpointID)) {
                    queueEvent(RTSEventContainer.removeParticipant(federationID, rtsControl, endpoint.getLastChanged()));
                }
                ConversationFactory.writeBackRTS(rtsConversationID);
                break;
            }
        }
        if (purgeFederation) {
            // The copy-on-write list iterates over a snapshot, so removing inside the loop is
            // allowed; only the first data message owned by the federation is removed per call.
            for (MessageID dataMessageID : dataMessageIDs) {
                if (dataMessageID.isOwner(federationID)) {
                    dataMessageIDs.remove(dataMessageID);
                    MessageFactory.removeChangeListener(this, dataMessageID);
                    ConversationFactory.writeBackRTS(rtsConversationID);
                    break;
                }
            }
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // An endpoint deletion keeps the message listener, while a federation deletion removes it
        // and the federation's data message; other targets do nothing.
        switch (changeTarget) {
            case endpoint:
                purge(endpoint, false);
                break;
            case federation:
                purge(endpoint, true);
                break;
        }
    }
}
