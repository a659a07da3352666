/*
 * Stands in for the gcsee library: the module com.kodewerk.gcsee.api with the gcsee types the
 * project calls. GCToolKit does the parsing; its parsers are found through ServiceLoader, which
 * binds com.microsoft.gctoolkit.parser when its jar is on the module path.
 */
module com.kodewerk.gcsee.api {
    requires transitive com.microsoft.gctoolkit.api;
    requires java.logging;

    uses com.microsoft.gctoolkit.message.DataSourceParser;
    uses com.microsoft.gctoolkit.jvm.Diarizer;

    exports com.kodewerk.gcsee.aggregator;
    exports com.kodewerk.gcsee.event;
    exports com.kodewerk.gcsee.event.g1gc;
    exports com.kodewerk.gcsee.event.generational;
    exports com.kodewerk.gcsee.event.jvm;
    exports com.kodewerk.gcsee.event.zgc;
    exports com.kodewerk.gcsee.jvm;
    exports com.kodewerk.gcsee.message;
    exports com.kodewerk.gcsee.parser;
    exports com.kodewerk.gcsee.time;
}
