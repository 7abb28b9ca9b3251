// Stand-in for the xdcl engine's document parser.
package xdcl.data

import xdcl.data.ast.BlockValue
import xdcl.data.ast.Body
import xdcl.data.ast.ListValue
import xdcl.data.ast.LiteralValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.Name
import xdcl.data.ast.NameValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.data.ast.XdclFile
import xdcl.text.SourceMap

/** The outcome of [Parser.parse]: a tree, or the error that stopped the parse. */
sealed interface ParseResult {
    val sourceMap: SourceMap

    class Valid(val file: XdclFile, override val sourceMap: SourceMap) : ParseResult

    class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult
}

/** A syntax error at the 0-based offset [loc]. */
class ParseError(val loc: Int, val message: String)

/** Parses xdcl documents; the grammar is in the project's design notes and README. */
object Parser {
    fun parse(documentName: String, source: String): ParseResult {
        val sourceMap = SourceMap(source)
        return try {
            ParseResult.Valid(Reader(documentName, source).document(), sourceMap)
        } catch (failure: Failure) {
            // The parse stops at the first error, so there is exactly one.
            ParseResult.Invalid(listOf(ParseError(failure.loc, failure.message!!)), sourceMap)
        }
    }
}

private class Failure(val loc: Int, message: String) : Exception(message)

private const val NAME = 'n'
private const val STRING = 's'
private const val INT = 'i'
private const val END = 'e'

/** A token of [kind]: a name, a string, an integer, the end, or the punctuation character itself. */
private class Token(val kind: Char, val text: String, val loc: Int, val end: Int, val shown: String)

private fun tokenize(source: String): List<Token> {
    val tokens = ArrayList<Token>()
    var i = 0
    while (true) {
        while (i < source.length && (source[i].isWhitespace() || source.startsWith("//", i))) {
            i = if (source[i].isWhitespace()) i + 1 else source.indexOf('\n', i).let { if (it < 0) source.length else it }
        }
        if (i >= source.length) return tokens.apply { add(Token(END, "", i, i, "end of input")) }
        val start = i
        val c = source[i]
        when {
            c.isLetter() || c == '_' -> {
                while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_' || source[i] == '.')) i++
                tokens += Token(NAME, source.substring(start, i), start, i, "'${source.substring(start, i)}'")
            }
            c.isDigit() || c == '-' && source.getOrNull(i + 1)?.isDigit() == true -> {
                i++
                while (i < source.length && source[i].isDigit()) i++
                tokens += Token(INT, source.substring(start, i), start, i, source.substring(start, i))
            }
            c == '"' -> {
                val text = StringBuilder()
                i++
                while (i < source.length && source[i] != '"' && source[i] != '\n') {
                    if (source[i] == '\\' && i + 1 < source.length) {
                        i++
                        text.append(if (source[i] == 'n') '\n' else source[i])
                    } else {
                        text.append(source[i])
                    }
                    i++
                }
                if (i >= source.length || source[i] != '"') throw Failure(start, "unterminated string")
                i++
                tokens += Token(STRING, text.toString(), start, i, source.substring(start, i))
            }
            c in "{}[]=:," -> tokens += Token(c, c.toString(), start, ++i, "'$c'")
            else -> throw Failure(i, "unexpected character '$c'")
        }
    }
}

private class Reader(private val documentName: String, source: String) {
    private val tokens = tokenize(source)
    private var at = 0
    private val next: Token get() = tokens[at]

    private fun fail(what: String): Nothing = throw Failure(next.loc, "expected $what but found ${next.shown}")

    private fun expect(kind: Char, what: String): Token = next.also { if (it.kind != kind) fail(what) }.also { at++ }

    fun document(): XdclFile {
        val bodies = ArrayList<Body>()
        while (next.kind != END) {
            val name = expect(NAME, "a body name").let { Name(it.text, it.loc) }
            expect('{', "'{'")
            bodies += Body(name, properties(), name.loc)
        }
        return XdclFile(documentName, bodies, 0)
    }

    /** The properties after a '{', up to and including its '}'. */
    private fun properties(): List<PropertyAssignment> {
        val properties = ArrayList<PropertyAssignment>()
        while (next.kind != '}') {
            if (next.kind != NAME || '.' in next.text) fail("a property name or '}'")
            val name = Name(next.text, next.loc)
            at++
            val value = when (next.kind) {
                '=' -> {
                    at++
                    value(next)
                }
                '{' -> block(null, next.loc)
                else -> fail("'=' or '{'")
            }
            properties += PropertyAssignment(name, value, name.loc)
        }
        at++
        return properties
    }

    private fun block(head: Name?, loc: Int): BlockValue {
        expect('{', "'{'")
        val properties = properties()
        return BlockValue(head, properties, loc, tokens[at - 1].end)
    }

    private fun value(token: Token): Value = when (token.kind) {
        STRING -> LiteralValue(token.text, token.loc, token.end).also { at++ }
        INT -> LiteralValue(
            token.text.toIntOrNull() ?: throw Failure(token.loc, "integer out of range: ${token.text}"),
            token.loc,
            token.end,
        ).also { at++ }
        NAME -> {
            at++
            when {
                next.kind == '{' -> block(Name(token.text, token.loc), token.loc)
                token.text == "true" || token.text == "false" -> LiteralValue(token.text.toBoolean(), token.loc, token.end)
                else -> NameValue(token.text, token.loc, token.end)
            }
        }
        '{' -> block(null, token.loc)
        '[' -> list()
        else -> fail("a value")
    }

    /** A list, or a map when its first element is `name:`. */
    private fun list(): Value {
        val open = expect('[', "'['")
        val isMap = next.kind == NAME && tokens[at + 1].kind == ':'
        val items = ArrayList<Value>()
        val entries = ArrayList<MapEntry>()
        while (next.kind != ']') {
            if (isMap) {
                val key = expect(NAME, "a map key").let { Name(it.text, it.loc) }
                expect(':', "':'")
                entries += MapEntry(key, value(next))
            } else {
                items += value(next)
            }
            if (next.kind != ',') break
            at++
        }
        val close = expect(']', "',' or ']'")
        return if (isMap) MapValue(entries, open.loc, close.end) else ListValue(items, open.loc, close.end)
    }
}
