package be.jalrovan.doip.ethernet.cloud.connection;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Solves load balanced domains. It will make sure that traffic spreads over different servers
 */
class DnsLoadBalancingResolver {
    private static DnsLoadBalancingResolver instance;

    private static Random randomGenerator = new Random();

    private Map domainMap = new TreeMap();

    protected DnsLoadBalancingResolver() {
    }
    /**
     * Resolves a given domain and hostname to a host from the list of domains.
     *
     * If the hostname in the list is not a fully qualified domain, it will resolve it and choose the next one.
     *
     * If the hostname in the list is a fully qualified domain, it will return right away
     *
     * @param subDomain Sub domain to resolve (e.g. gateway )
     * @param domain    Domain to resolve to, starting with a dot
     * @return A string with the resolved host
     * @throws MalformedURLException when the names are invalid or cannot be resolved
     */
    String getResolvedHostForSubDomain(String subDomain, String domain) throws MalformedURLException {
        String fullDomain = subDomain + domain;

        try {
            if (subDomain == null || domain == null || subDomain.contains(" ") || domain.contains(" ")) {
                throw new MalformedURLException("Bad name " + subDomain + " for " + domain);
            } else if (subDomain.endsWith("vendor.example")) {
                // fully qualified domain, requires no resolving, return as it is
                return subDomain;
            } else if (subDomain.startsWith("192.168")) {
                return subDomain;
            } else if (domain.equals("") || subDomain.equals("")) {
                throw new MalformedURLException("Domain cannot be empty: " + fullDomain);
            } else if (subDomain.endsWith(".") || !domain.startsWith(".")) {
                throw new MalformedURLException("Domain has bad formatting: " + fullDomain);
            }

            InetAddress[] addresses = getAllByName(fullDomain);
            int serverIndex = findNextServerIndex(addresses, fullDomain);

            return subDomain + (serverIndex + 1) + domain;
        } catch (UnknownHostException e) {
            throw new MalformedURLException("Something went wrong resolving name " + subDomain + " for " + domain);
        }
    }

    protected InetAddress[] getAllByName(String fullDomain) throws UnknownHostException {
        return InetAddress.getAllByName(fullDomain);
    }

    /**
     * Finds the next server index based on a random hit
     * @param addresses             All the possible addresses to resolve to
     * @param fullDomain            Fully qualified domain of the list
     * @return The servers index in the domain list
     */
    private int findNextServerIndex(InetAddress[] addresses, String fullDomain) {
        ServerList serverIndices = (ServerList) domainMap.get(fullDomain);

        if (serverIndices == null) {
            serverIndices = new ServerList(addresses.length);
            domainMap.put(fullDomain, serverIndices);
        }

        // adapt the serverIndices to the current number of addresses, so that a
        // server can hook/unhook while the cu tries to reconnect
        serverIndices.resize(addresses.length);

        if (serverIndices.isEmpty()) {
            serverIndices.reset();
        }
        // discover the next child

        // get a random server from the list
        int nextIndex = (Integer) serverIndices.get(randomGenerator.nextInt(
                serverIndices.size()));
        // remove randomly chosen child
        serverIndices.remove(Integer.valueOf(nextIndex));

        return nextIndex;
    }

    static DnsLoadBalancingResolver getInstance() {
        if (instance == null) {
            instance = new DnsLoadBalancingResolver();
        }
        return instance;
    }

    private static class ServerList extends ArrayList {
        private int originalSize;

        ServerList(int size) {
            super(size);
            originalSize = size;
            reset();
        }

        void resize(final int newSize) {
            // make sure the list is resized
            if (newSize > originalSize) {
                // the old size needs to be appended to
                for (int i = originalSize; i < newSize; i++) {
                    this.add(i);
                }
            } else if (originalSize > newSize) {
                // reduce the amount of contents, otherwise a host might be resolved which has been removed
                for (int i = 0; i < this.size(); i++) {
                    if ((Integer) this.get(i) >= newSize) {
                        this.subList(i, this.size()).clear();
                        break;
                    }
                }
            }

            // keep the new size
            if (originalSize != newSize)
                originalSize = newSize;
        }

        void reset() {
            for (int i = 0; i < originalSize; i++) {
                this.add(i);
            }
        }
    }

}
