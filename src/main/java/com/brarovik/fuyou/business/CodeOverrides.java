/*
 * Looks up a code list by id in a small fixed table. When the id is absent it falls back to the
 * shared defaultCodes array, so getCodes never returns null. For example, getCodes(37) gives {2,
 * 11} and getCodes(5) gives {2}.
 */
package com.brarovik.fuyou.business;

public class CodeOverrides {
    public static final int[] defaultCodes = {2};

    public static int[] getCodes(int id) {
        int[] ids = defaultCodes;
        for (CodeEntry entry : codeOverrides) {
            if (entry.id == id) {
                ids = entry.codes;
                break;
            }
        }
        return ids;
    }

    private static final CodeEntry[] codeOverrides =
            {
                    new CodeEntry(17, 2, 2250, 2220, 3560),
                    new CodeEntry(20, 2, 11, 2220),
                    new CodeEntry(37, 2, 11),
                    new CodeEntry(39, 2, 11, 7),
                    new CodeEntry(40, 2, 11, 7),
            };

}
