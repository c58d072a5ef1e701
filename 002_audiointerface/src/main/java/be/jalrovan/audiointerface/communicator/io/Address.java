package be.jalrovan.audiointerface.communicator.io;

/**
 * Equality and hash code depend only on the uri (the host as text), so addresses for the same host
 * are interchangeable as keys.
 */
public class Address {

    /**
     * Shared wildcard address that writers compare against to pick a destination themselves.
     */
    public static final Address ANY = new Address("ANY");

    private final String uri;

    public Address(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Address)) return false;

        Address address = (Address) o;

        return uri != null ? uri.equals(address.uri) : address.uri == null;

    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    public String getUri() {
        return uri;
    }

    /**
     * False for a null uri, though equals still treats two null-uri addresses as equal.
     */
    public boolean isSet() {
        return uri != null;
    }

}
