/*
 * Holds terminal parameters in three in-memory tables backed by SharedPreferences: 32 strings
 * under keys "strN", 32 ints under "intN", and two banks of 256 on/off bits packed four longs per
 * bank under "switchersB.W". reloadAll fills the tables, using built-in defaults only for keys not
 * yet stored, and must run before any getter or setter. Setters change memory and stage a put only
 * when the value differs. Each put commits and posts "sync" unless setSyncDeferred(true) is in
 * effect, in which case puts accumulate until deferral is switched off.
 */
package com.brarovik.fuyou.config;

import android.content.SharedPreferences;

import com.brarovik.util.ActionIndexer;
import com.brarovik.util.HexUtils;
import com.brarovik.util.SyncNotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * POS 参数存储类
 */
public class SwitchStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * While true, puts stay staged in the editor with no commit and no notice.
     */
    private boolean syncDeferred = false;
    private String[] strings = new String[0x20];
    private int[] ints = new int[0x20];
    /**
     * Bank 0 is read through the flag methods and bank 1 through the switcher methods; each bank
     * holds bits 0 to 255.
     */
    private final long[][] switchBits = { new long[4], new long[4] };

    public SwitchStore(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = this.prefs.edit();
    }

    public void reloadAll() {
        loadStrings();
        loadInts();
        loadSwitchers();
    }

    public String getString(int key) {
        return strings[key];
    }

    public byte[] getStringBytes(int key) {
        return HexUtils.hexToBytes(strings[key]);
    }

    public void setString(int key, String value) {
        // Needs reloadAll first, since the stored string is dereferenced. An equal value writes
        // nothing and posts no notice.
        if (!strings[key].equals(value)) {
            String k = stringKey(key);
            strings[key] = value;
            putString(k, value);
        }
    }

    private void loadStrings() {
        String s = "";
        Map<Integer, String> defaults = new HashMap<Integer, String>(0x20);
        defaults.put(7, "123456");
        defaults.put(23, "482946");
        defaults.put(8, "06142016");
        defaults.put(9, "20080808");
        defaults.put(0, "示例测试商户");
        defaults.put(1, "000000000000000");
        defaults.put(2, "00000000");
        defaults.put(6, "银联POS");
        defaults.put(3, "203.0.113.172");
        defaults.put(5, "6000030000");
        defaults.put(12, "123");
        defaults.put(15, "0156");
        defaults.put(16, "0156");
        defaults.put(13, "E0F1C8");
        defaults.put(14, "6000D01001");
        defaults.put(24, "0000");
        // 载入字符设置项
        for (int idx = strings.length; --idx >= 0;) {
            String k = stringKey(idx);
            // A key already stored yields null here, so getString returns the stored text.
            // Otherwise the default is used, or "" for indexes with no default, such as 4.
            s = prefs.contains(k) ? null : defaults.get(idx);
            s = prefs.getString(k, s == null ? "" : s);
            strings[idx] = s;
        }
    }

    public byte getByte(int key) {
        return (byte)ints[key];
    }

    public int getInt(int key) {
        return ints[key];
    }

    public void setInt(int key, int value) {
        if (ints[key] != value) {
            String k = intKey(key);
            ints[key] = value;
            putInt(k, value);
        }
    }

    private void loadInts() {
        int value = 0;
        // 序号、默认值成对排列
        int[] defaults = {
                3, 1,
                11, 3,
                9, 54,
                2, 2,
                6, 2,
                10, 34,
                16, 500,
                21, 15,
                12, 3,
                13, 60,
                20, 150,
                22, 1,
                23, 1,
                24, 1,
                15, 1000000,
                17, 10,
                26, 0,
                18, 9999
        };
        // 载入整型数字项
        for (int idx = ints.length; --idx >= 0; ) {
            String k = intKey(idx);
            int j = -1;
            // Defaults are only consulted when the key is absent. A non-negative j is used as the
            // position of the index in the pair table, and the default is read from j + 1.
            if (!this.prefs.contains(k) && (j = ActionIndexer.indexOf(idx, 2, defaults)) >= 0) {
                value = defaults[j + 1];
            }
            else {
                value = 0;
            }
            // A stored value always wins over the default.
            ints[idx] = this.prefs.getInt(k, value);
        }
    }

    public boolean isFlagSet(int index) {
        return isBitSet(0, index);
    }

    public boolean isSwitcherSet(int index) {
        return isBitSet(1, index);
    }

    /**
     * Index 70 selects word 1 and mask 1L << 6. An index of 256 or more falls outside the four
     * words.
     */
    public boolean isBitSet(int bank, int index) {
        long[] bits = this.switchBits[bank];
        int wordIdx = index / 64;
        long mask = 1L << (index % 64);
        return 0 != (bits[wordIdx] & mask);
    }

    public void setFlag(int index, boolean value) {
        setBit(0, index, value);
    }

    public void setFlagValue(int index, int value) {
        setBit(0, index, value != 0);
    }

    public void setSwitcher(int index, boolean value) {
        setBit(1, index, value);
    }

    public void setBit(int bank, int index, boolean value) {
        long[] bits = this.switchBits[bank];
        int wordIdx = index / 64;
        long mask = 1L << (index % 64);
        // Writes only when the bit actually changes, and then stores the whole 64-bit word that
        // holds it.
        if (value != (0 != (bits[wordIdx] & mask))) {
            if (value) {
                bits[wordIdx] |= mask;
            }
            else {
                bits[wordIdx] &= ~mask;
            }
            putLong(switcherKey(bank, wordIdx), bits[wordIdx]);
        }
    }

    private void loadSwitchers() {
        // Both banks are marked true, so each word starts with all bits set and only the listed
        // indexes are cleared. Every other switch is on by default.
        boolean[] specialBanks = {true, true};
        // 各组中默认关闭的开关序号
        int[][] defaults = {
            {9, 10, 6, 17, 18, 20, 21, 37, 39, 40, 24, 25, 26, 27, 44, 42},
            {80, 95, 85, 54, 2, 97, 98, 0, 99, 100, 101}
        };
        for (int bank = switchBits.length; --bank >= 0; ) {
            long[] values = this.switchBits[bank];
            for (int idx = values.length; --idx >= 0; ) {
                String k = switcherKey(bank, idx);
                long value = -1;
                if (!specialBanks[bank]) value = 0;
                if (!prefs.contains(k)) {
                    long mask = buildBitMask(defaults[bank], idx);
                    if (specialBanks[bank]) {
                        value = value & ~mask;
                    }
                    else {
                        value = value | mask;
                    }
                }
                value = prefs.getLong(k, value);
                values[idx] = value;
            }
        }
    }

    private long buildBitMask(int[] indexes, int word) {
        long value = 0;
        if (null != indexes && 0 < indexes.length) {
            int start = word * 64;
            int end = start + 64;
            for (int idx : indexes) {
                if (start <= idx && idx < end) {
                    // Java uses only the low six bits of a long shift, so 1L << 80 equals 1L <<
                    // 16, which is the right bit within word 1.
                    value = value | (1L << idx);
                }
            }
        }
        return value;
    }

    /**
     * Returns the previous setting so a caller can restore it. Switching deferral off commits
     * everything staged so far.
     */
    public boolean setSyncDeferred(boolean value) {
        boolean old = this.syncDeferred;
        this.syncDeferred = value;
        if (!value) {
            flushPending();
        }
        return old;
    }

    private void flushPending() {
        if (!this.syncDeferred) {
            this.editor.commit();
            SyncNotifier.post("sync", false);
        }
    }

    private void putLong(String key, long value) {
        this.editor.putLong(key, value);
        flushPending();
    }

    private void putInt(String key, int value) {
        this.editor.putInt(key, value);
        flushPending();
    }

    private void putString(String key, String value) {
        this.editor.putString(key, value);
        flushPending();
    }

    private void saveInt(int index) {
        this.editor.putInt(intKey(index), ints[index]);
        flushPending();
    }

    private String stringKey(int idx) {
        return "str" + idx;
    }

    private String intKey(int idx) {
        return "int" + idx;
    }

    private String switcherKey(int bank, int index) {
        return "switchers" + bank + "." + index;
    }

    public void nextTraceNumber() {
        ints[0x16]++;
        // Wraps past 999999: 999999 becomes 1000000 and then 1. Slot 0x16 is the same slot as 22.
        if (999999 < ints[0x16]) {
            ints[0x16] = 1;
        }
        saveInt(22);
    }

    public void toggleBatchSlot() {
        // 在 0 和 1 之间切换
        ints[1] = 1 - ints[1];
        saveInt(1);
    }

    public void selectByMask(int MASK, byte andVal, byte orVal) {
        int value = ints[7];
        // With ints[7] = 5 and MASK = 4, 5 & 4 is non-zero, so orVal is stored in slot 0. The byte
        // arguments are sign-extended.
        if (0 == (value & MASK)) {
            value = andVal;
        }
        else {
            value = orVal;
        }
        ints[0] = value;
        saveInt(0);
    }

    public void addRetryCount(int retryCount) {
        // Adds without limit; a negative argument lowers the count.
        ints[0x18] += retryCount;
        saveInt(24);
    }

    public void addSequence(int value) {
        ints[0x17] += value;
        saveInt(23);
    }
}
