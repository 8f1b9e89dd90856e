package com.belvovio.ddna.controller.verifiers.nodes;

/** A timestamp token of the report (a signature timestamp or a timestamped file). */
public class TimeStamp extends XMLNode {

    public AccuracyNode accuracy;
}
