// Insight's default configuration. Override any value in /opt/insight/etc/config.groovy or /opt/insight/etc/config.d/*.groovy;
// an environments { <profile> { ... } } block applies to that profile only.

insight {
    build.version = "@project.version@"
    // the control port that answers status, configuration and control requests ("*" binds every interface)
    host = "*"
    port = 5577
}

worker.count = 4
parser.count = 2

// A base64 encoded 16 bytes AES key enables message encryption, for example "MDEyMzQ1Njc4OTAxMjM0NQ==" (0123456789012345,
// which must not be used). Empty: messages are not encrypted.
messageQueue.secretKey = ""

moab {
    host = "localhost"
    dataPort = 5574
    reliabilityPort = 5575
    mongo {
        host = "localhost"
        port = 27017
        databaseName = "moab"
        username = ""
        password = ""
    }
}

reporting {
    host = "localhost"
    port = 5576
}

mongo {
    host = "localhost"
    port = 27017
    databaseName = "insight"
    username = ""
    password = ""
    // comma separated <host>:<port> list; empty for a single server
    replicaSet = ""
}

archiver {
    schedule = "0 * * * * *"
    dateAlignment = true
}

reliableDelivery.flushLastHandledMessageIdSchedule = "*/10 * * * * *"
