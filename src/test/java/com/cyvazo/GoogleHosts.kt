package com.cyvazo

import stubserver.StubServer

/**
 * The settings of the JVM that runs the app by which its https://maps.googleapis.com calls (Places in WebAPI,
 * Directions in ParserTask; URLs unchanged) reach the stand-in server: the HTTPS proxy for that host and a trust
 * store holding the stand-in's certificate. Applied before the app starts (AppTest.startServer): OkHttp reads the
 * trust store when the app builds its client.
 */
object GoogleHosts {
    fun install(server: StubServer) {
        server.startGoogleHttps()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.proxyPort().toString())
        System.setProperty("javax.net.ssl.trustStore", server.trustStore())
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}
