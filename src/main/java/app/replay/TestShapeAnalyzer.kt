package app.replay

import com.altatix.agentscore.tests.TestFileShape
import com.altatix.sourceparser.Language
import com.altatix.testindexer.TestKind

/**
 * Derives a test file's structural shape — the assertions counted per declared test name
 * and the number of skip markers — by walking the concrete syntax tree: declared tests
 * come from [ParserGate.declaredTests], and assertions/skips are recognized by their
 * call site. A file the parser doesn't handle yields [TestFileShape.UNREAD].
 */
object TestShapeAnalyzer {

    fun analyze(path: String, source: String): TestFileShape {
        // The first line is passed as a lazy fallback for paths whose extension alone doesn't
        // decide the language.
        val language = Language.fromPath(path.substringAfterLast('/')) { source.lineSequence().firstOrNull().orEmpty() }
            ?: return TestFileShape.UNREAD
        if (!ParserGate.isSupported(language)) return TestFileShape.UNREAD
        return ParseGuard.guard { parseShape(language, source) }
    }

    /** The shape of a parsed test file. */
    private fun buildShape(language: Language, tree: SourceTree): TestFileShape {
        val tests = ParserGate.declaredTests(language, tree)
            .filter { it.kind == TestKind.TEST }
            .sortedBy { it.first }
        val occurrences = HashMap<String, Int>()
        val names = tests.map { decl ->
            val qualified = (decl.owners + decl.name).joinToString(" / ")
            // Identical qualified names get a running suffix so map keys stay distinct; two "Suite
            // / adds" tests become "Suite / adds" and "Suite / adds #2".
            val nth = occurrences.merge(qualified, 1, Int::plus)!!
            if (nth == 1) qualified else "$qualified #$nth"
        }
        val assertions = IntArray(tests.size)
        var skipped = 0
        val starts = tests.map { it.first }
        for (node in tree.root.descendants()) {
            // Skips are counted anywhere in the file, not only inside a declared test.
            if (isSkipped(node, tree)) skipped++
            if (isAssertion(node, tree)) {
                // An assertion belongs to the latest test starting at or before its line; it is
                // dropped when it lies past that test's last line or before the first test.
                val owner = floorIndex(starts, node)
                if (owner >= 0 && node.startLine <= tests[owner].last) assertions[owner]++
            }
        }
        return TestFileShape(names.indices.associate { names[it] to assertions[it] }, skipped, true)
    }

    /** The index of the last element that starts at or before the node's line, else -1. */
    private fun floorIndex(starts: List<Int>, node: SyntaxNode): Int {
        val line = node.startLine
        var lo = 0
        var hi = starts.size - 1
        var found = -1
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (starts[mid] <= line) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    /** A node that is an assertion: assert statements, macros, and assert/expect call sites. */
    private fun isAssertion(node: SyntaxNode, tree: SourceTree): Boolean {
        if (node.type == "assert_statement") return true
        if (node.type == "macro_invocation") {
            val macro = node.childByField("macro")
            val name = macro?.let(tree::textOf) ?: return false
            return name.startsWith("assert") || name.startsWith("debug_assert")
        }
        val (owner, callee) = extractCallName(node, tree) ?: return false
        return assertNamePattern.matches(callee) ||
            owner in assertNames ||
            (owner == "t" && callee in failNames)
    }

    /** A node that is a skip/disable call — a skip annotation or a skip call site. */
    private fun isSkipped(node: SyntaxNode, tree: SourceTree): Boolean {
        // A node nested in an annotation, a nested annotation or the call of @unittest.skip("why"),
        // is left to its outer annotation so one marker is counted once.
        if (node.parent?.type in annotationKinds) return false
        if (node.type in annotationKinds) {
            return node.descendants().any { it.type.contains("identifier") && tree.textOf(it) in skipAnnotationNames }
        }
        val (owner, callee) = extractCallName(node, tree) ?: return false
        // With a receiver, both receiver and callee must match, as in test.skip or t.Skipf; a bare
        // call matches only skipCallNames.
        return owner?.let { callee in skipFunctionNames && it in testOwnerNames } ?: (callee in skipCallNames)
    }

    /** The (receiver, callee) names of a call node, or null when the node is not a recognizable call. */
    private fun extractCallName(node: SyntaxNode, tree: SourceTree): Pair<String?, String>? {
        if (node.type == "method_invocation") {
            val nameNode = node.childByField("name") ?: return null
            val callee = tree.textOf(nameNode)
            val objNode = node.childByField("object")
            val obj = objNode?.takeIf { it.type.contains("identifier") }?.let(tree::textOf)
            return obj to callee
        }
        if (node.type !in callKinds) return null
        // Without a "function" field, the first named child is taken as the callee.
        val fn = node.childByField("function") ?: namedChildren(node).firstOrNull() ?: return null
        if (fn.type.contains("identifier")) return null to tree.textOf(fn)
        val children = namedChildren(fn)
        if (children.size < 2) return null
        // Strips the member-access prefix, so "?.assertEquals" yields "assertEquals".
        val name = tree.textOf(children.last()).trimStart('.', '?', ':', ' ', '\n', '\t')
        if (name.isEmpty()) return null
        val owner = children.first().takeIf { it.type.contains("identifier") }?.let(tree::textOf)
        return owner to name
    }

    private fun namedChildren(node: SyntaxNode): List<SyntaxNode> = node.namedChildren.filter { it.isNamed && !it.isExtra }

    private val callKinds = setOf("call_expression", "call", "invocation_expression")
    private val annotationKinds = setOf("annotation", "marker_annotation", "decorator", "attribute_item")
    private val assertNamePattern = Regex("^(assert|expect|verify|check|should)\\w*$", RegexOption.IGNORE_CASE)
    private val assertNames = setOf("assert", "require", "Assert", "Assertions")
    private val failNames = setOf("Error", "Errorf", "Fatal", "Fatalf", "Fail", "FailNow")
    private val skipAnnotationNames = setOf(
        "Disabled", "Ignore", "Ignored", "Skip", "skip", "skipif", "xfail", "ignore", "DisabledIf", "DisabledOnOs"
    )
    private val skipCallNames = setOf("xit", "xtest", "xdescribe", "GTEST_SKIP")
    private val skipFunctionNames = setOf("skip", "Skip", "SkipNow", "Skipf", "skipTest")
    private val testOwnerNames = setOf("it", "test", "describe", "suite", "context", "t", "pytest", "self", "unittest")

    /** Derives a file's shape; a file whose parse fails reports [TestFileShape.UNREAD]. */
    private fun parseShape(language: Language, source: String): TestFileShape {
        // A parser exception becomes UNREAD instead of propagating.
        val tree = runCatching { TreeParser.parseTree(language.id, source) }.getOrNull() ?: return TestFileShape.UNREAD
        return buildShape(language, tree)
    }
}
