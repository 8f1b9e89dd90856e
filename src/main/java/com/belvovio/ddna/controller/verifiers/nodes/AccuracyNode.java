package com.belvovio.ddna.controller.verifiers.nodes;

/** A timestamp's accuracy (RFC 3161 Accuracy). */
public class AccuracyNode {

    private final int seconds;
    private final int millis;
    private final int micros;

    public AccuracyNode(int seconds, int millis, int micros) {
        this.seconds = seconds;
        this.millis = millis;
        this.micros = micros;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getMillis() {
        return millis;
    }

    public int getMicros() {
        return micros;
    }
}
