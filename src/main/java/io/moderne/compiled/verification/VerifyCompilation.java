/*
 * Checks that a preceding recipe's edits still compile by recompiling each changed Java
 * compilation unit against generated stub class files. For each unit carrying
 * RecipesThatMadeChanges, it gathers the non-java.* classes the unit uses together with their
 * supertypes and interfaces. JavaTypeClassWriter writes ABI bytecode for each of them into a
 * directory just for that unit, and the printed source is then parsed with that directory as
 * classpath. Erroneous nodes, or else missing types, in the result become warning markup on a copy
 * that keeps the original id, path and markers. With trace on, each ABI is disassembled and
 * recorded in the ABITraces table.
 */
package io.moderne.compiled.verification;

import io.moderne.compiled.internal.JavaTypeClassWriter;
import io.moderne.compiled.table.ABITraces;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.TraceClassVisitor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.search.FindMissingTypes;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markup;
import org.openrewrite.marker.RecipesThatMadeChanges;
import org.openrewrite.marker.SearchResult;
import org.openrewrite.scheduling.WorkingDirectoryExecutionContextView;

@EqualsAndHashCode(callSuper = false)
@Value
public class VerifyCompilation extends Recipe {
    /**
     * Being transient, Lombok leaves it out of equals and hashCode, so two instances compare equal
     * by trace alone.
     */
    transient ABITraces traces = new ABITraces(this);

    /**
     * Only Boolean.TRUE turns tracing on, and null behaves the same as false.
     */
    @Option(displayName = "Trace",
            description = "Trace the ABIs of dependencies of files being verified.",
            required = false)
    @Nullable
    Boolean trace;

    @Override
    public String getDisplayName() {
        return "Verify compilation";
    }

    @Override
    public String getDescription() {
        return "This is a task that runs after another recipe to verify that the changes made by that recipe " +
                "would result in a successful compilation.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // Units no recipe changed come back as they are, so only modified files pay for
                // recompilation.
                if (!cu.getMarkers().findFirst(RecipesThatMadeChanges.class).isPresent()) {
                    return cu;
                }

                WorkingDirectoryExecutionContextView workingDir = WorkingDirectoryExecutionContextView.view(ctx);
                // One directory per unit id keeps each unit's stub classpath apart.
                Path classesDir = workingDir.getWorkingDirectory().resolve(cu.getId().toString());

                // mkdirs also returns false when the directory already exists, so in that case too
                // the unit gets a warning and is not recompiled.
                if (!classesDir.toFile().mkdirs()) {
                    return Markup.warn(cu, new IOException("Unable to create directory " + classesDir));
                }

                // Has to come before parsing, because the parser's classpath is this directory.
                writeClassesThatAreUsed(cu, classesDir, ctx);

                String printedAfterChange = cu.printAll();
                // Throws IllegalStateException when parsing yields no source file.
                SourceFile recompiled = JavaParser.fromJavaVersion()
                        .logCompilationWarningsAndErrors(true)
                        .classpath(Collections.singleton(classesDir))
                        .build()
                        .parse(printedAfterChange)
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("No compilation unit found"));

