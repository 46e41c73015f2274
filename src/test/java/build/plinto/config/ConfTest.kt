/*
 * Checks the Conf parser on files and strings. It covers the value kinds, key order, positions and
 * lookups. It also pins the exact wording of parse errors, each ending with the line and column
 * where the problem was found.
 */
package build.plinto.config

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class ConfTest {
    /**
     * Parses text that must fail and returns the exception, so cases can compare its message.
     */
    private fun failure(text: String): ConfException = assertFailsWith<ConfException> { Conf.parse(text) }

    @Test
    fun `parses a file with every kind of value`(@TempDir dir: Path) {
        val file = dir.resolve("a.conf")
        Files.writeString(file, """
            {
              # a comment
              name = "say \"hi\"\t\u0041" // another
              url: https://example.org/#top
              tags = [a, "b c",
                d]
              nested: { x = 1, y: [] }
            }
        """.trimIndent())
        val conf = Conf.parse(file)
        // Keys come back in file order.
        assertEquals(listOf("name", "url", "tags", "nested"), conf.keys)
        assertEquals("say \"hi\"\tA", conf.requireString("name"))
        assertEquals("https://example.org/#top", conf.string("url"))
        assertEquals(listOf("a", "b c", "d"), conf.list("tags")!!.items.map { (it as ConfString).value })
        assertEquals("1", conf.obj("nested")!!.string("x"))
        assertEquals(Position(3, 3), conf.entry("name")!!.keyPosition)
        // A missing key gives null; only the require form fails.
        assertNull(conf["missing"])
        assertEquals("'nested' must be a plain value (line 7, column 11)",
            assertFailsWith<ConfException> { conf.string("nested") }.message)
        // An absent required key is reported at the start of the document.
        assertEquals("missing required key 'group' (line 1, column 1)",
            assertFailsWith<ConfException> { conf.requireString("group") }.message)
    }

    @Test
    fun `a comment needs whitespace before it inside a bare value`() {
        // Both '#' and '//' start a comment only after whitespace, so x#y and x//y are whole
        // values.
        val conf = Conf.parse("a = x#y\nb = x #y\nc = x//y // z")
        assertEquals(listOf("x#y", "x", "x//y"), conf.keys.map { conf.string(it) })
    }

    @Test
    fun `bad input reports where it is`() {
        // The quoted "a" counts as the same key as a, and the message carries both positions.
        assertEquals("duplicate key 'a' (first defined at line 1, column 1) (line 2, column 1)",
            failure("a = 1\n\"a\" = 2").message)
        // An unclosed bracket is reported where it opened and where the text ran out.
        assertEquals("missing '}' to close the object opened at line 1, column 1 (line 3, column 1)",
            failure("{\n  a = 1\n").message)
        assertEquals("missing ']' to close the list opened at line 1, column 5 (line 2, column 4)",
            failure("a = [1,\n  2").message)
        assertEquals("missing value for key 'b' (line 2, column 1)", failure("a = 1\nb = # none").message)
        // A ':' followed directly by other text stays part of the key, so the error suggests a
        // space.
        assertEquals("expected ':' or '=' after key 'host:8080' (put a space after the ':' that ends the key)" +
            " (line 1, column 1)", failure("host:8080").message)
        assertEquals("invalid escape '\\q' (line 1, column 9)", failure("a = \"x\\q\"").message)
        assertEquals("unterminated string (line 1, column 5)", failure("a = \"x\nb = 1").message)
        // After a value only a newline or a comma may follow.
        assertEquals("expected a newline or ',' but found 'b' (line 1, column 9)", failure("a = \"x\" b").message)
        // The document ends at the closing brace, so anything after it is an error.
        assertEquals("unexpected 'x' after the end of the document (line 1, column 11)", failure("{ a = 1 } x").message)
    }
}
