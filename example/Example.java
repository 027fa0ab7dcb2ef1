/*
 * Registers Calculator's annotated methods in a command table and puts a RemoteShell over it. It
 * then runs sample lines through MiviVia.processRemoteCommand and prints each result, followed by
 * a few well-known application look-ups. Last, it registers a conversation moderated by this
 * federation and starts this endpoint's RTS in it. It adds a peer endpoint plus a message carrying
 * that peer's active control, queues a park event, and waits until the RTS reports park with a
 * participant.
 */
import io.miviVia.MiviVia;
import io.miviVia.cli.Command;
import io.miviVia.cli.CommandTable;
import io.miviVia.cli.RemoteShell;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTS;
import io.miviVia.conversation.RTSControl;
import io.miviVia.conversation.RTSControlCommand;
import io.miviVia.conversation.RTSEventContainer;
import io.miviVia.conversation.RTSState;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.subscription.WellKnownApplications;

import java.util.List;
import java.util.UUID;

/**
 * A caller of the library: its own shell commands served as remote commands, a few look-ups of
 * well-known applications, and an RTS that a peer joins.
 */
public class Example {

    public static class Calculator {

        /**
         * For the arguments 2 and 3 the header reads "adding 2 and 3".
         */
        @Command(header = "adding %d and %d")
        public int add(int a, int b) {
            return a + b;
        }

        /**
         * As a varargs form it matches any argument count, zero included, and a quoted text stays
         * one token: words one "two three" gives [one, two three].
         */
        @Command
        public List<String> words(String... words) {
            return List.of(words);
        }
    }

    public static void main(String[] args) throws Exception {
        CommandTable table = new CommandTable();
        table.addHandler(new Calculator(), "");
        new RemoteShell(table, List.of("ExampleShell"));
        // Against the table, add 2 3 matches the two-int form, add 2 x fails converting x to int,
        // and nope is an unknown name.
        for (String line : List.of(" ? ", "?help", "add 2 3", "words one \"two three\"", "add 2 x", "nope")) {
            System.out.println("> " + line + "\n" + MiviVia.getInstance().processRemoteCommand(line));
        }

        System.out.println(WellKnownApplications.THING + " -> " + WellKnownApplications.getTagID(WellKnownApplications.THING));
        System.out.println("unregistered -> " + WellKnownApplications.getTagID("no such application"));
        System.out.println(WellKnownApplications.getTagID(WellKnownApplications.STAR_TALK) + " -> "
                + WellKnownApplications.getApplicationType(WellKnownApplications.getTagID(WellKnownApplications.STAR_TALK)));

        FederationID me = EndpointFactory.getMyFederationID();
        ConversationID conversationID = new ConversationID(me, UUID.randomUUID());
        ConversationFactory.addConversation(new Conversation(conversationID, me, new DistributionPolicy(false)));
        // The conversation must be registered first or createRTS throws; it stores this endpoint's
        // control and data messages before the RTS begins.
        RTS rts = ConversationFactory.createRTS(conversationID);
        // A peer's endpoint and its active control enter as a transport would hand them in.
        Endpoint peer = new Endpoint(EndpointID.random(), FederationID.random(), MiviVia.getSystemCurrentTimeMillis());
        EndpointFactory.addEndpoint(peer);
        MessageFactory.createMessage(conversationID, new MessageID(peer.getFederationID(), UUID.randomUUID()),
                new HyperContent(new BodyPart(new RTSControl(peer.getEndpointID(), RTSControlCommand.active, null))),
                MiviVia.getSystemCurrentTimeMillis());
        rts.queueEvent(RTSEventContainer.park());
        // Polls every 10 ms because the park event is handled on the RTS event thread, not on this
        // one.
        while (rts.currentState != RTSState.park || rts.participants.isEmpty()) {
            Thread.sleep(10);
        }
        System.out.println("RTS state " + rts.currentState + ", participants " + rts.participants);
        // Deleting the conversation makes the RTS leave, which ends its event thread.
        ConversationFactory.deleteConversation(conversationID);
    }
}
