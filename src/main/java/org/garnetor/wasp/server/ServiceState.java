package org.garnetor.wasp.server;

/**
 * The state of a service instance: disabled (serves no call), stopped (its object is made by the
 * next call) or started.
 */
public final class ServiceState {

    public static final ServiceState Disabled = new ServiceState(0, "disabled");

    public static final ServiceState Stopped = new ServiceState(1, "stopped");

    public static final ServiceState Started = new ServiceState(2, "started");

    private final int value;

    private final String name;

    private ServiceState(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof ServiceState && ((ServiceState) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return name;
    }
}
