package io.miviVia.conversation;

/**
 * Events handled by the RTS event thread. A state that has no case for an event logs it as
 * unexpected.
 */
public enum RTSEvent {
    park,           // ACTIVE: change to PARK and send a park control
    resume,         // PARK: change to ACTIVE and send an active control; ACTIVE: resend the active control
    reject,         // ACTIVE: change to REJECT
    sendData,       // ACTIVE: publish RTS data
    addParticipant, // received active control from another endpoint
    removeParticipant,// received park control, or control removed
    leave,          // shut down the RTS and delete its messages
    shutdown,       // wakes the event thread so it can exit
    sendAuxiliaryData, // send application data with the current state's control command
    receiveData,    // ACTIVE: deliver received data to the listeners
}
