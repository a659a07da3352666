/*
 * Stands in for the gcsee library: the module com.kodewerk.gcsee.api with the gcsee types the
 * project calls. GCToolKit does the parsing; its parsers are found through ServiceLoader. Requiring
 * com.microsoft.gctoolkit.parser (which exports nothing to this module) makes sure its jar is
 * resolved whenever this module is, e.g. in tests run on the module path.
 */
module com.kodewerk.gcsee.api {
    requires transitive com.microsoft.gctoolkit.api;
    requires com.microsoft.gctoolkit.parser;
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
