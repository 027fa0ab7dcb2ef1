/*
 * Hears additions, updates and deletions of endpoints, with the kind of object concerned.
 */
package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public interface EndpointChangeListener {

    void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget);

    void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget);
}
