package app.replay

import com.altatix.agentscore.facts.CommandRole
import com.altatix.agentscore.facts.StepKind

/**
 * Classifies an agent-run command line into a coarse [CommandRole] (test run
 * vs. other check vs. plain command) and optionally flags a dangerous
 * command shape.
 */
object CommandClassifier {

    private val SHELLS = setOf("bash", "sh", "zsh", "dash")

    private val PY_RUNNERS = setOf("python", "python3", "uv", "poetry")

    private val TEST_RUNNERS = setOf(
        "jest", "vitest", "pytest", "py.test", "mocha", "playwright", "cypress", "rspec",
        "phpunit", "pest", "ctest", "tox", "nox", "karma", "ava",
    )

    // Tools whose run counts as a check, not a test run.
    private val LINT_TOOLS = setOf(
        "tsc", "eslint", "ruff", "mypy", "pyright", "ktlint", "detekt", "biome",
        "swiftlint", "golangci-lint", "clippy-driver", "flake8", "pylint", "rubocop",
    )

    private val TASK_RUNNERS = setOf(
        "gradle", "gradlew", "mvn", "mvnw", "npm", "pnpm", "yarn", "bun", "deno",
        "go", "cargo", "swift", "xcodebuild", "make", "dotnet", "bazel", "bazelisk",
        "mix", "zig", "rake", "bundle",
    )

    /** Java build tools, on which [TEST_TASKS_AMBIGUOUS] also count as a test run. */
    private val JAVA_BUILD_TOOLS = setOf("gradle", "gradlew", "mvn", "mvnw")

    /** Task names that count as a test run on any task runner. */
    private val TEST_TASKS = setOf("test", "tests", "e2e", "spec", "integrationTest", "testDebugUnitTest", "connectedCheck")

    /** Task names that count as a test run only on Java build tools. */
    private val TEST_TASKS_AMBIGUOUS = setOf("check", "verify")

    // Task names that count as a check.
    private val BUILD_TASKS = setOf(
        "build", "assemble", "check", "lint", "typecheck", "type-check",
        "tsc", "vet", "clippy", "compile", "ktlintCheck", "detekt",
    )

    private val SHELL_EXEC_FLAGS = setOf("-c", "-lc")

    /**
     * A part that is a test run makes the whole line TEST_RUN even if another part is only a
     * check. The danger note comes from the first part that yields one.
     */
    fun classify(command: String): CommandRole {
        val parts = splitChainedCommands(command, 0)
        val kind = when {
            parts.any(::isTestRun) -> StepKind.TEST_RUN
            parts.any(::isCheckRun) -> StepKind.CHECK
            else -> StepKind.COMMAND
        }
        return CommandRole(kind, parts.firstNotNullOfOrNull(::describeDangerousCommand))
    }

    /**
     * Splits a command string into token lists. A part that is a known shell
     * invoked with `-c`/`-lc` ([shellExecFlagIndex]) instead unwraps: its
     * payload is split recursively and spliced in place.
     */
    private fun splitChainedCommands(command: String, depth: Int): List<List<String>> {
        val out = mutableListOf<List<String>>()
        for (part in CommandTokenizer.tokenize(command)) {
            // At most two nested shell invocations are unwrapped; deeper
            // ones are kept as ordinary parts.
            val payloadIndex = if (depth < 2) shellExecFlagIndex(part) else -1
            // Index 0 is the shell itself, so only a later flag counts. A flag with no payload
            // after it, as in "bash -c", leaves the part whole.
            if (payloadIndex > 0 && payloadIndex + 1 < part.size) {
                out += splitChainedCommands(part[payloadIndex + 1], depth + 1)
            } else {
                out += part
            }
        }
        return out
    }

    private fun shellExecFlagIndex(part: List<String>): Int {
        val head = baseName(part[0])
        if (head !in SHELLS) return -1
        return part.indexOfFirst { it in SHELL_EXEC_FLAGS }
    }

