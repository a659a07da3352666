/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the base of the object an Aggregator
 * fills. It asks nothing of its subclasses.
 */
package com.kodewerk.gcsee.aggregator;

public abstract class Aggregation {
}
