/*
 * Prints tagged messages: errors go to standard error, info, warn and debug to standard output,
 * each framed by platform line breaks.
 */
package com.garletia.dias.util;

public class ConsoleLogger {


    public static void error(String text){
        System.err.println(String.format("%n\tERROR: %s%n", text));
    }

    public static void info(String text){
        System.out.println(String.format("%n\tINFO: %s%n", text));
    }

    public static void debug(String text){
        // Debug uses an arrow prefix and doubled line breaks rather than a tab and label.
        System.out.println(String.format("%n%n-> %s%n%n", text));
    }

    public static void warn(String text){
        System.out.println(String.format("%n\tWARN: %s%n", text));
    }
}
