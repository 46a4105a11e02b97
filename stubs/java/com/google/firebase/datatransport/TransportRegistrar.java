// Stand-in for Firebase's TransportRegistrar: a plain transport factory for the legacy or the current
// destination. No transport is sent anywhere.
package com.google.firebase.datatransport;

import components.ComponentSource;

public final class TransportRegistrar {
    public final String destination;

    public TransportRegistrar(String destination) { this.destination = destination; }

    public static Object legacyTransportFactory(ComponentSource container) { return new TransportRegistrar("legacy"); }

    public static Object transportFactory(ComponentSource container) { return new TransportRegistrar("current"); }
}
