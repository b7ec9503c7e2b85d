package com.altatix.agentscore.detect

/** Moment severity with its wire value. */
enum class Severity(val wire: String) {
    /**
     * Each wire value is the enum name in lowercase.
     */
    MAJOR("major"),
    MINOR("minor"),
    GOOD("good"),
}
