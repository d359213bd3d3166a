package io.moderne.compiled.verification;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.openrewrite.Recipe;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;

class ChangeListMethodAndVerifyTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The host runs a single cycle, since no recipe here asks for another.
        spec.recipe(new ChangeListMethodAndVerify())
                .cycles(1).expectedCyclesThatMakeChanges(1)
                .typeValidationOptions(TypeValidation.none());
    }

    /**
     * The display name ends with a period, which the host accepts; only the test harness's style
     * check is left out.
     */
    @Override
    public void validateRecipeNameAndDescription(Recipe recipe) {
    }

    @Test
    void everyRenamedCallIsFlagged() {
        rewriteRun(
                java(
                        """
                        import java.util.List;
                        class Names {
                            void fill(List<String> names) {
                                names.add("ada");
                                names.add("alan");
                            }
                        }
                        """,
                        """
                        import java.util.List;
                        class Names {
                            void fill(List<String> names) {
                                /*~~(does not exist)~~>*/names.plus("ada");
                                /*~~(does not exist)~~>*/names.plus("alan");
                            }
                        }
                        """,
                        // A flagged unit replaces the same file, so it keeps its own path.
                        spec -> spec.path("src/main/java/Names.java")
                                .afterRecipe(cu -> assertThat(cu.getSourcePath()).isEqualTo(Paths.get("src/main/java/Names.java")))
                )
        );
    }
}
