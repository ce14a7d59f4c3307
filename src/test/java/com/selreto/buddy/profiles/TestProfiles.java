/*
 * Builds Profile objects for tests: local gives a non-remote profile with one device holding one
 * UDP connection of port type P1194, and make takes any connections and a system id. Each profile
 * gets a random UUID as its id, so equal names still give distinct profiles.
 */
package com.selreto.buddy.profiles;

import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Device;
import com.selreto.buddy.datasets.profiles.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Profiles made for the tests. */
public final class TestProfiles {
    private TestProfiles() {}

    public static Profile local(String name, String address) {
        return make(name, false, "", new Connection(address, Connection.ProtocolType.UDP, Connection.PortType.P1194, 0));
    }

    public static Profile make(String name, boolean remote, String systemId, Connection... connections) {
        // The lists are copied into ArrayList because List.of returns unmodifiable lists.
        return new Profile(UUID.randomUUID().toString(), name, "", new ArrayList<>(List.of(new Device("", new ArrayList<>(List.of(connections))))),
                remote, new Date(), "", systemId, Profile.OCSPPolicyType.None);
    }
}
