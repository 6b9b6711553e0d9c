package ru.cyvovex.slauncher.http.environment;

import java.util.List;

/**
 * Where resources are fetched from: the host name that replaces its key in resource URLs, the
 * mirror zones and URL protocols (such as "https://") in the order they are tried, and the user
 * agent. The zone and protocol in force are kept, so a working pair serves later downloads.
 */
public class HttpEnvironment {

    private final String hostname;
    private final String hostnameKey;
    private final List<String> zones;
    private final List<String> protocols;
    private final String userAgent;
    private int zoneIndex;
    private int protocolIndex;

    public HttpEnvironment(
            String hostname, String hostnameKey,
            List<String> zones, List<String> protocols,
            String userAgent
    ) {
        this.hostname = hostname;
        this.hostnameKey = hostnameKey;
        this.zones = zones;
        this.protocols = protocols;
        this.userAgent = userAgent;
    }

    public String getHostname() {
        return hostname;
    }

    public String getHostnameKey() {
        return hostnameKey;
    }

    public List<String> getZones() {
        return zones;
    }

    public String getZone() {
        return zones.get(zoneIndex);
    }

    public void setZoneIndex(int zoneIndex) {
        this.zoneIndex = zoneIndex;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public String getProtocol() {
        return protocols.get(protocolIndex);
    }

    public void setProtocolIndex(int protocolIndex) {
        this.protocolIndex = protocolIndex;
    }

    public String getUserAgent() {
        return userAgent;
    }

}
