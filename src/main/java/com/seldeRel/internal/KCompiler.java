/*
 * Compiles a project laid out under a start directory. It collects .java sources recursively from
 * the project's src folder and .jar libraries from its lib folder, then hands them to the system
 * Java compiler with the jars as classpath and the output directory as the class target. The two
 * find methods fill this instance's source and library lists, and compile reads those lists, so
 * both finds must run before compile or it works with whatever the lists last held. Progress,
 * diagnostics and anything the compiler writes to standard error are reported through
 * Console.println.
 */
package com.seldeRel.internal;

import com.seldeRel.Console;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class KCompiler {

    /**
     * Root folder; src and lib are looked up directly under it.
     */
    private String startDir;
    /**
     * Target for compiled classes, passed to the compiler as the -d value.
     */
    private String outDir;

    private List<File> sourceList = new LinkedList<File>();
    private List<File> libraryList = new LinkedList<File>();

    public KCompiler(String startDir, String outDir) {
        this.startDir = startDir;
        this.outDir = outDir;
    }

    /**
     * Clearing first makes repeated calls rebuild the list instead of appending duplicates; a
     * missing or non-directory src folder leaves the list empty.
     */
    public void findSourceFiles() {
        sourceList.clear();
        File root = new File(startDir + "/src");
        if (root.exists() && root.isDirectory()) {
            this.appendFilesInDir(sourceList, root, ".java");
            Console.println(5, "Found " + sourceList.size() + " source files");
        } else {
            Console.println(10, "Could not open start dir for sources.");
        }
    }

    public void findLibraryFiles() {
        libraryList.clear();
        File root = new File(startDir + "/lib");
        if (root.exists() && root.isDirectory()) {
            this.appendFilesInDir(libraryList, root, ".jar");
            Console.println(5, "Found " + libraryList.size() + " library files");
        } else {
            Console.println(10, "Could not open start dir for libraries.");
        }
    }

    /**
     * Depth-first walk that adds every file under root whose lowercased name ends with fileExt, so
     * Foo.JAVA matches ".java"; fileExt must therefore be given in lowercase.
     */
    private void appendFilesInDir(List<File> fileList, File root, String fileExt) {
        for (File file : root.listFiles()) {
            if (file.isDirectory()) {
                appendFilesInDir(fileList, file, fileExt);
            } else if (file.getName().toLowerCase().endsWith(fileExt)) {
                fileList.add(file);
            }
        }
    }

    public void compile() {
        try {
            JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler();
            if (javaCompiler == null) {
                Console.println(10, "Could not find a java compiler on your system.");
                return;
            }
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            StandardJavaFileManager fileManager = javaCompiler.getStandardFileManager(null, null, null);
            Iterable<? extends JavaFileObject> sources = fileManager.getJavaFileObjectsFromFiles(sourceList);

            // Build our compiler options ;)
            Iterable<String> options = buildOptions();
            // A null writer makes the compiler send its additional output to System.err, which is
            // why err is redirected just below before the task runs.
            JavaCompiler.CompilationTask task = javaCompiler.getTask(null, fileManager, diagnostics, options, null, sources);

            /* Redirect std err into a buffer while the compiler runs,
               so anything written there can be shown in our Console */
            PrintStream stdErr = System.err;
            // The buffer grows as needed, so it can be read after the compiler finishes.
            ByteArrayOutputStream errOut = new ByteArrayOutputStream();
            // System.err is process-wide, so while this is set, error output from any thread also
            // lands in the buffer.
            System.setErr(new PrintStream(errOut));

            // run the compiler..
            boolean success = false;
            try {
                success = task.call();
            } catch (IllegalStateException e) {
                // Thrown when there are no source files to compile.
                Console.println(10, e.getMessage());
            } finally {
                // reset stdErr ..
                System.setErr(stdErr);
            }
            // An IOException from close skips all reporting below and goes to the outer catch.
            fileManager.close();

            // Print possible errors and warnings
            for (Diagnostic<? extends JavaFileObject> diag : diagnostics.getDiagnostics()) {
                    // Diagnostics of kind ERROR are printed at level 10 and every other kind at 7;
                    // getMessage(null) uses the default locale.
                    Console.println((diag.getKind() == Diagnostic.Kind.ERROR ? 10 : 7), diag.getMessage(null));
            }
            // Print whatever was captured from std err
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errOut.toByteArray())));
            String line = null;
            // ready() stops the loop once the buffered output is used up.
            while (bufferedReader.ready() && (line = bufferedReader.readLine()) != null) {
                Console.println(10, line);
            }
            bufferedReader.close();
            // success stays false when call threw, so an empty source list ends with "compile
            // failed."
            Console.println(5, (success ? "Compile succeeded." : "compile failed."));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private Iterable<String> buildLibraryPaths() {
        List<String> paths = new LinkedList<String>();
        for (File file : libraryList) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Creates the output folder and its parents first so the -d directory exists when javac runs;
     * the result looks like [-d, outDir, -classpath, a.jar:b.jar].
     */
    private Iterable<String> buildOptions() {
        List<String> options = new LinkedList<String>();
        options.add("-d");
        File fOutDir = new File(outDir);
        if (!fOutDir.exists()) {
            fOutDir.mkdirs();
        }
        options.add(outDir);
        addLibraries(options);
        return options;
    }

    /* Adds all found library jars as the compiler classpath */
    private void addLibraries(List<String> options) {
        // Each path is followed by the platform separator and the last one is trimmed: with a.jar
        // and b.jar on Unix the builder holds "a.jar:b.jar:" and becomes "a.jar:b.jar". With no
        // libraries the builder stays empty, so -classpath gets an empty string.
        options.add("-classpath");
        StringBuilder builder = new StringBuilder();
        String seperator = System.getProperty("path.separator");
        for (String path : this.buildLibraryPaths()) {
            builder.append(path + seperator);
        }
        if (builder.length() > 0) {
            // Removing one character is enough because path.separator is a single character, ":"
            // or ";".
            builder.replace(builder.length() - 1, builder.length(), "");
        }
        options.add(builder.toString());
    }
}
