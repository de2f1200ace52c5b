/*
 * Runs KCompiler from start to finish against projects built in a temporary folder, with the
 * console text as the observed output. Each test writes sources, and sometimes jars under lib,
 * then calls findSourceFiles, findLibraryFiles and compile in that order. It then checks the
 * console text and the class files that were written. The cases cover packages compiled against a
 * library jar, a syntax error shown in red, a project with no sources, and an annotation processor
 * that writes a lot to System.err.
 */
package com.seldeRel.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldeRel.ui.MainForm;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;
import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLDocument;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KCompilerTest {

    /**
     * JUnit gives each test a new empty root folder and deletes it afterwards, so files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File startDir;

    @Before
    public void setUp() {
        startDir = folder.getRoot();
        // Console.println inserts into the pane's BODY element, so each test needs a fresh HTML
        // pane with a body before anything is logged.
        MainForm.consoleField = new JEditorPane();
        MainForm.consoleField.setContentType("text/html");
        MainForm.consoleField.setText("<html>\r\n  <head>\r\n\r\n  </head>\r\n  <body>\r\n  </body>\n</html>\n\n");
    }

    /* Runs the compile job as MainForm does and returns the console's text. */
    private String compile() throws Exception {
        // The folder root is both the project root and the base of the output directory whose
        // class files the first test checks.
        KCompiler kCompiler = new KCompiler(startDir.getAbsolutePath(), startDir.getAbsolutePath() + "/out/production/KBot2");
        kCompiler.findSourceFiles();
        kCompiler.findLibraryFiles();
        kCompiler.compile();
        HTMLDocument document = (HTMLDocument) MainForm.consoleField.getDocument();
        // getText returns the text without markup, so javac messages that Console escaped read
        // here as plain "<identifier> expected".
        return document.getText(0, document.getLength());
    }

    private void write(String path, String text) throws Exception {
        File file = new File(startDir, path);
        // Creates package directories such as src/app before the file is opened.
        file.getParentFile().mkdirs();
        PrintStream out = new PrintStream(new FileOutputStream(file));
        out.print(text);
        out.close();
    }

    @Test
    public void compilesSourcesInPackagesAgainstLibraryJars() throws Exception {
        write("src/app/Main.java", "package app;\npublic class Main { public static void main(String[] a) { org.junit.Assert.assertTrue(util.Util.ok()); } }\n");
        write("src/util/Util.java", "package util;\npublic class Util { public static boolean ok() { return true; } }\n");
        new File(startDir, "lib").mkdirs();
        // Copies the jar or directory holding JUnit's Assert into lib. Main calls
        // org.junit.Assert, so it compiles only if library files are put on the classpath.
        Files.copy(Paths.get(Assert.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                new File(startDir, "lib/junit.jar").toPath());

        String console = compile();

        assertTrue(console, console.contains("Found 2 source files"));
        assertTrue(console, console.contains("Found 1 library files"));
        assertTrue(console, console.contains("Compile succeeded."));
        assertTrue(new File(startDir, "out/production/KBot2/app/Main.class").isFile());
        assertTrue(new File(startDir, "out/production/KBot2/util/Util.class").isFile());
    }

    @Test
    public void syntaxErrorShowsInRedThenFails() throws Exception {
        write("src/Broken.java", "public class Broken { int ; }\n");

        String console = compile();

        // The offset in the plain text also indexes the document, so getCharacterElement finds the
        // run that holds the error.
        int at = console.indexOf("<identifier> expected");
        assertTrue(console, at >= 0);
        HTMLDocument document = (HTMLDocument) MainForm.consoleField.getDocument();
        // Console colours only level 10 and above red, so this checks that the javac error was
        // logged as an error.
        assertEquals(Color.RED, document.getForeground(document.getCharacterElement(at).getAttributes()));
        assertTrue(console, console.trim().endsWith("compile failed."));
    }

    @Test
    public void noSourcesFailsAndRestoresStdErr() throws Exception {
        // Keeps the original stream to prove that compile puts it back even when it fails.
        PrintStream err = System.err;

        String console = compile();

        assertSame(err, System.err);
        assertTrue(console, console.contains("no source files"));
        assertTrue(console, console.trim().endsWith("compile failed."));
    }

    /* Found by javac in lib/noisy.jar; writes more to System.err than a pipe holds. */
    @SupportedAnnotationTypes("*")
    public static class NoisyProcessor extends AbstractProcessor {
        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
            // Javac runs this processor during the compile, so these lines pass through System.err
            // while compile is still working.
            for (int i = 0; i < 100; i++) {
                System.err.println("noisy line " + i);
            }
            // Returning false claims no annotations, which leaves them free for other processors.
            return false;
        }
    }

    /**
     * The timeout makes a compile that blocks on unread stderr fail instead of hanging the run.
     */
    @Test(timeout = 60000)
    public void longStdErrOutputShowsInConsole() throws Exception {
        write("src/A.java", "public class A { }\n");
        new File(startDir, "lib").mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(startDir, "lib/noisy.jar")));
        jar.putNextEntry(new JarEntry("META-INF/services/javax.annotation.processing.Processor"));
        // getName gives the binary name with '$', which is the form the service file needs for the
        // nested class.
        jar.write(NoisyProcessor.class.getName().getBytes());
        String name = NoisyProcessor.class.getName().replace('.', '/') + ".class";
        jar.putNextEntry(new JarEntry(name));
        // Copies this nested class's bytes from the test classpath into the jar under the same
        // path.
        jar.write(Files.readAllBytes(Paths.get(NoisyProcessor.class.getResource("/" + name).toURI())));
        jar.close();

        String console = compile();

        assertTrue(console, console.contains("noisy line 99"));
        assertTrue(console, console.trim().endsWith("Compile succeeded."));
    }
}
