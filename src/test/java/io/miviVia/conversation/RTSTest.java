/*
 * Drives RTS through ConversationFactory and MessageFactory in the way peers' traffic would
 * arrive, and records what its listener hears in thread-safe lists. start registers a
 * conversation, creates its RTS and attaches the recorder; peer registers a fresh endpoint;
 * publish and put create or update a message in the RTS conversation; ownControl and stored read
 * this process's control message and the stored state. Most events reach the RTS on another
 * thread, so tests wait with await before checking. The tests cover own state changes, peers
 * joining and leaving, data gating, purges, conversation removal, bridge selection and JSON round
 * trips.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RTSTest {

    /**
     * This process's federation, used as owner and moderator of the default test conversation.
     */
    private static final FederationID ME = EndpointFactory.getMyFederationID();
    /**
     * Copy-on-write lists, because the recorder appends from the RTS thread while the test thread
     * polls them.
     */
    private final List<RTSControl> controls = new CopyOnWriteArrayList<>();
    private final List<JSONObject> data = new CopyOnWriteArrayList<>();

    /**
     * Waits for the event thread, at most five seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test with "timed out" once 5000 ms pass without the
        // condition holding.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Records every data and control callback and ignores conversation, federation and time, so
     * tests count callbacks through the list sizes.
     */
    private final RTSListener recorder = new RTSListener() {
        @Override
        public void processData(ConversationID conversationID, FederationID federationID, JSONObject json, long when) {
            data.add(json);
        }

        @Override
        public void processControl(ConversationID conversationID, FederationID federationID, RTSControl rtsControl, long when) {
            controls.add(rtsControl);
        }
    };

    /**
     * Each test gets empty lists, because JUnit creates a new test instance for each test method
     * by default.
     */
    private RTS start(Conversation conversation) {
        ConversationFactory.addConversation(conversation);
        RTS rts = ConversationFactory.createRTS(conversation.getConversationID());
        rts.addRTSListener(recorder);
        return rts;
    }

    private RTS start() {
        // A conversation owned and moderated by this process, with replication off so no bridge
        // endpoint is used.
        return start(new Conversation(new ConversationID(ME, UUID.randomUUID()), ME, new DistributionPolicy(false)));
    }

    private static Endpoint peer(FederationID federationID) {
        // Registering the endpoint lets EndpointFactory lookups and listeners see it as a known
        // peer.
        Endpoint endpoint = new Endpoint(EndpointID.random(), federationID, MiviVia.getSystemCurrentTimeMillis());
        EndpointFactory.addEndpoint(endpoint);
        return endpoint;
    }

    private static BodyPart control(Endpoint endpoint, RTSControlCommand command) {
        return new BodyPart(new RTSControl(endpoint.getEndpointID(), command, null));
    }

    private static MessageID publish(RTS rts, FederationID owner, BodyPart bodyPart) {
        MessageID messageID = new MessageID(owner, UUID.randomUUID());
        // Creating a message in the RTS conversation is how a peer's new control or data arrives.
        MessageFactory.createMessage(rts.rtsConversationID, messageID, new HyperContent(bodyPart), MiviVia.getSystemCurrentTimeMillis());
        return messageID;
    }

    private static void put(MessageID messageID, BodyPart bodyPart) {
        // Notify is set, so the message's registered listeners hear the update.
        MessageFactory.handlePutHyperContent(messageID, new HyperContent(bodyPart), MiviVia.getSystemCurrentTimeMillis(), true);
    }

    private static RTSControl ownControl(RTS rts) {
        // This process's own control as last written to its control message.
        return MessageFactory.getMessage(rts.controlMessageID).extractRTSControl();
    }

    private static RTSState stored(RTS rts) {
        // Reads the state from the stored copy rather than the live RTS, to check that changes are
        // written back.
        return ConversationFactory.loadRTS(rts.rtsConversationID).currentState;
    }

    @Test
    void createRTSStartsActiveAndWritesBack() {
        RTS rts = start();
        // A new RTS is active at once, and its stored copy carries the same data message ID.
        assertEquals(RTSState.active, stored(rts));
        assertEquals(rts.dataMessageID, ConversationFactory.loadRTS(rts.rtsConversationID).dataMessageID);
        assertEquals(RTSControlCommand.active, ownControl(rts).rtsControlCommand);
    }

    @Test
    void ownEventsChangeStateAndPublishControls() throws Exception {
        RTS rts = start();
        AtomicInteger published = new AtomicInteger();
        // Counts every update of the control message, so the test can tell how many controls were
        // published.
        MessageFactory.addChangeListener(new MessageChangeListener() {
            @Override
            public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
                published.incrementAndGet();
            }

            @Override
            public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
            }
        }, rts.controlMessageID);
        JSONObject sent = new JSONObject().put("n", 1);
        rts.queueEvent(RTSEventContainer.sendData(sent));
        rts.queueEvent(RTSEventContainer.park());
        // sendData and park are queued in order, so waiting for the park control means both have
        // been handled.
        await(() -> ownControl(rts).rtsControlCommand == RTSControlCommand.park);
        assertEquals(RTSState.park, stored(rts));

        // sendData is refused in park; auxiliary data goes out with the park command.
        rts.queueEvent(RTSEventContainer.sendData(new JSONObject().put("n", 2)));
        JSONObject parkedAux = new JSONObject().put("a", 1);
        rts.queueEvent(RTSEventContainer.sendAuxiliaryData(parkedAux));
        // Compared by identity, since the same JSONObject is expected on the published control.
        await(() -> ownControl(rts).auxiliaryData == parkedAux);
        assertEquals(RTSControlCommand.park, ownControl(rts).rtsControlCommand);
        // The data message still holds the first payload, so the sendData queued while parked
        // changed nothing.
        assertSame(sent, MessageFactory.getMessage(rts.dataMessageID).extractRTSData());

        rts.queueEvent(RTSEventContainer.resume());
        await(() -> ownControl(rts).rtsControlCommand == RTSControlCommand.active);
        assertEquals(RTSState.active, stored(rts));

        // Resume while active resends the control; reject sends none.
        int before = published.get();
        rts.queueEvent(RTSEventContainer.resume());
        rts.queueEvent(RTSEventContainer.reject());
        JSONObject rejectedAux = new JSONObject().put("a", 2);
        rts.queueEvent(RTSEventContainer.sendAuxiliaryData(rejectedAux));
        await(() -> ownControl(rts).auxiliaryData == rejectedAux);
        // Two publications: one from the repeated resume and one from the auxiliary data, which
        // carries the reject command.
        assertEquals(before + 2, published.get());
        assertEquals(RTSControlCommand.reject, ownControl(rts).rtsControlCommand);
        assertEquals(RTSState.reject, stored(rts));
    }

    @Test
    void peerJoinsAndLeaves() throws Exception {
        RTS rts = start();
        Endpoint peer = peer(FederationID.random());
        MessageID message = publish(rts, peer.getFederationID(), control(peer, RTSControlCommand.active));
        // A peer's active control adds its endpoint to the participants.
        await(() -> controls.size() == 1);
        assertTrue(rts.participants.contains(peer.getEndpointID()));

        put(message, control(peer, RTSControlCommand.park));
        await(() -> controls.size() == 2);
        // Park takes the peer out of the participants.
        assertFalse(rts.participants.contains(peer.getEndpointID()));

        put(message, control(peer, RTSControlCommand.active));
        await(() -> controls.size() == 3);
        assertTrue(rts.participants.contains(peer.getEndpointID()));

        // Deleting the peer's control message is heard as a fourth control and also removes the
        // peer.
        ConversationFactory.deleteMessagesFromConversation(rts.rtsConversationID, List.of(message), 0);
        await(() -> controls.size() == 4);
        assertFalse(rts.participants.contains(peer.getEndpointID()));

        // Another command skips the queue: the listener hears it before createMessage returns.
        publish(rts, peer.getFederationID(), control(peer, RTSControlCommand.reject));
        // Index 4 is the fifth control, after the four awaited above.
        assertEquals(RTSControlCommand.reject, controls.get(4).rtsControlCommand);
    }

    @Test
    void peerDataReachesListenersOnlyWhileActive() throws Exception {
        RTS rts = start();
        // Data from a message owned by another federation reaches the recorder while active,
        // without any peer endpoint being registered.
        MessageID message = publish(rts, FederationID.random(), new BodyPart(new JSONObject().put("n", 1)));
        await(() -> data.size() == 1);
        assertEquals(1, data.get(0).getInt("n"));

        rts.queueEvent(RTSEventContainer.park());
        await(() -> rts.currentState == RTSState.park);
        put(message, new BodyPart(new JSONObject().put("n", 2)));
        rts.queueEvent(RTSEventContainer.resume());
        await(() -> ownControl(rts).rtsControlCommand == RTSControlCommand.active);
        // Still one entry: the n=2 update arrived while parked and was not delivered, even after
        // resume.
        assertEquals(1, data.size());
    }

    @Test
    void deletedEndpointAndFederationArePurged() throws Exception {
        RTS rts = start();
        Endpoint one = peer(FederationID.random());
        Endpoint two = peer(FederationID.random());
        MessageID oneControl = publish(rts, one.getFederationID(), control(one, RTSControlCommand.active));
        MessageID twoControl = publish(rts, two.getFederationID(), control(two, RTSControlCommand.active));
        MessageID twoData = publish(rts, two.getFederationID(), new BodyPart(new JSONObject()));
        // Two controls and one data message are recorded before any deletion.
        await(() -> controls.size() == 2 && data.size() == 1);

        EndpointFactory.deleteEndpoint(one.getEndpointID());
        // One endpoint is deleted alone and the other with its whole federation, and the test
        // waits for two more control callbacks.
        EndpointFactory.deleteFederation(two.getFederationID());
        await(() -> controls.size() == 4);
        assertTrue(rts.participants.isEmpty());
        String json = rts.toJSON().toString();
        for (MessageID messageID : List.of(oneControl, twoControl, twoData)) {
            // The serialized RTS no longer mentions any of the purged messages.
            assertFalse(json.contains(messageID.uuid().toString()), json);
        }
    }

    @Test
    void deletingOrOutcastingTheConversationLeaves() throws Exception {
        // Both removal paths are checked with the same steps.
        for (boolean outcast : new boolean[]{false, true}) {
            RTS rts = start();
            ConversationID id = rts.rtsConversationID;
            if (outcast) {
                ConversationFactory.outcastConversation(id);
            } else {
                ConversationFactory.deleteConversation(id);
            }
            // Waits until no thread named "RTS - " plus the conversation ID remains.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RTS - " + id)));
            // Removal also drops the stored RTS and both of its own messages.
            assertNull(ConversationFactory.loadRTS(id));
            assertNull(MessageFactory.getMessage(rts.controlMessageID));
            assertNull(MessageFactory.getMessage(rts.dataMessageID));
        }
    }

    @Test
    void bridgeModeFollowsModeratorPolicyAndActiveControls() throws Exception {
        FederationID owner = FederationID.random();
        // The only other member of the owner federation, so it is the one candidate for bridge.
        Endpoint bridge = peer(owner);
        Conversation conversation = new Conversation(new ConversationID(owner, UUID.randomUUID()), owner, new DistributionPolicy(true));
        RTS rts = start(conversation);
        // Replication is on and another federation moderates, so once the RTS has worked this out
        // on its thread it picks that member as bridge.
        await(rts::isBridgeModeEnabled);
        assertEquals(bridge.getEndpointID(), rts.getBridgeEndpointID());

        // Replication off keeps the bridge endpoint but disables the mode.
        conversation.setDistributionPolicy(new DistributionPolicy(false));
        ConversationFactory.updateConversation(conversation);
        // No await here: the change has to be visible as soon as updateConversation returns.
        assertFalse(rts.isBridgeModeEnabled());
        assertEquals(bridge.getEndpointID(), rts.getBridgeEndpointID());

        // With two other members, the one with an active control is the bridge.
        Endpoint second = peer(owner);
        conversation.setDistributionPolicy(new DistributionPolicy(true));
        ConversationFactory.updateConversation(conversation);
        // With two candidates and no active control yet, no bridge is chosen.
        assertNull(rts.getBridgeEndpointID());
        publish(rts, owner, control(second, RTSControlCommand.active));
        // An active control from the second member makes it the bridge.
        await(() -> second.getEndpointID().equals(rts.getBridgeEndpointID()));
        assertTrue(rts.isBridgeModeEnabled());

        conversation.setModerator(ME);
        ConversationFactory.updateConversation(conversation);
        // Once this process's federation moderates, there is no bridge.
        assertNull(rts.getBridgeEndpointID());
    }

    @Test
    void jsonRoundTripDropsUnknownParticipantsAndKeepsActiveForBadState() throws Exception {
        RTS rts = start();
        Endpoint peer = peer(FederationID.random());
        publish(rts, peer.getFederationID(), control(peer, RTSControlCommand.active));
        MessageID dataMessage = publish(rts, peer.getFederationID(), new BodyPart(new JSONObject()));
        rts.queueEvent(RTSEventContainer.park());
        // Waits until the peer's control and data are recorded and the RTS is parked, so the JSON
        // reflects participants, tracked data and the parked state.
        await(() -> controls.size() == 1 && data.size() == 1 && rts.currentState == RTSState.park);
        JSONObject json = rts.toJSON();
        // similar compares JSON content, so fromJSON followed by toJSON must reproduce the same
        // document.
        assertTrue(json.similar(RTS.fromJSON(json).toJSON()), json.toString());

        EndpointFactory.deleteEndpoint(peer.getEndpointID());
        // The peer is deleted first so it is unknown on restore, and replacing the "d" entry with
        // an unreadable value must still leave the state active.
        RTS loaded = RTS.fromJSON(json.put("d", "unreadable"));
        assertTrue(loaded.participants.isEmpty());
        assertEquals(RTSState.active, loaded.currentState);

        // Once begun, the restored RTS hears updates of the data messages it tracks; the parked
        // original drops them.
        loaded.addRTSListener(recorder);
        // begin is needed before the restored RTS hears message updates.
        loaded.begin();
        put(dataMessage, new BodyPart(new JSONObject().put("n", 3)));
        // A second entry shows the loaded RTS still tracks the data message after its sender was
        // deleted.
        await(() -> data.size() == 2);
    }
}
