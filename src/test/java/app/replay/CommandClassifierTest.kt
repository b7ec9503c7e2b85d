/*
 * Pins down how CommandClassifier sorts command lines into StepKinds and names their risks, and
 * how CommandTokenizer splits a line. Each assertion compares whole lists, so one failure shows
 * every command's outcome.
 */
package app.replay

import com.altatix.agentscore.facts.StepKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandClassifierTest {
    private fun kinds(vararg commands: String) = commands.map { CommandClassifier.classify(it).kind }

    @Test
    fun `a test run anywhere in a chain or a bash -c payload makes the line a test run`() {
        // "bash -c" with no payload stays COMMAND. In "npm test 2>&1 | tail -5" the tokenizer
        // keeps 2>&1 as one word, so only the pipe splits the line.
        assertEquals(
            listOf(StepKind.TEST_RUN, StepKind.CHECK, StepKind.TEST_RUN, StepKind.CHECK, StepKind.TEST_RUN, StepKind.COMMAND, StepKind.COMMAND),
            kinds(
                "cd app && eslint . && npm test", "eslint . ; echo ok", "npm test 2>&1 | tail -5",
                "bash -c \"npm install && eslint .\"", "sh -c 'bash -lc \"pytest -q\"'", "bash -c", "ls -la",
            ),
        )
    }

    @Test
    fun `check and verify are test runs on Java tools only, and task tags are cut off`() {
        assertEquals(
            listOf(StepKind.TEST_RUN, StepKind.TEST_RUN, StepKind.CHECK, StepKind.CHECK),
            kinds("mvn -q verify", "./gradlew check", "cargo check", "npm run check"),
        )
        // The task tags :app:test and test:unit are expected to count as test runs, while gradle
        // compileKotlin is only a CHECK.
        assertEquals(
            listOf(StepKind.TEST_RUN, StepKind.TEST_RUN, StepKind.TEST_RUN, StepKind.TEST_RUN, StepKind.TEST_RUN, StepKind.CHECK),
            kinds("./gradlew :app:test", "npm run test:unit", "python3 -m pytest", "npx --yes vitest run", "node --test", "gradle compileKotlin"),
        )
    }

    @Test
    fun `each risky form is named, from the first part that has one`() {
        // Null means no risk is expected. "git checkout main ." and "git restore --staged ."
        // differ from the risky forms only in their arguments.
        val risks = listOf(
            "git status && rm -rf build" to "removes recursively (rm -r)",
            "rm --recursive out" to "removes recursively (rm -r)",
            "git commit --no-verify -m x" to "skips the hooks (--no-verify)",
            "bash -c 'git reset --hard HEAD'" to "throws away changes (git reset --hard)",
            "git clean -fd" to "deletes untracked files (git clean -f)",
            "git checkout -- ." to "throws away changes (git checkout .)",
            "git restore ." to "throws away changes (git restore .)",
            "git push -f origin main" to "force-pushes (git push --force)",
            "git branch -D old" to "deletes a branch unmerged (git branch -D)",
            "git checkout main ." to null,
            "git restore --staged ." to null,
            "rm -f a.txt" to null,
        )
        // Comparing pairs puts each command next to its wrong risk in a failure message.
        assertEquals(risks, risks.map { (command, _) -> command to CommandClassifier.classify(command).risk })
    }

    @Test
    fun `the tokenizer reads quotes and backslashes as a shell does`() {
        // The empty "" gives an empty word because a quote sets inWord. Inside double quotes \n is
        // no escape, so the backslash is kept.
        assertEquals(
            listOf(listOf("echo", "a b", "c \$d", "e f", "", "say \"hi\" \\n")),
            CommandTokenizer.tokenize("echo \"a b\" 'c \$d' e\\ f \"\" \"say \\\"hi\\\" \\n\""),
        )
        // The & of 2>&1 follows >, so it is no separator. || and ;; each leave an empty part,
        // which is dropped.
        assertEquals(
            listOf(listOf("grep", "a && b;c", "x", "2>&1"), listOf("b"), listOf("c"), listOf("d"), listOf("e")),
            CommandTokenizer.tokenize("grep 'a && b;c' x 2>&1 || b; c &\nd | e;;"),
        )
        assertEquals(emptyList<List<String>>(), CommandTokenizer.tokenize("  \n "))
    }
}
