/*
 * Hands out random ints from one Random shared by the whole process.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public class RandomUtil {

    private static final Random random = new Random();

    public static int nextInt() {
        return random.nextInt();
    }
}