                // Compile errors take precedence, and missing types are checked only when there
                // are none. Any result keeps the original id, source path and markers, so it
                // replaces the same source file.
                return findErroneous(recompiled)
                        .map(withOriginalIdAndMarkers(cu))
                        .orElseGet(() -> findMissingTypes(recompiled, ctx)
                                .map(withOriginalIdAndMarkers(cu))
                                .orElse(cu));
            }

            // Marks each J.Erroneous with a warning, using "compile error" when its text is blank.
            // The visitor returns the same instance when it changes nothing, so an identity check
            // shows whether any error was found.
            private Optional<J.CompilationUnit> findErroneous(SourceFile recompiled) {
                SourceFile verified = (SourceFile) new JavaIsoVisitor<Integer>() {
                    @Override
                    public J.Erroneous visitErroneous(J.Erroneous erroneous, Integer ignored) {
                        String message = erroneous.getText();
                        if (StringUtils.isBlank(message)) {
                            message = "compile error";
                        }
                        return Markup.warn(erroneous, new VerificationException(message));
                    }
                }.visitNonNull(recompiled, 0);
                if (verified != recompiled) {
                    return Optional.of((J.CompilationUnit) verified);
                }
                return Optional.empty();
            }

            // FindMissingTypes leaves SearchResult markers on nodes with unresolved types. A
            // changed instance means at least one was found, and those markers are then turned
            // into warnings.
            private Optional<J.CompilationUnit> findMissingTypes(SourceFile recompiled, ExecutionContext ctx) {
                SourceFile verified = (SourceFile) new FindMissingTypes(false).getVisitor().visitNonNull(recompiled, ctx);
                if (recompiled != verified) {
                    return Optional.of((J.CompilationUnit) verified)
                            .map(convertSearchMarkersToErrorMarkup("does not exist"));
                }
                return Optional.empty();
            }

            // withMarkers replaces the unit-level markers with the original's, while the warnings
            // on nested nodes stay in place.
            private Function<J.CompilationUnit, J.CompilationUnit> withOriginalIdAndMarkers(J.CompilationUnit cu) {
                return c -> c.withId(cu.getId()).withSourcePath(cu.getSourcePath()).withMarkers(cu.getMarkers());
            }

            private Function<J.CompilationUnit, J.CompilationUnit> convertSearchMarkersToErrorMarkup(String message) {
                // Visits markers throughout the tree and swaps each SearchResult for a Warn with a
                // fresh id, leaving other markers as they are.
                return c -> (J.CompilationUnit) new JavaIsoVisitor<Integer>() {
                    @Override
                    public Marker visitMarker(Marker marker, Integer integer) {
                        return marker instanceof SearchResult ?
                                new Markup.Warn(Tree.randomId(), new VerificationException(message)) :
                                marker;
                    }
                }.visitNonNull(c, 0);
            }

            @SneakyThrows
            private void writeClassesThatAreUsed(J.CompilationUnit cu, Path classesDir, ExecutionContext ctx) {
                // Copy-on-write lets the closure loop below add elements while it iterates. Each
                // pass iterates a snapshot, and new elements are seen on the next pass.
                Set<JavaType.FullyQualified> usedButNotDefinedByMe = new CopyOnWriteArraySet<>();
                // Only JavaType.Class entries seed the set here.
                cu.getTypesInUse().getTypesInUse().forEach(type -> {
                    if (type instanceof JavaType.Class) {
                        maybeAddUsedClass(usedButNotDefinedByMe, type);
                    }
                });

                // transitively include all the base classes and interfaces of those types
                for (int lastSize = 0; lastSize < usedButNotDefinedByMe.size();) {
                    // Runs until a full pass adds nothing. For A extends B extends C: {A} grows to
                    // {A,B}, then {A,B,C}, and the third pass adds nothing because C's supertype
                    // is in java.lang.
                    lastSize = usedButNotDefinedByMe.size();
                    for (JavaType.FullyQualified usedClass : usedButNotDefinedByMe) {
                        // The supertype can be null, which maybeAddUsedClass ignores.
                        maybeAddUsedClass(usedButNotDefinedByMe, usedClass.getSupertype());

                        for (JavaType.FullyQualified anInterface : usedClass.getInterfaces()) {
                            maybeAddUsedClass(usedButNotDefinedByMe, anInterface);
                        }
                    }
                }

                // Classes this unit declares are compiled from its own source, so no stub is
                // written for them.
                cu.getClasses().forEach(c -> usedButNotDefinedByMe.remove(c.getType()));

                // Keyed by instance, not equals. Every used class gets an entry. An inner class is
                // also listed under its owner, which gets an entry even if it was not otherwise
                // collected. An owner that is Parameterized, as a generic class is, is reduced to
                // its raw type, so it shares that type's entry and class file.
                Map<JavaType.FullyQualified, Collection<JavaType.FullyQualified>> usedWithInnerClasses = new IdentityHashMap<>();
                for (JavaType.FullyQualified usedClass : usedButNotDefinedByMe) {
                    usedWithInnerClasses.putIfAbsent(usedClass, new ArrayList<>());
                    JavaType.FullyQualified owner = usedClass.getOwningClass();
                    if (owner != null) {
                        usedWithInnerClasses.computeIfAbsent(owner instanceof JavaType.Parameterized ?
                                        ((JavaType.Parameterized) owner).getType() : owner, k -> new ArrayList<>())
                                .add(usedClass);
                    }
                }

                JavaTypeClassWriter writer = new JavaTypeClassWriter();

                for (Map.Entry<JavaType.FullyQualified, Collection<JavaType.FullyQualified>> usedClassAndInnerClasses : usedWithInnerClasses.entrySet()) {
                    JavaType.FullyQualified usedClass = usedClassAndInnerClasses.getKey();
                    // Turns the package into nested directories, for example com.example.util into
                    // classesDir/com/example/util. The default package splits to a single empty
                    // segment, which resolves to classesDir itself.
                    Path packageDir = classesDir.resolve(
                            Arrays.stream(usedClass.getPackageName().split("\\."))
                                    .map(Paths::get)
                                    .reduce(Path::resolve)
                                    .orElse(Paths.get("")));

                    // The exists check is needed because several classes can share a package, and
                    // mkdirs returns false for a directory that is already there.
                    if (!Files.exists(packageDir) && !packageDir.toFile().mkdirs()) {
                        throw new IOException("Unable to create package directory");
                    }

                    try {
                        // The entry's inner classes are passed along with the class they belong
                        // to.
                        byte[] abi = writer.toABI(usedClass, usedClassAndInnerClasses.getValue().toArray(new JavaType.FullyQualified[0]));
                        if (Boolean.TRUE.equals(trace)) {
                            traceAbi(cu, ctx, usedClass, abi);
                        }
                        // Dots in the class name become dollar signs, so a class name Outer.Inner
                        // is written as Outer$Inner.class, the JVM binary name.
                        Files.write(packageDir.resolve(usedClass.getClassName().replace('.', '$') + ".class"), abi);
                    } catch (Throwable t) {
                        StringWriter sw = new StringWriter();
                        t.printStackTrace(new PrintWriter(sw));
                        throw new IllegalStateException("Unable to write ABI bytecodes for " + usedClass.getFullyQualifiedName() + ". Caused by:\n" + sw, t);
                    }
                }
            }

            // A non-null t must be FullyQualified, because it is cast before any type check.
            // Packages starting with "java." are skipped, since the compiler already has them. A
            // Parameterized type is reduced to its raw type, so a class gets a single entry
            // however it is parameterized.
            private void maybeAddUsedClass(Set<JavaType.FullyQualified> usedButNotDefinedByMe, @Nullable JavaType t) {
                if (t != null && !((JavaType.FullyQualified) t).getPackageName().startsWith("java.")) {
                    if (t instanceof JavaType.Parameterized) {
                        maybeAddUsedClass(usedButNotDefinedByMe, ((JavaType.Parameterized) t).getType());
                    } else {
                        usedButNotDefinedByMe.add((JavaType.FullyQualified) t);
                    }
                }
            }

            // Reads the bytes back with ASM and prints them as text through TraceClassVisitor,
            // then adds one row holding the source path, the class name and that text. An
            // IOException from the reader is rethrown unchecked.
            private void traceAbi(J.CompilationUnit cu, ExecutionContext ctx, JavaType.FullyQualified usedClass, byte[] abi) {
                try {
                    ClassReader classReader = new ClassReader(new ByteArrayInputStream(abi));
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    classReader.accept(new TraceClassVisitor(pw), 0);
                    String abiTrace = sw.toString();
                    traces.insertRow(ctx, new ABITraces.Row(cu.getSourcePath().toString(), usedClass.getFullyQualifiedName(), abiTrace));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
