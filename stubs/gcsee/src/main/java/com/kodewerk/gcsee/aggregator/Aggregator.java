/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the base of an event aggregator. A
 * subclass registers one handler per event class; receive finds the handler of the event's own
 * class, or else of its nearest registered superclass, so a handler for an abstract class such as
 * G1GCPauseEvent gets every subclass. Events with no handler are dropped. Handlers run on the
 * caller's thread.
 */
package com.kodewerk.gcsee.aggregator;

import com.kodewerk.gcsee.event.jvm.JVMEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class Aggregator<A extends Aggregation> {

    private final A aggregation;
    private final Map<Class<?>, Consumer<? super JVMEvent>> handlers = new HashMap<>();

    protected Aggregator(final A aggregation) {
        this.aggregation = aggregation;
    }

    /** The object the handlers fill. */
    public A aggregation() {
        return aggregation;
    }

    /** Sends events of {@code eventClass} (and its subclasses without a handler of their own) to {@code handler}. */
    @SuppressWarnings("unchecked")
    protected <E extends JVMEvent> void register(final Class<E> eventClass, final Consumer<? super E> handler) {
        handlers.put(eventClass, event -> ((Consumer<JVMEvent>) handler).accept(event));
    }

    /** Hands {@code event} to the handler of its class or nearest registered superclass. */
    public void receive(final JVMEvent event) {
        if (event == null) return;
        for (Class<?> c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Consumer<? super JVMEvent> handler = handlers.get(c);
            if (handler != null) {
                handler.accept(event);
                return;
            }
        }
    }
}
