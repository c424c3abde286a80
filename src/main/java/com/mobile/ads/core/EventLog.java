package com.mobile.ads.core;

public class EventLog {

    /**
     * Parallel arrays: index i of ids and index i of names together form one entry.
     */
    static int[] ids = new int[10];
    static String[] names = new String[10];

    private static int count = 0;
    public static int version = 2;

    // Keeps only the first ten entries; later ones are ignored.
    public static void add(int id, String tag) {


        if (count < 10) {
            ids[count] = id;
            names[count++] = tag;
        }
    }

}
