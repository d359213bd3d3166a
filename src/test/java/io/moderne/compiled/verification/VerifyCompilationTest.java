/*
 * Runs a method rename and then VerifyCompilation over a small library and a unit that uses it, in
 * one cycle that makes changes. The first test expects the renamed unit to stay unmarked and the
 * library's written class files to appear in ABITraces. The second test replaces every literal's
 * source with text that cannot parse, and expects that text to show in the marker.
 */
package io.moderne.compiled.verification;

import io.moderne.compiled.table.ABITraces;
import org.junit.jupiter.api.Test;
import org.openrewrite.ExecutionContext;
import org.openrewrite.java.ChangeMethodName;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.test.RewriteTest.toRecipe;

class VerifyCompilationTest implements RewriteTest {

    /**
     * The library covers each case the class writer handles: a bounded class type parameter, a
     * constructor taking T, a generic static method, varargs, a checked exception, static and
     * inner nested classes, a default method, an enum, and annotation defaults of String, int
     * array and enum type.
     */
    private static final String LIBRARY = """
            package p;
            import java.io.IOException;
            import java.util.List;
            public class Box<T extends Number> {
                public T value;
                public Box(T value) { this.value = value; }
                public static <U extends Comparable<U>> U max(List<? extends U> items) { return null; }
                public static int sum(int... values) { return 0; }
                public void check() throws IOException { }
                public static class Nested { }
                public class Inner { }
            }
            interface Shape { default int sides() { return 0; } }
            enum Color { RED, GREEN }
            @interface Tag { String value() default "x"; int[] weights() default {1, 2}; Color color() default Color.RED; }
            """;

    /**
     * Use touches each library member: the diamond constructor, max's return type, both nested
     * classes, the checked exception, the enum switch, the default method and varargs sum.
     */
    private static final String USE = """
            package p;
            import java.io.IOException;
            import java.util.Arrays;
            @Tag
            class Use implements Shape {
                int run(Color color) {
                    Box<Integer> box = new Box<>(1);
                    int max = Box.max(Arrays.asList("a", "b")).length();
                    Box.Nested nested = new Box.Nested();
                    Box<Integer>.Inner inner = box.new Inner();
                    try { box.check(); } catch (IOException e) { }
                    switch (color) { case RED: return sides(); default: return Box.sum(1, 2, box.value); }
                }
            }
            """;

    @Override
    public void defaults(RecipeSpec spec) {
        // ChangeMethodName renames Use.run to execute, so the unit changes and VerifyCompilation
        // then checks it.
        spec.recipes(new ChangeMethodName("p.Use run(..)", "execute", null, null), new VerifyCompilation(true))
                .cycles(1).expectedCyclesThatMakeChanges(1);
    }

    @Test
    void unitThatStillCompilesAgainstWrittenClassFilesIsNotFlagged() {
        rewriteRun(
                spec -> spec.dataTable(ABITraces.Row.class, rows -> {
                    // Six class files are expected, one per library type, including the two nested
                    // classes named with $.
                    assertThat(rows).extracting(ABITraces.Row::getFullyQualifiedName).containsExactlyInAnyOrder(
                            "p.Box", "p.Box$Nested", "p.Box$Inner", "p.Shape", "p.Color", "p.Tag");
                    assertThat(rows).allSatisfy(row -> {
                        // Each row is filed under the unit being verified, not under the library
                        // file.
                        assertThat(row.getSourcePath()).isEqualTo("p/Use.java");
                        // Each trace must contain the type's internal name, such as p/Box$Inner.
                        assertThat(row.getAbiTrace()).contains(row.getFullyQualifiedName().replace('.', '/'));
                    });
                }),
                java(LIBRARY),
                java(USE, USE.replace("int run(", "int execute("))
        );
    }

    @Test
    void unparsableChangeIsFlaggedWithTheCompilersText() {
        rewriteRun(
                spec -> spec.recipes(toRecipe(() -> new JavaIsoVisitor<>() {
                    @Override
                    public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                        // Every literal gets the source text 1 1, so the expected output shows
                        // that text in a marker on the literal.
                        return literal.withValueSource("1 1");
                    }
                }), new VerifyCompilation(false)).afterTypeValidationOptions(TypeValidation.none()),
                java(
                        """
                        package p;
                        class Use {
                            int run() { return Math.abs(1); }
                        }
                        """,
                        """
                        package p;
                        class Use {
                            int run() { return Math.abs(/*~~(1 1)~~>*/1 1); }
                        }
                        """
                )
        );
    }
}
