/*
 * Reports that a host was lost, with its address, a CAUSE value and a flag for single-point host
 * loss. The two-argument constructor sets the flag to false, and the three-argument constructor
 * takes it explicitly.
 */
package be.jalrovan.audiointerface.event;

public class HostDisconnectedEvent implements AudioEvent {

    private final String hostAddress;
    private final CAUSE cause;
    private final boolean isSinglePointHostLost;

    /**
     * The possible reasons a host is reported as disconnected. The constant names are used as they
     * stand.
     */
    public enum CAUSE {
        WRITER_EXECPTION,
        LOST_AFTER_DISCOVERY,
        UPNP_SUBSCRIPTION_LOST,
        IMPOSTER_PLAYER
    }

    public HostDisconnectedEvent(CAUSE cause, String hostAddress) {
        this.hostAddress = hostAddress;
        this.cause = cause;
        // Defaults to false for callers that do not state whether the host was a single point of
        // loss.
        this.isSinglePointHostLost = false;
    }

    public HostDisconnectedEvent(CAUSE cause, String hostAddress, boolean isSinglePointHostLost) {
        this.hostAddress = hostAddress;
        this.cause = cause;
        this.isSinglePointHostLost = isSinglePointHostLost;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public CAUSE getCause() {
        return cause;
    }

    public boolean isSinglePointHostLost() {
        return isSinglePointHostLost;
    }
}
