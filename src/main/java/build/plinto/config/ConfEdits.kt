package build.plinto.config

/**
 * Surgical textual edits on `.conf` documents: the result is the given text itself with a
 * localized replacement/insertion/removal, never a re-serialization. Comments, blank lines,
 * key ordering and the original formatting of everything untouched survive byte for byte.
 *
 * Spans come from the same parse as the values, so "replace the value of `coordinates`" cannot
 * hit the wrong text however the file is laid out. All operations validate the document through
 * [Conf] first and fail with [ConfException] on anything they do not understand instead of
 * guessing.
 */
public object ConfEdits {
    /**
     * Replaces the value of [key] with [value], rendered through [format]. A missing key is
     * added as a new entry.
     */
    public fun setValue(text: String, key: String, value: String): String {
        val (root, spans) = Conf.parseWithSpans(text)
        // CRLF anywhere in the text makes every inserted line break CRLF.
        val existing = root[key] ?: return addEntry(text, root, spans, "$key = ${format(value)}",
            if ("\r\n" in text) "\r\n" else "\n")
        if (existing !is ConfString) throw ConfException("'$key' must be a plain value", existing.position)
        val span = spans.getValue(existing)
        // Spans are inclusive, hence last + 1.
        return text.substring(0, span.first) + format(value) + text.substring(span.last + 1)
    }

    /**
     * Appends [item] to the list at [key]. A missing key creates a one-item list.
     *
     * In a multi-line list the entry follows the style of the last element — a comma after it
     * when the file uses commas or none at all when it does not, so either flavour re-parses
     * cleanly under [Conf.parse]. An inline list is extended on the same line.
     */
    public fun appendToList(text: String, key: String, item: String): String {
        val (root, spans) = Conf.parseWithSpans(text)
        val newline = if ("\r\n" in text) "\r\n" else "\n"
        val existing = root[key]
        if (existing == null) return addEntry(text, root, spans, "$key = [${format(item)}]", newline)
        if (existing !is ConfList) throw ConfException("'$key' must be a list [ ... ]", existing.position)
        val span = spans.getValue(existing)
        val last = existing.items.lastOrNull()?.let(spans::getValue)
        // With no elements, insertion starts right after the opening bracket.
        val afterLast = last?.last?.plus(1) ?: span.first + 1
        return insertAfter(text, afterLast, span.last, format(item), last, newline)
    }

    /**
     * Removes [item] from the list at [key]: its whole line when it stands alone there (a
     * trailing comment with it), otherwise only the element and one adjacent separator.
     */
    public fun removeFromList(text: String, key: String, item: String): String {
        val (root, spans) = Conf.parseWithSpans(text)
        val existing = root[key]
            ?: throw ConfException("there is no '$key' list", root.position)
        if (existing !is ConfList) throw ConfException("'$key' must be a list [ ... ]", existing.position)
        // Only the first matching plain value is removed; nested blocks and lists never match.
        val index = existing.items.indexOfFirst { it is ConfString && it.value == item }
        if (index < 0) throw ConfException("'$key' has no $item", existing.position)
        val span = spans.getValue(existing.items[index])
        val lineStart = lineStart(text, span.first)
        val eol = text.indexOf('\n', span.last + 1).let { if (it < 0) text.length else it }
        val trailing = text.substring(span.last + 1, eol).trimEnd('\r')
        if (text.substring(lineStart, span.first).isBlank() && ALONE_AFTER.matches(trailing)) {
            // Drops the line with its line break; minOf covers a last line with no trailing
            // newline.
            return text.substring(0, lineStart) + text.substring(minOf(eol + 1, text.length))
        }
        val previous = existing.items.getOrNull(index - 1)?.let(spans::getValue)
        // The separator before the element is preferred: removing b from "a, b" leaves "a".
        if (previous != null && text.substring(previous.last + 1, span.first).isSeparator()) {
            return text.substring(0, previous.last + 1) + text.substring(span.last + 1)
        }
        val next = existing.items.getOrNull(index + 1)?.let(spans::getValue)
        // For the first element the separator after it goes instead: removing a from "a, b" leaves
        // "b".
        if (next != null && text.substring(span.last + 1, next.first).isSeparator()) {
            return text.substring(0, span.first) + text.substring(next.first)
        }
        // No neighbour joins by separators alone, so only a comma directly after the element on
        // its line is dropped with it.
        val trailingComma = Regex("""^[ \t]*,""").find(trailing)?.value?.length ?: 0
        return text.substring(0, span.first) + text.substring(span.last + 1 + trailingComma)
    }

