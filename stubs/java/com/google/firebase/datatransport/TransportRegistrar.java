// Stand-in for Firebase's TransportRegistrar: a plain transport factory for the legacy (a) or the current (b)
// destination. No transport is sent anywhere.
package com.google.firebase.datatransport;

import components.ComponentSource;

public final class TransportRegistrar {
    public final String destination;

    public TransportRegistrar(String destination) { this.destination = destination; }

    public static Object a(ComponentSource container) { return new TransportRegistrar("legacy"); }

    public static Object b(ComponentSource container) { return new TransportRegistrar("current"); }
}
