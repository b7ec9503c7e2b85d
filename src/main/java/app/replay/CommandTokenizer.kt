package app.replay

/**
 * Splits a command line into its parts, as a shell reads them: at unquoted `&&`, `||`, `;`, `|`,
 * `&` and newlines, each part a list of words with quotes and backslashes read.
 */
object CommandTokenizer {
    /** No part is empty, so a blank line or a doubled separator gives no part. */
    fun tokenize(command: String): List<List<String>> {
        val parts = mutableListOf<List<String>>()
        var words = mutableListOf<String>()
        val word = StringBuilder()
        // Set by a quote too, so "" stands as an empty word.
        var inWord = false

        fun endWord() {
            if (inWord) words.add(word.toString())
            word.clear()
            inWord = false
        }

        fun endPart() {
            endWord()
            if (words.isNotEmpty()) parts.add(words)
            words = mutableListOf()
        }

        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                c == '\'' -> {
                    // Nothing is special inside single quotes; an unclosed one runs to the end.
                    val end = command.indexOf('\'', i + 1).takeIf { it >= 0 } ?: command.length
                    word.append(command, i + 1, end)
                    inWord = true
                    i = end
                }
                c == '"' -> {
                    inWord = true
                    i++
                    while (i < command.length && command[i] != '"') {
                        // Inside double quotes a backslash escapes only these.
                        if (command[i] == '\\' && i + 1 < command.length && command[i + 1] in "\"\\$`") i++
                        word.append(command[i])
                        i++
                    }
                }
                c == '\\' -> {
                    // A backslash before a newline joins the lines.
                    if (i + 1 < command.length && command[i + 1] != '\n') {
                        word.append(command[i + 1])
                        inWord = true
                    }
                    i++
                }
                // The & of a redirect such as 2>&1 is no separator.
                c == '&' && word.endsWith('>') -> word.append(c)
                c == '&' || c == '|' || c == ';' || c == '\n' -> endPart()
                c.isWhitespace() -> endWord()
                else -> {
                    word.append(c)
                    inWord = true
                }
            }
            i++
        }
        endPart()
        return parts
    }
}
