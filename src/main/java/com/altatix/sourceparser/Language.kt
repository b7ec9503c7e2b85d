package com.altatix.sourceparser

/**
 * A source language: its id (the name its grammar goes by), its file endings, and the
 * interpreters a `#!` first line names for a file that has no ending.
 */
enum class Language(val id: String, private val endings: Set<String>, private val interpreters: Set<String> = emptySet()) {
    JAVA("java", setOf("java")),
    KOTLIN("kotlin", setOf("kt", "kts")),
    PYTHON("python", setOf("py", "pyi"), setOf("python", "pypy")),
    JAVASCRIPT("javascript", setOf("js", "jsx", "mjs", "cjs"), setOf("node", "nodejs")),
    TYPESCRIPT("typescript", setOf("ts", "tsx", "mts", "cts"), setOf("deno", "ts-node")),
    GO("go", setOf("go")),
    RUST("rust", setOf("rs")),
    CSHARP("c_sharp", setOf("cs")),
    CPP("cpp", setOf("cpp", "cc", "cxx", "hpp", "hh", "hxx")),
    RUBY("ruby", setOf("rb"), setOf("ruby")),
    PHP("php", setOf("php"), setOf("php")),
    SWIFT("swift", setOf("swift"), setOf("swift")),
    ELIXIR("elixir", setOf("ex", "exs"), setOf("elixir")),
    ZIG("zig", setOf("zig")),
    C("c", setOf("c", "h")),
    ;

    companion object {
        /**
         * The language of a file by its ending; a file with no known ending is read by its `#!`
         * first line, which is asked for only then.
         */
        fun fromPath(fileName: String, firstLine: () -> String): Language? {
            val ending = fileName.substringAfterLast('.', "").lowercase()
            entries.firstOrNull { ending in it.endings }?.let { return it }
            val line = firstLine()
            if (!line.startsWith("#!")) return null
            // "#!/usr/bin/env -S python3.11 -u" names python: env and flags are passed over, and a
            // version after the name is cut off.
            val interpreter = line.drop(2).trim().split(Regex("\\s+"))
                .map { it.substringAfterLast('/') }
                .firstOrNull { it.isNotEmpty() && it != "env" && !it.startsWith("-") }
                ?.trimEnd { it.isDigit() || it == '.' }
                ?: return null
            return entries.firstOrNull { interpreter in it.interpreters }
        }

        /** Whether the path ends in the file ending of a known language. */
        fun isSupportedPath(path: String): Boolean = fromPath(path.substringAfterLast('/')) { "" } != null
    }
}
