// Stand-in for NuVotifier's vote (com.vexsoftware.votifier.model.Vote), not the real thing.
package com.vexsoftware.votifier.model;

/** A vote a player cast on a server list site. */
public class Vote {
    private final String serviceName;
    private final String username;
    private final String address;
    private final String timeStamp;

    public Vote(String serviceName, String username, String address, String timeStamp) {
        this.serviceName = serviceName;
        this.username = username;
        this.address = address;
        this.timeStamp = timeStamp;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUsername() {
        return username;
    }

    public String getAddress() {
        return address;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
