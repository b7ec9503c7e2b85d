package com.altatix.testindexer

/** What a declaration in a test file is: a test, or a group of tests such as a class or a describe block. */
enum class TestKind {
    TEST,
    GROUP,
}
