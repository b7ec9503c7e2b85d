/*
 * Checks TestShapeAnalyzer.analyze across languages. Each TestFileShape holds a map from test name
 * to assertion count, a skip count and a readable flag. The language is picked from the path, or
 * from a #! line when there is no ending. Unsupported files come back as UNREAD.
 */
package app.replay

import com.altatix.agentscore.tests.TestFileShape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestShapeAnalyzerTest {
    /**
     * trimIndent strips the raw strings' shared indent, so the sources start at column zero.
     */
    private fun shape(path: String, source: String) = TestShapeAnalyzer.analyze(path, source.trimIndent())

    @Test
    fun `JUnit tests with assertions, a disabled test and text after a non-ASCII character`() {
        val shape = shape(
            "src/test/java/CalcTest.java",
            """
            class CalcTest {
                @Test void adds() { assertEquals("é", "é"); Assertions.assertTrue(true); }
                @Disabled @org.junit.jupiter.api.Test void subs() { assertEquals(1, 1); }
                void helper() { assertEquals(1, 1); }
            }
            """,
        )
        // adds counts assertEquals and Assertions.assertTrue, subs is found through a fully
        // qualified @Test, helper has no @Test and is not listed, and @Disabled gives the one
        // skip.
        assertEquals(TestFileShape(mapOf("CalcTest / adds" to 2, "CalcTest / subs" to 1), 1, true), shape)
    }

    @Test
    fun `pytest functions, Test class methods, and skips, a decorator call counted once`() {
        val shape = shape(
            "tests/test_calc.py",
            """
            @unittest.skip("why")
            def test_adds():
                assert 1 + 1 == 2

            class TestCalc:
                @pytest.mark.skip
                def test_subs(self):
                    self.assertEqual(1, 1)
                    pytest.skip("later")

            class Helper:
                def test_not_collected(self):
                    assert True
            """,
        )
        // Helper is not a Test-prefixed class, so its method is not collected. The three skips are
        // @unittest.skip("why"), @pytest.mark.skip and pytest.skip("later"), and pytest.skip is
        // not an assertion.
        assertEquals(TestFileShape(mapOf("test_adds" to 1, "TestCalc / test_subs" to 1), 3, true), shape)
    }

    @Test
    fun `jest tests in describe blocks, a repeated name and skips`() {
        val shape = shape(
            "src/calc.test.js",
            """
            describe("calc", () => {
              it("adds", () => { expect(1 + 1).toBe(2); expect(2).toBeTruthy(); });
              it("adds", () => { expect(1).toBe(1); });
              it.skip(`subs`, () => {});
              xit("muls", () => {});
            });
            """,
        )
        // Names are prefixed by their describe block, a repeated name gets "#2", and it.skip keeps
        // its backtick name with 0 assertions. xit is not listed but is one of the two skips.
        assertEquals(
            TestFileShape(mapOf("calc / adds" to 2, "calc / adds #2" to 1, "calc / subs" to 0), 2, true),
            shape,
        )
    }

    @Test
    fun `Kotlin, TypeScript, Go, Rust, C# and C++ tests`() {
        // The backtick name is kept and x?.assertValid() counts as an assertion. The @Disabled
        // function without @Test is not listed but still counts as one skip.
        assertEquals(
            TestFileShape(mapOf("CalcTest / adds two" to 2), 1, true),
            shape(
                "CalcTest.kt",
                """
                class CalcTest {
                    @Test
                    fun `adds two`() { assertEquals(2, 2); x?.assertValid() }
                    @Disabled
                    fun skipped() {}
                }
                """,
            ),
        )
        // test.skip('later', 1) is listed with 0 assertions and counts as the one skip.
        assertEquals(
            TestFileShape(mapOf("adds" to 1, "later" to 0), 1, true),
            shape("calc.spec.ts", "test('adds', () => { expect(1).toBe(1) });\ntest.skip('later', 1);"),
        )
        // Both assert.Equal and t.Errorf count, t.Skip is the one skip, and helper is not a Test
        // function.
        assertEquals(
            TestFileShape(mapOf("TestAdds" to 2), 1, true),
            shape(
                "calc_test.go",
                """
                func TestAdds(t *testing.T) { assert.Equal(t, 2, 2); t.Errorf("x"); t.Skip() }
                func helper() { assert.Equal(nil, 1, 1) }
                """,
            ),
        )
        // A test inside mod tests is prefixed "tests / ", assert_eq! and debug_assert! both count,
        // and #[ignore] is the skip.
        assertEquals(
            TestFileShape(mapOf("tests / adds" to 2), 1, true),
            shape(
                "src/calc.rs",
                """
                mod tests {
                    #[test]
                    #[ignore]
                    fn adds() { assert_eq!(2, 2); debug_assert!(true); }
                    fn helper() { assert!(true); }
                }
                """,
            ),
        )
        // [Fact] and [Theory] both mark tests, named under their class, and there are no skips.
        assertEquals(
            TestFileShape(mapOf("CalcTests / Adds" to 1, "CalcTests / Subs" to 0), 0, true),
            shape(
                "CalcTests.cs",
                """
                public class CalcTests {
                    [Fact] public void Adds() { Assert.Equal(2, 2); }
                    [Theory, InlineData(1)] public void Subs(int x) {}
                }
                """,
            ),
        )
        // TEST and TEST_F give "Suite / Name", EXPECT_EQ and ASSERT_TRUE make 2, and GTEST_SKIP is
        // the skip.
        assertEquals(
            TestFileShape(mapOf("Calc / Adds" to 2, "Fixture / Works" to 0), 1, true),
            shape(
                "calc_test.cc",
                """
                TEST(Calc, Adds) { EXPECT_EQ(2, 2); ASSERT_TRUE(true); }
                TEST_F(Fixture, Works) { GTEST_SKIP(); }
                """,
            ),
        )
    }

    @Test
    fun `a file it can't read is UNREAD, and one with no ending is read by its first line`() {
        // RSpec and plain text files are not supported, so both are UNREAD.
        assertEquals(TestFileShape.UNREAD, shape("spec/calc_spec.rb", "it 'adds' do end"))
        assertEquals(TestFileShape.UNREAD, shape("notes.txt", "hello"))
        // With no ending, the #! line tells the language.
        assertEquals(TestFileShape(mapOf("test_a" to 1), 0, true), shape("bin/check", "#!/usr/bin/env python3\ndef test_a():\n    assert 1"))
    }
}
