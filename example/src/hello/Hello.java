/*
 * Prints the greeting from Greeting.text for "world" on standard output.
 */
package hello;

import hello.util.Greeting;

public class Hello {

    public static void main(String[] args) {
        System.out.println(Greeting.text("world"));
    }
}
