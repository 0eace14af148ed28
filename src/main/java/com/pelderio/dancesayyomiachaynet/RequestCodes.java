package com.pelderio.dancesayyomiachaynet;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents: a new one on each call. */
class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
