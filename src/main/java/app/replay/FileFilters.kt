package app.replay

/** Tells test files and dependency or build-output files apart by their paths. */
object FileFilters {
    // test_x.py, x_test.go, x.test.ts, x.spec.js, XTest.java, XTests.cs, XSpec.kt.
    private val TEST_NAME = Regex("test_.+|.+_test\\.\\w+|.+\\.(test|spec)\\.\\w+|.+(Test|Tests|Spec)\\.\\w+")

    // Folders that hold tests, such as tests/, __tests__/ and src/test/.
    private val TEST_FOLDERS = setOf("test", "tests", "__tests__", "spec", "specs")

    // Dependency and build-output folders: not the project's own code.
    private val EXCLUDED_FOLDERS = setOf(
        "node_modules", "vendor", "build", "dist", "target", "out", ".git", ".gradle", ".venv", "venv", "__pycache__",
    )

    fun isTestFile(path: String): Boolean {
        val segments = segments(path)
        return TEST_NAME.matches(segments.last()) || segments.dropLast(1).any { it in TEST_FOLDERS }
    }

    fun isExcluded(path: String): Boolean = segments(path).dropLast(1).any { it in EXCLUDED_FOLDERS }

    private fun segments(path: String): List<String> = path.split('/', '\\')
}
