/*
 * Reads the system clock twice in a row and prints the elapsed milliseconds.
 */
package hello;

public class HelloWorld {
    public static void main(String[] args) {	
        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        System.out.println(end - start);
    }
}