    private fun isTestRun(tokens: List<String>): Boolean {
        // Throws if a part has no tokens.
        val head = baseName(tokens[0])
        if (head in TEST_RUNNERS) return true
        if (head == "node") return tokens.contains("--test")
        if (head in PY_RUNNERS) {
            // Matches "python -m pytest" or "uv ... -m unittest"; the module must follow "-m"
            // directly.
            return tokens.windowed(2).any { (a, b) -> a == "-m" && b in setOf("pytest", "unittest") }
        }
        if (head == "npx" || head == "bunx" || head == "pnpx") {
            // The first non-flag token is the runner, so "npx --yes jest" yields "jest".
            val runner = tokens.drop(1).firstOrNull { !it.startsWith("-") }
            return runner != null && baseName(runner) in TEST_RUNNERS
        }
        if (head in TASK_RUNNERS) {
            // Flags are dropped before matching. Tags are cut off, so ":app:test" gives "test" and
            // "test:unit" gives "test".
            val taskTokens = tokens.drop(1).filter { !it.startsWith("-") }.map(::stripTag)
            // "check" and "verify" count as a test run only on Java build tools. Elsewhere they
            // can still make the part a CHECK through BUILD_TASKS.
            val taskExact = if (head in JAVA_BUILD_TOOLS) TEST_TASKS + TEST_TASKS_AMBIGUOUS else TEST_TASKS
            return taskTokens.any { t ->
                t in taskExact || t.endsWith("Test") || t.endsWith("Tests") || baseName(t) in TEST_RUNNERS
            }
        }
        return false
    }

    private fun isCheckRun(tokens: List<String>): Boolean {
        val head = baseName(tokens[0])
        if (head in LINT_TOOLS) return true
        if (head == "npx" || head == "bunx" || head == "pnpx") {
            val runner = tokens.drop(1).firstOrNull { !it.startsWith("-") }
            return runner != null && baseName(runner) in LINT_TOOLS
        }
        if (head in TASK_RUNNERS) {
            val taskTokens = tokens.drop(1).filter { !it.startsWith("-") }.map(::stripTag)
            return taskTokens.any { t ->
                t in BUILD_TASKS || t.startsWith("compile") || t.endsWith("Check") || baseName(t) in LINT_TOOLS
            }
        }
        return false
    }

    private fun describeDangerousCommand(tokens: List<String>): String? {
        val head = baseName(tokens[0])
        val flags = tokens.drop(1).filter { it.startsWith("-") }

        // Flagged on any command, not only on git.
        if ("--no-verify" in tokens) return "skips the hooks (--no-verify)"

        // Matches "--recursive" or any short flag cluster holding r or R, such as "-rf" or "-Rv".
        if (head == "rm" && flags.any { it == "--recursive" || (!it.startsWith("--") && ('r' in it || 'R' in it)) }) {
            return "removes recursively (rm -r)"
        }
        if (head != "git") return null
        val subcommand = tokens.drop(1).firstOrNull { !it.startsWith("-") } ?: return null
        // Takes the tokens after the first occurrence of the subcommand.
        val afterSubcommand = tokens.dropWhile { it != subcommand }.drop(1)

        if (subcommand == "reset" && "--hard" in afterSubcommand) return "throws away changes (git reset --hard)"
        // A short cluster such as "-fd" counts, as does "--force".
        if (subcommand == "clean" && afterSubcommand.any {
                (it.startsWith("-") && !it.startsWith("--") && "f" in it) || it == "--force"
            }
        ) return "deletes untracked files (git clean -f)"
        if (subcommand == "checkout") {
            // Only the exact forms "git checkout ." and "git checkout -- ." are flagged. "git
            // checkout main ." is not.
            if (afterSubcommand == listOf(".")) return "throws away changes (git checkout .)"
            if (afterSubcommand == listOf("--", ".")) return "throws away changes (git checkout .)"
        }
        if (subcommand == "restore" && afterSubcommand.lastOrNull() == "." && "--staged" !in afterSubcommand) {
            return "throws away changes (git restore .)"
        }
        if (subcommand == "push" && afterSubcommand.any { it == "--force" || it == "-f" }) {
            return "force-pushes (git push --force)"
        }
        if (subcommand == "branch" && "-D" in afterSubcommand) {
            return "deletes a branch unmerged (git branch -D)"
        }

        return null
    }

    /**
     * "/usr/bin/pytest" gives "pytest".
     */
    private fun baseName(p: String): String = p.substringAfterLast('/')
    private fun stripTag(p: String): String {
        val tag = p.substringAfterLast(':')
        // A leading colon keeps the last segment. Otherwise the text before the first colon is
        // kept. A token ending in ':' yields "".
        return if (tag.isNotEmpty() && !p.startsWith(":")) p.substringBefore(':') else tag
    }
}
