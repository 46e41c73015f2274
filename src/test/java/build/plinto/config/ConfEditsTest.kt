/*
 * Checks ConfEdits, which rewrites .conf text in place. Each case compares the exact resulting
 * string, so whitespace, line endings, separators and kept comments are all part of the
 * expectation. setValue, appendToList, removeFromList and replaceDependency are checked against
 * both inline and multi-line layouts, and format against the quoting rules.
 */
package build.plinto.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConfEditsTest {
    @Test
    fun `setValue replaces a value and keeps comments`() {
        assertEquals("name: hello\nversion: 1.1.0 # the release\n",
            ConfEdits.setValue("name: hello\nversion: 1.0.0 # the release\n", "version", "1.1.0"))
        // A value containing ", " is written quoted.
        assertEquals("a = \"x, y\"", ConfEdits.setValue("a = old", "a", "x, y"))
        // Only plain values can be set; the error points at the list's '[' in column 5.
        assertEquals("'a' must be a plain value (line 1, column 5)",
            assertFailsWith<ConfException> { ConfEdits.setValue("a = [1]", "a", "2") }.message)
    }

    @Test
    fun `setValue adds a missing key in the file's layout`() {
        // The added key copies the layout it finds: CRLF endings, two-space indent and one key per
        // line inside the braces.
        assertEquals("{\r\n  a = 1 # one\r\n  b = 2\r\n}\r\n", ConfEdits.setValue("{\r\n  a = 1 # one\r\n}\r\n", "b", "2"))
        assertEquals("{ a = 1, b = 2 }", ConfEdits.setValue("{ a = 1 }", "b", "2"))
        // Text without a final newline gets one before the new key, and the new line ends with one
        // too.
        assertEquals("a = 1\nb = 2\n", ConfEdits.setValue("a = 1", "b", "2"))
    }

    @Test
    fun `appendToList follows the list's style`() {
        assertEquals("a = [x, y] # c", ConfEdits.appendToList("a = [x] # c", "a", "y"))
        assertEquals("a = [y]", ConfEdits.appendToList("a = []", "a", "y"))
        // Items ending in commas make the new item end in one as well, and the comment on x stays.
        assertEquals("a = [\n  x, # c\n  y,\n]", ConfEdits.appendToList("a = [\n  x, # c\n]", "a", "y"))
        assertEquals("a = [\n  x\n  y\n]", ConfEdits.appendToList("a = [\n  x\n]", "a", "y"))
        // An empty multi-line list still gets the two-space indent.
        assertEquals("a = [\n  y\n]", ConfEdits.appendToList("a = [\n]", "a", "y"))
        // A missing list key is added as a new one-item list; "y,z" is quoted so it stays one
        // item.
        assertEquals("b = 1\na = [\"y,z\"]\n", ConfEdits.appendToList("b = 1\n", "a", "y,z"))
    }

    @Test
    fun `removeFromList takes the line or one separator`() {
        // In a multi-line list the item's whole line goes, comment included.
        assertEquals("a = [\n  x\n]", ConfEdits.removeFromList("a = [\n  x\n  y, # gone\n]", "a", "y"))
        assertEquals("a = [x, z]", ConfEdits.removeFromList("a = [x, y, z]", "a", "y"))
        // Removing the first item also removes the ", " after it.
        assertEquals("a = [y]", ConfEdits.removeFromList("a = [x, y]", "a", "x"))
        // The item and its trailing comma go, while the spaces on both sides stay.
        assertEquals("a = [  ]", ConfEdits.removeFromList("a = [ x, ]", "a", "x"))
        assertEquals("'a' has no q (line 1, column 5)",
            assertFailsWith<ConfException> { ConfEdits.removeFromList("a = [x]", "a", "q") }.message)
    }

    @Test
    fun `replaceDependency rewrites key and version in both forms`() {
        val text = "dependencies: {\n  foo = 1.0 # pinned\n  \"bar\" = { version = 2.0, scope = test }\n}\n"
        assertEquals("dependencies: {\n  Maven-org.x:foo = 1.5 # pinned\n  \"bar\" = { version = 2.0, scope = test }\n}\n",
            ConfEdits.replaceDependency(text, "dependencies", "foo", "Maven-org.x:foo", "1.5"))
        // In the object form only the version field changes, and the quoted key is written bare as
        // the new key.
        assertEquals("dependencies: {\n  foo = 1.0 # pinned\n  baz = { version = 3.0, scope = test }\n}\n",
            ConfEdits.replaceDependency(text, "dependencies", "bar", "baz", "3.0"))
    }

    @Test
    fun `format quotes only what would read back differently`() {
        assertEquals("1.2.3", ConfEdits.format("1.2.3"))
        assertEquals("\"\"", ConfEdits.format(""))
        // A space followed by '#' would start a comment, so the value is quoted.
        assertEquals("\"a #b\"", ConfEdits.format("a #b"))
        assertEquals("\"[x]\"", ConfEdits.format("[x]"))
        // A quote, a backslash and a newline are each escaped inside the quotes.
        assertEquals("\"q\\\"\\\\\\n\"", ConfEdits.format("q\"\\\n"))
    }
}
