package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path
import java.util.IdentityHashMap

/**
 * The entry point of the configuration library: parse `.conf` text/files into [ConfObject]
 * documents.
 */
public object Conf {
    public fun parse(text: String): ConfObject = ConfParser(text).parseDocument()

    /**
     * Decodes the file as UTF-8; malformed bytes make this throw.
     */
    public fun parse(path: Path): ConfObject = parse(Files.readString(path))

    /** Parses [text] like [parse], also exposing where each node landed in the source. */
    internal fun parseWithSpans(text: String): Pair<ConfObject, Map<ConfValue, IntRange>> {
        // Keyed by identity, so two equal values at different places in the text keep separate
        // spans.
        val spans = IdentityHashMap<ConfValue, IntRange>()
        return ConfParser(text, spans).parseDocument() to spans
    }
}
