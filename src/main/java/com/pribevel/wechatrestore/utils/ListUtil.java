package com.pribevel.wechatrestore.utils;

public class ListUtil {

    /**
     * The index of the first element equal to value, or -1 when there is none.
     */
    public static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
