package com.belvovio.ddna.controller.verifiers.nodes;

/** A countersignature: a signature over its parent signature's value. */
public class CounterSignerNode extends SignatureNode {
}
