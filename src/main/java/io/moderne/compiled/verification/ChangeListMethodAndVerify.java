/*
 * Chains a rename of calls matching `java.util.List add(..)` to `plus` with VerifyCompilation,
 * tracing enabled, so the broken call shows up as verification warnings.
 */
package io.moderne.compiled.verification;

import org.openrewrite.Recipe;
import org.openrewrite.RecipeList;
import org.openrewrite.java.ChangeMethodName;

public class ChangeListMethodAndVerify extends Recipe {
    @Override
    public String getDisplayName() {
        return "Change `List#add` to `List#plus` and verify.";
    }

    @Override
    public String getDescription() {
        return "We know this won't compile.";
    }

    @Override
    public void buildRecipeList(RecipeList builder) {
        // Order matters: the rename marks changed files, which is what VerifyCompilation checks
        // for.
        builder
                .recipe(new ChangeMethodName("java.util.List add(..)", "plus", null, null))
                .recipe(new VerifyCompilation(true));
    }
}
