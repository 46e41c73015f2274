package build.plinto.config

internal class ConfParser(
    private val text: String,
    private val spans: MutableMap<ConfValue, IntRange>? = null,
) {
    private var index = 0
    /**
     * Offsets where each line begins: 0 for the first line, then one past every '\n'. For example,
     * "a\nbc" gives [0, 2].
     */
    private val lineStarts: IntArray = run {
        val starts = mutableListOf(0)
        text.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
        starts.toIntArray()
    }

    fun parseDocument(): ConfObject {
        skipSeparators()
        val root = if (!atEnd && peek() == '{') {
            val start = position()
            // Recorded before the brace is consumed, so the root's span covers both braces. After
            // parseEntries, index is past the '}'.
            val openBrace = index
            index++
            parseEntries(start, closing = '}').also { spans?.put(it, openBrace until index) }
        } else {
            parseEntries(start = position(), closing = null)
        }
        skipSeparators()
        // Only separators and comments may follow the root's closing brace.
        if (!atEnd) fail("unexpected '${peek()}' after the end of the document")
        return root
    }

    /**
     * Parses entries until [closing] (or the end of a braceless document, where [closing] is null
     * and the object never ends early). Returns a [ConfObject] starting at [start].
     */
    private fun parseEntries(start: Position, closing: Char?): ConfObject {
        val entries = ArrayList<ConfEntry>()
        while (true) {
            skipSeparators()
            when {
                atEnd -> {
                    if (closing != null) fail("missing '$closing' to close the object opened at $start")
                    break
                }
                // In a braceless document closing is null, so a stray '}' reaches parseEntry and
                // fails there as a missing key.
                closing != null && peek() == closing -> {
                    index++
                    break
                }
            }
            val entry = parseEntry()
            // Keys are compared after quote decoding, so "a" and a count as the same key. The
            // error points at the second key and names the first.
            val duplicate = entries.find { it.key == entry.key }
            if (duplicate != null) {
                throw ConfException(
                    "duplicate key '${entry.key}' (first defined at ${duplicate.keyPosition})",
                    entry.keyPosition,
                )
            }
            entries.add(entry)
            // A separator is required after each entry, so a quoted value followed by more text on
            // the same line fails.
            expectEndOfValue(closing)
        }
        return ConfObject(entries, start)
    }

    private fun parseEntry(): ConfEntry {
        val keyPosition = position()
        val key = when (peek()) {
            '"' -> {
                val quoted = parseQuoted()
                skipInlineSpaces()
                // The closing quote already ends the key, so a colon right after it needs no
                // following space.
                if (atEnd || (peek() != ':' && peek() != '=')) {
                    fail("expected ':' or '=' after key \"$quoted\"")
                }
                index++
                quoted
            }
            ',', '[', ']', '{', '}' -> fail("expected a key but found '${peek()}'")
            else -> parseBareKey(keyPosition)
        }
        skipInlineSpaces()
        // The value must start on the key's line. A comment right after the separator counts as a
        // missing value.
        if (atEnd || peek().let { it == '\n' || it == '\r' } || isCommentStart) {
            throw ConfException("missing value for key '$key'", keyPosition)
        }
        return ConfEntry(key, keyPosition, parseValue())
    }

    private fun parseBareKey(keyPosition: Position): String {
        val start = index
        while (!atEnd) {
            val c = peek()
            // A colon followed by whitespace, a braced container or the end of the text ends the
            // key, and the colon is dropped. A colon glued to other text (`host:localhost`) stays
            // part of the token.
            if (c == ':' && (index + 1 == text.length ||
                    text[index + 1].let { it.isWhitespace() || it == '{' || it == '['})) {
                val key = text.substring(start, index)
                index++ // consume the ':'
                if (key.isEmpty()) throw ConfException("empty key", keyPosition)
                return key
            }
            // '=' ends a bare key whatever follows it.
            if (c == '=' || c.isWhitespace() || c == ',' || c == '"' || c == '{' || c == '}' || c == '[' || c == ']') break
            index++
        }
        val key = text.substring(start, index)
        // For example, `host:8080` with no space after the colon is read as the single key
        // "host:8080".
        val hint = if (':' in key) " (put a space after the ':' that ends the key)" else ""
        skipInlineSpaces()
        if (atEnd || peek() != '=') {
            throw ConfException("expected ':' or '=' after key '$key'$hint", keyPosition)
        }
        index++
        if (key.isEmpty()) throw ConfException("empty key", keyPosition)
        return key
    }

    private fun parseValue(): ConfValue {
        val start = position()
        val ref = index
        val value = when (peek()) {
            '{' -> {
                index++
                parseEntries(start, closing = '}')
            }
            '[' -> {
                index++
                parseList(start)
            }
            '"' -> ConfString(parseQuoted(), start)
            ',', ']', '}' -> fail("expected a value but found '${peek()}'")
            else -> ConfString(parseBareValue(), start)
        }
        // A bare string spans only its raw text (a quoted or braced value spans its delimiters,
        // which 'index' now points past, or the braces for a nested object).
        val end = if (value is ConfString && text[ref] != '"') ref + value.value.length else index
        spans?.put(value, ref until end)
        return value
    }

    private fun parseList(start: Position): ConfList {
        val items = ArrayList<ConfValue>()
        while (true) {
            skipSeparators()
            if (atEnd) fail("missing ']' to close the list opened at $start")
            if (peek() == ']') {
                index++
                break
            }
            items.add(parseValue())
            expectEndOfValue(closing = ']')
        }
        return ConfList(items, start)
    }

    /** A bare (unquoted) value: raw text to the line end, comma, or closing delimiter. */
    private fun parseBareValue(): String {
        val start = index
        while (!atEnd) {
            val c = peek()
            if (c == '\n' || c == '\r' || c == ',' || c == ']' || c == '}') break
            // A '#' or '//' only ends the value when whitespace precedes it, so a '#' inside a
            // value, like a URL anchor, is kept as literal text.
            if (c.isWhitespace() && isCommentStartAt(index + 1)) break
            index++
        }
        // Only trailing spaces are trimmed, so the value still starts at the first raw character.
        // The span computed in parseValue depends on this.
        return text.substring(start, index).trimEnd()
    }

    private fun parseQuoted(): String {
        val start = position()
        index++ // opening quote
        val out = StringBuilder()
        while (true) {
            // A quoted string cannot continue past a '\n'.
            if (atEnd || peek() == '\n') throw ConfException("unterminated string", start)
            when (val c = text[index]) {
                '"' -> {
                    index++
                    return out.toString()
                }
                '\\' -> {
                    index++
                    if (atEnd) throw ConfException("unterminated string", start)
                    when (val esc = text[index++]) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(index, minOf(index + 4, text.length))
                            val code = hex.takeIf { it.length == 4 }?.toIntOrNull(16)
                                ?: fail("invalid unicode escape '\\u$hex'")
                            out.append(code.toChar())
                            index += 4
                        }
                        else -> fail("invalid escape '\\$esc'")
                    }
                }
                else -> {
                    out.append(c)
                    index++
                }
            }
        }
    }

    /** After a value: the value ends at a newline, a comma, the closing delimiter, or a comment. */
    private fun expectEndOfValue(closing: Char?) {
        skipInlineSpaces()
        // The comment itself is skipped later by skipSeparators.
        if (atEnd || isCommentStart) return
        val c = peek()
        if (c == '\n' || c == '\r' || c == ',') return
        if (closing != null && c == closing) return
        fail("expected a newline or ',' but found '${peek()}'")
    }

    /** Skips whitespace (including newlines), commas, and '#' / '//' comments. */
    private fun skipSeparators() {
        while (!atEnd) {
            when {
                // Commas count as separators, so repeated, leading or trailing commas are
                // accepted.
                peek().isWhitespace() || peek() == ',' -> index++
                isCommentStart -> skipToEndOfLine()
                else -> return
            }
        }
    }

    private fun skipInlineSpaces() {
        while (!atEnd && (peek() == ' ' || peek() == '\t')) index++
    }

    private fun skipToEndOfLine() {
        // Stops before the '\n' and leaves it for skipSeparators.
        while (!atEnd && peek() != '\n') index++
    }

    private val isCommentStart: Boolean get() = isCommentStartAt(index)

    /**
     * The bounds check lets callers pass index + 1 at the end of the text.
     */
    private fun isCommentStartAt(i: Int): Boolean =
        i < text.length &&
            (text[i] == '#' || (text[i] == '/' && i + 1 < text.length && text[i + 1] == '/'))

    private val atEnd: Boolean get() = index >= text.length

    private fun peek(): Char = text[index]

    private fun position(at: Int = index): Position {
        // binarySearch finds an exact start offset, or (-(insertionPoint) - 1) otherwise. The line
        // containing `at` is the one whose start is the largest offset <= at: the exact match on a
        // line start, or the line before the insertion point otherwise.
        val exact = lineStarts.binarySearch(at)
        // For example, with starts [0, 2] and at = 3, the search returns -3, so lineIndex is 1 and
        // the column is 3 - 2 + 1 = 2.
        val lineIndex = if (exact >= 0) exact else -exact - 2
        return Position(line = lineIndex + 1, column = at - lineStarts[lineIndex] + 1)
    }

    /**
     * The error is reported at the current index, not at the start of the value or key.
     */
    private fun fail(reason: String): Nothing = throw ConfException(reason, position())
}
