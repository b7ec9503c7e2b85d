package app.replay

import com.altatix.sourceparser.Language
import com.altatix.testindexer.TestDeclaration
import com.altatix.testindexer.TestKind

/**
 * Which languages have a grammar here, and the tests and groups a parsed test file declares in
 * each: the test frameworks' own markers, read off the syntax tree.
 */
object ParserGate {
    private val SUPPORTED = setOf(
        Language.JAVA, Language.KOTLIN, Language.PYTHON, Language.JAVASCRIPT, Language.TYPESCRIPT,
        Language.GO, Language.RUST, Language.CSHARP, Language.CPP,
    )

    private val CSHARP_TEST_ATTRIBUTES = setOf("Test", "Fact", "Theory", "TestMethod")
    private val GTEST_MACROS = setOf("TEST", "TEST_F", "TEST_P")

    fun isSupported(language: Language): Boolean = language in SUPPORTED

    /** Every test and group in source order, each with the names of the groups around it. */
    fun declaredTests(language: Language, tree: SourceTree): List<TestDeclaration> =
        tree.root.descendants().mapNotNull { node ->
            val group = groupName(language, node, tree)
            val (name, own) = if (group != null) group to emptyList() else testName(language, node, tree) ?: return@mapNotNull null
            val owners = generateSequence(node.parent) { it.parent }.mapNotNull { groupName(language, it, tree) }.toList().asReversed()
            TestDeclaration(if (group != null) TestKind.GROUP else TestKind.TEST, name, owners + own, node.startLine, node.endLine)
        }.toList()

    /** The name of a group node: a class, a Kotlin object, a Rust mod or a describe call. */
    private fun groupName(language: Language, node: SyntaxNode, tree: SourceTree): String? = when (language) {
        Language.JAVA, Language.CSHARP, Language.PYTHON ->
            if (node.type == "class_declaration" || node.type == "class_definition") node.childByField("name")?.let(tree::textOf) else null
        Language.KOTLIN ->
            if (node.type == "class_declaration" || node.type == "object_declaration") {
                node.namedChildren.firstOrNull { it.type == "type_identifier" }?.let(tree::textOf)
            } else null
        Language.RUST -> if (node.type == "mod_item") node.childByField("name")?.let(tree::textOf) else null
        Language.JAVASCRIPT, Language.TYPESCRIPT -> jsCall(node, tree)?.takeIf { it.first == "describe" }?.second
        else -> null
    }

    /** The name of a test node, with the groups its own declaration names (GoogleTest's suite). */
    private fun testName(language: Language, node: SyntaxNode, tree: SourceTree): Pair<String, List<String>>? {
        val name = when (language) {
            Language.JAVA -> if (node.type == "method_declaration" && annotated(node, tree, "Test")) node.childByField("name") else null
            Language.KOTLIN ->
                if (node.type == "function_declaration" && annotated(node, tree, "Test")) {
                    node.namedChildren.firstOrNull { it.type == "simple_identifier" }
                } else null
            Language.CSHARP ->
                if (node.type == "method_declaration" && node.namedChildren.any { list ->
                        list.type == "attribute_list" && list.namedChildren.any { attribute ->
                            attribute.childByField("name")?.let { lastSegment(tree.textOf(it)) } in CSHARP_TEST_ATTRIBUTES
                        }
                    }
                ) node.childByField("name") else null
            Language.PYTHON -> if (node.type == "function_definition" && isPythonTest(node, tree)) node.childByField("name") else null
            Language.GO ->
                node.takeIf { it.type == "function_declaration" }?.childByField("name")?.takeIf { tree.textOf(it).startsWith("Test") }
            Language.RUST -> if (node.type == "function_item" && isRustTest(node, tree)) node.childByField("name") else null
            Language.JAVASCRIPT, Language.TYPESCRIPT ->
                return jsCall(node, tree)?.takeIf { it.first == "it" || it.first == "test" }?.let { it.second to emptyList() }
            Language.CPP -> return gtest(node, tree)
            else -> null
        }
        return name?.let { tree.textOf(it).trim('`') to emptyList() }
    }

    /** Whether a Java or Kotlin declaration carries an annotation of that simple name. */
    private fun annotated(node: SyntaxNode, tree: SourceTree, annotation: String): Boolean {
        val modifiers = node.namedChildren.firstOrNull { it.type == "modifiers" } ?: return false
        return modifiers.namedChildren.filter { it.type == "marker_annotation" || it.type == "annotation" }.any { marker ->
            // Java names it in a field, Kotlin in a user type, possibly inside a constructor call.
            val name = marker.childByField("name") ?: marker.descendants().firstOrNull { it.type == "user_type" }
            name != null && lastSegment(tree.textOf(name)) == annotation
        }
    }

    /** A function named test…: at the top level, or a method of a Test class (or a unittest TestCase). */
    private fun isPythonTest(node: SyntaxNode, tree: SourceTree): Boolean {
        val name = node.childByField("name")?.let(tree::textOf) ?: return false
        if (!name.startsWith("test")) return false
        val outer = generateSequence(node.parent) { it.parent }
            .firstOrNull { it.type == "class_definition" || it.type == "function_definition" }
            ?: return true
        if (outer.type != "class_definition") return false
        val className = outer.childByField("name")?.let(tree::textOf).orEmpty()
        val bases = outer.childByField("superclasses")?.let(tree::textOf).orEmpty()
        return className.startsWith("Test") || "TestCase" in bases
    }

    /** A fn with #[test] (or a path ending in ::test, as #[tokio::test]) among the attributes before it. */
    private fun isRustTest(node: SyntaxNode, tree: SourceTree): Boolean =
        generateSequence(node.prevNamedSibling) { it.prevNamedSibling }
            .takeWhile { it.type == "attribute_item" }
            .any { item -> item.namedChildren.any { tree.textOf(it).substringAfterLast("::") == "test" } }

    /** A describe, it or test call (or its .only or .skip form) as its base name and first string argument. */
    private fun jsCall(node: SyntaxNode, tree: SourceTree): Pair<String, String>? {
        if (node.type != "call_expression") return null
        val function = node.childByField("function") ?: return null
        val base = when (function.type) {
            "identifier" -> tree.textOf(function)
            "member_expression" -> function.childByField("object")?.takeIf { it.type == "identifier" }?.let(tree::textOf)
            else -> null
        } ?: return null
        if (base != "describe" && base != "it" && base != "test") return null
        val title = node.childByField("arguments")?.namedChildren
            ?.firstOrNull { it.type == "string" || it.type == "template_string" } ?: return null
        return base to tree.textOf(title).drop(1).dropLast(1)
    }

    /** TEST(Suite, Name), TEST_F and TEST_P: named by their second argument, owned by their first. */
    private fun gtest(node: SyntaxNode, tree: SourceTree): Pair<String, List<String>>? {
        if (node.type != "function_definition") return null
        val declarator = node.childByField("declarator")?.takeIf { it.type == "function_declarator" } ?: return null
        val macro = declarator.childByField("declarator")?.let(tree::textOf)
        if (macro !in GTEST_MACROS) return null
        val arguments = declarator.childByField("parameters")?.namedChildren?.map(tree::textOf) ?: return null
        if (arguments.size != 2) return null
        return arguments[1] to listOf(arguments[0])
    }

    private fun lastSegment(name: String): String = name.substringAfterLast('.')
}
