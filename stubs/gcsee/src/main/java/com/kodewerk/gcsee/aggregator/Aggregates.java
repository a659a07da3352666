/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): names the event sources an Aggregator
 * listens to. Kept at run time, so a runner can read it and register the aggregator on each
 * source's channel (EventSource.toChannel).
 */
package com.kodewerk.gcsee.aggregator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aggregates {
    EventSource[] value();
}