    /**
     * Substitutes the coordinates and version of a dependency declared in a block: [key] in
     * [section] becomes [newKey], and its version becomes [version] — in both forms a
     * dependency can take (a block with a `version` entry or a plain string).
     */
    public fun replaceDependency(text: String, section: String, key: String, newKey: String, version: String): String {
        val (root, spans) = Conf.parseWithSpans(text)
        val block = root[section] as? ConfObject
            ?: throw ConfException("there is no '$section' block", root.position)
        val entry = block.entries.firstOrNull { it.key == key }
            ?: throw ConfException("'$section' has no $key", block.position)
        val versionValue = when (val value = entry.value) {
            is ConfString -> value
            is ConfObject -> (value.entry("version")?.value as? ConfString)
                ?: throw ConfException("'$key' needs a version", value.position)
            else -> throw ConfException("the version of '$key' must be a plain value", value.position)
        }
        // Edits go from the end of the file backwards, so each one leaves the spans of the
        // ones still to apply untouched.
        val versionSpan = spans.getValue(versionValue)
        val withVersion = text.substring(0, versionSpan.first) + format(version) +
            text.substring(versionSpan.last + 1)
        // The entry's keyPosition is a 1-based line/column (the parser's Position); `offset`
        // turns it back into an absolute index the way every other span here lives.
        val keyStart = offset(withVersion, entry.keyPosition)
        // A quoted key runs through its closing quote; a bare key covers exactly key.length
        // characters.
        val keyEnd = if (withVersion[keyStart] == '"') withVersion.indexOf('"', keyStart + 1) + 1 else keyStart + key.length
        return withVersion.substring(0, keyStart) + format(newKey) + withVersion.substring(keyEnd)
    }

    /** Renders [value] exactly as a bare value when it round-trips that way, quoted otherwise. */
    public fun format(value: String): String {
        // Any parse failure, or a value that reads back differently, falls through to quoting.
        val bare = runCatching { Conf.parse("k = $value").string("k") }.getOrNull()
        return if (bare == value) value else quote(value)
    }

    // Adds `entry` after the last entry of [root]; when [root] has no span, it is appended at
    // the end of the text on a line of its own.
    private fun addEntry(text: String, root: ConfObject, spans: Map<ConfValue, IntRange>, entry: String, newline: String): String {
        val span = spans[root]
        if (span == null) {
            val separator = if (text.isNotEmpty() && !text.endsWith("\n")) newline else ""
            return text + separator + entry + newline
        }
        val last = root.entries.lastOrNull()
            ?.let { spans.getValue(it.value).let { v -> (lineStart(text, v.first) + it.keyPosition.column - 1)..v.last } }
        return insertAfter(text, last?.last?.plus(1) ?: span.first + 1, span.last, entry, last, newline)
    }

    // Inserts `item` right after the element ending at `afterLast` (or, for an empty list,
    // right after the opening brace). `close` is the list's closing brace, for choosing
    // single-line vs multi-line placement; `last` is the position of the last element, null
    // for an empty list.
    //
    // Multi-line lists match the separator style of the last element — a comma iff the element
    // is already followed by one — so the same code produces valid output for both
    // comma-separated and bare multi-line lists. Single-line lists get `, ` before the new item
    // unless they are empty.
    private fun insertAfter(text: String, afterLast: Int, close: Int, item: String, last: IntRange?, newline: String): String {
        val between = text.substring(afterLast, close)
        // No line break between the last element and the closing brace means an inline list,
        // extended on the same line.
        if ('\n' !in between) {
            val separator = if (last == null) "" else ", "
            return text.substring(0, afterLast) + separator + item + text.substring(afterLast)
        }
        // Stops before the \r of a CRLF, so the new line lands after any trailing comment but
        // before the existing line break.
        val endOfLine = text.indexOf('\n', afterLast).let { if (it > 0 && text[it - 1] == '\r') it - 1 else it }
        // An empty multi-line list indents the item two spaces past the closing brace's line.
        val indent = last?.let { indentAt(text, it.first) } ?: (indentAt(text, close) + "  ")
        // The new item gets a comma only when the last element is already followed by one, keeping
        // the list's existing style.
        val comma = if (last != null && between.substringBefore('\n').trimStart().startsWith(",")) "," else ""
        return text.substring(0, endOfLine) + newline + indent + item + comma + text.substring(endOfLine)
    }

    /**
     * An empty gap also counts, as between elements written "a,b".
     */
    private fun String.isSeparator(): Boolean = all { it == ',' || it == ' ' || it == '\t' }

    private fun offset(text: String, position: Position): Int {
        var offset = 0
        // Positions are 1-based line/column values.
        repeat(position.line - 1) { offset = text.indexOf('\n', offset) + 1 }
        return offset + position.column - 1
    }

    /** Start of the line [offset] is on. */
    private fun lineStart(text: String, offset: Int): Int = text.lastIndexOf('\n', offset - 1) + 1

    private fun indentAt(text: String, offset: Int): String =
        text.substring(lineStart(text, offset), offset).takeWhile { it == ' ' || it == '\t' }

    /**
     * Backslash and quote are escaped and line breaks and tabs written as escapes, so the result
     * stays on one line: a"b becomes "a\"b".
     */
    private fun quote(value: String): String = buildString {
        append('"')
        for (c in value) when (c) {
            '\\', '"' -> append('\\').append(c)
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(c)
        }
        append('"')
    }

    // Horizontal whitespace, a comma and a comment until the end of the trailing text: what may
    // follow an item that stands alone on its line.
    private val ALONE_AFTER = Regex("""[ \t]*,?[ \t]*((#|//).*)?""")
}
