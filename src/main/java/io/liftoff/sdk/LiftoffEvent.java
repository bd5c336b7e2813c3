package io.liftoff.sdk;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One queued request to the Liftoff server: the path under /v1/ and its own parameters, with a
 * request id and the time it was recorded. Queued events are stored on disk by serialization.
 */
class LiftoffEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    final String path;
    final Map<String,String> params;
    final String requestId;
    final Date timestamp;

    LiftoffEvent(String path) {
        this(path, new HashMap<String,String>());
    }

    LiftoffEvent(String path, Map<String,String> params) {
        this.path = path;
        this.params = params;
        this.requestId = UUID.randomUUID().toString();
        this.timestamp = new Date();
    }
}
