package io.miviVia.policy;

/**
 * How a conversation is distributed; replication decides whether a bridge endpoint is used.
 */
public final class DistributionPolicy {

    private final boolean enableReplication;

    public DistributionPolicy(boolean enableReplication) {
        this.enableReplication = enableReplication;
    }

    public boolean isEnableReplication() {
        return enableReplication;
    }
}
