/*
 * Prints the integers 0 through 4, one per line, with a do-while loop.
 */
package com.pellevel.net;

public class A {

    public static void main(String[] args) {
        int i = 0, len = 5;
        do{

            System.out.println(i);

            i++;
        }
        while (i < len);
    }
}
