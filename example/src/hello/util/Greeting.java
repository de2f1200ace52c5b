/*
 * Builds "Hello, <name>!"; a null name gives "Hello, null!".
 */
package hello.util;

public class Greeting {

    public static String text(String name) {
        return "Hello, " + name + "!";
    }
}
