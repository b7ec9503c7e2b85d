package app.replay

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTypescript

/** Parses source text into a [SourceTree] with the tree-sitter grammar of a language id. */
object TreeParser {
    /** Throws for a language id that has no grammar here. */
    fun parseTree(languageId: String, source: String): SourceTree {
        val parser = TSParser()
        parser.setLanguage(grammar(languageId))
        val tree = parser.parseStringEncoding(null, source, TSInputEncoding.TSInputEncodingUTF8)
        return SourceTree(SyntaxNode(tree.rootNode), source.toByteArray(Charsets.UTF_8))
    }

    private fun grammar(languageId: String): TSLanguage = when (languageId) {
        "java" -> TreeSitterJava()
        "kotlin" -> TreeSitterKotlin()
        "python" -> TreeSitterPython()
        "javascript" -> TreeSitterJavascript()
        "typescript" -> TreeSitterTypescript()
        "go" -> TreeSitterGo()
        "rust" -> TreeSitterRust()
        "c_sharp" -> TreeSitterCSharp()
        "cpp" -> TreeSitterCpp()
        else -> throw IllegalArgumentException("No grammar for $languageId")
    }
}

/** A parsed file: the root of its syntax tree and the source it was read from. */
class SourceTree(val root: SyntaxNode, private val bytes: ByteArray) {
    /** The node's text; tree-sitter counts UTF-8 bytes, so the bytes are cut, not the string. */
    fun textOf(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}

/** One node of a syntax tree, with lines counted from 1. */
class SyntaxNode(private val node: TSNode) {
    val type: String get() = node.type
    val startLine: Int get() = node.startPoint.row + 1
    val endLine: Int get() = node.endPoint.row + 1
    val startByte: Int get() = node.startByte
    val endByte: Int get() = node.endByte
    val isNamed: Boolean get() = node.isNamed
    val isExtra: Boolean get() = node.isExtra
    val parent: SyntaxNode? get() = wrap(node.parent)
    val children: List<SyntaxNode> get() = (0 until node.childCount).map { SyntaxNode(node.getChild(it)) }
    val namedChildren: List<SyntaxNode> get() = (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }
    val prevNamedSibling: SyntaxNode? get() = wrap(node.prevNamedSibling)

    fun childByField(name: String): SyntaxNode? = wrap(node.getChildByFieldName(name))

    /** Every node below this one, in source order; walked without recursion so deep trees don't overflow. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque(children.asReversed())
        while (stack.isNotEmpty()) {
            val next = stack.removeLast()
            yield(next)
            stack.addAll(next.children.asReversed())
        }
    }

    private fun wrap(other: TSNode?): SyntaxNode? = other?.takeUnless { it.isNull }?.let(::SyntaxNode)
}
