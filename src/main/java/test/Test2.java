/*
 * Prints t=7 by passing 7 to a static helper.
 */
package test;

public class Test2 {
    private static void test(int t){
        System.out.println("t=" + t);
    }
    public static void main(String[] args) {
        test(7);
    }
}
