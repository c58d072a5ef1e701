/*
 * Parses the header lines after an SSDP start line, keeping the LOCATION, USN and NTS values, and
 * rejects the packet when LOCATION or USN is missing. Discovery then reads the host from LOCATION,
 * the UUID part of USN, and whether NTS marks a byebye.
 */
package be.jalrovan.doip.audioip.upnp;

import be.jalrovan.doip.audioip.upnp.exceptions.InvalidDiscoveryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class DiscoveryResult {
    private String mLocation = null;
    private String mUSN = null;
    private String mNTS = null;

    DiscoveryResult(BufferedReader br) throws InvalidDiscoveryException {
        String line;
        String[] list;

        try {
            // Header names match case-insensitively, and splitting with limit 2 keeps later colons
            // in the value, such as those in a LOCATION URL. A line without a colon, including the
            // blank line ending the headers, matches nothing. A repeated header overwrites the
            // earlier value.
            while ((line = br.readLine()) != null) {
                // Read until the end
                list = line.split(":", 2);

                if (list[0].equalsIgnoreCase("location")) {
                    setLocation(list[1]);
                } else if (list[0].equalsIgnoreCase("usn")) {
                    setUSN(list[1]);
                } else if (list[0].equalsIgnoreCase("nts")) {
                    setNTS(list[1]);
                }
            }
        } catch (IOException e) {
            throw new InvalidDiscoveryException();
        }

        // We need at least a location header and a usn to be able to use the object
        if ((mLocation == null) || (mUSN == null)) {
            throw new InvalidDiscoveryException();
        }
    }

    private void setNTS(String nts) {
        mNTS = nts.trim();
    }

    private void setUSN(String usn) {
        mUSN = usn.trim();
    }

    private void setLocation(String location) {
        mLocation = location.trim();
    }

    String getHost() throws InvalidDiscoveryException {
        try {
            URL url = new URL(mLocation);
            return url.getHost();
        } catch (MalformedURLException e) {
        } catch (Exception e) {
        }

        throw new InvalidDiscoveryException();
    }

    /**
     * Returns the text between the first and second colon, so uuid:abc::urn:x gives abc, and a USN
     * without a colon throws.
     */
    Object getUUID() throws InvalidDiscoveryException {
        try {
            // format: uuid:1234567-89abcdef-0000-0000-000000000000
            return mUSN.split(":")[1];
        } catch (Exception e) {
            throw new InvalidDiscoveryException();
        }
    }

    /**
     * Compares the trimmed NTS value case-sensitively, so ssdp:alive returns false.
     */
    boolean isByeByeNotify() {
        // There is no NTS for M-Search result
        if (mNTS == null) return false;

        return mNTS.equals("ssdp:byebye");
    }
}
