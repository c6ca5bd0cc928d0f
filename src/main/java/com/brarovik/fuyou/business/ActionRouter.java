/*
 * Maps transaction codes to handler objects and looks up fixed lists of step codes by id.
 * findHandler walks the handlers array in order and creates each handler class by reflection only
 * the first time one of its codes matches. The result is cached in that HandlerEntry, so every
 * later call for any of its codes returns the same object. getCodes is a separate lookup into
 * codeTable, whose entries pair an id with the ordered codes given after it.
 */
package com.brarovik.fuyou.business;

import com.brarovik.util.ActionIndexer;
import com.brarovik.fuyou.flow.emv.BlacklistFlow;
import com.brarovik.fuyou.flow.emv.BusinessFlow;
import com.brarovik.fuyou.flow.emv.CapkFlow;
import com.brarovik.fuyou.flow.emv.DefaultFlow;
import com.brarovik.fuyou.flow.emv.EmvAidFlow;
import com.brarovik.fuyou.flow.emv.EmvInitFlow;
import com.brarovik.fuyou.flow.emv.PassthroughFlow;
import com.brarovik.fuyou.flow.emv.AuthCancelFlow;
import com.brarovik.fuyou.flow.emv.VoidSaleFlow;
import com.brarovik.fuyou.flow.emv.AuthCompleteVoidFlow;
import com.brarovik.fuyou.flow.emv.AuthCompleteFlow;

public class ActionRouter {

	/**
	 * Scans codeTable linearly and returns the first entry whose id matches. Ids are not kept in
	 * sorted order (76 comes before 70, and 75 is last), so there is no shortcut. An id with no
	 * entry, such as 2, gives null, and callers must handle that. Example: getCodes(11) returns
	 * {13, 3850}. The table's own array is returned, so writing into it changes every later
	 * lookup.
	 */
	public static int[] getCodes(int id) {
		int[] ids = null;
		for (TableEntry entry : codeTable) {
			if (entry.id == id) {
				ids = entry.codes;
				break;
			}
		}
		return ids;
	}

	/**
	 * Plain Business instance, shared by every caller that matches no entry and by every entry
	 * whose handler class failed to instantiate.
	 */
	public static final Business defaultAction = new Business();

	/**
	 * The first entry whose codes give ActionIndexer.indexOf a result of 0 or more wins, so a code
	 * listed in two entries goes to the earlier one.
	 */
	public static Business findHandler(int code) {
		// Starts from defaultAction so that a code listed in no entry, for example 2, falls
		// through the loop and returns it.
		Business handler = defaultAction;
		for (HandlerEntry entry : handlers) {
			if (0 <= ActionIndexer.indexOf(code, entry.codes)) {
				// The handler is created lazily through the class's no-argument constructor on the
				// first match, then kept in the entry. Later lookups reuse that one object instead
				// of building a new one.
				if (null == entry.instance) {
					try {
						entry.instance = (Business) entry.handlerClass.newInstance();
					} catch (Exception e) {
						// The fallback is stored, not just returned, so a failed creation is never
						// retried. From then on, every code of that entry quietly resolves to
						// defaultAction.
						entry.instance = defaultAction;
						e.printStackTrace();
					}
				}
				handler = entry.instance;
				break;
			}
		}
		return handler;
	}

	/**
	 * Each entry lists the codes that select its handler class. No code appears in two entries, so
	 * order matters only if one is added twice. Example: code 6 matches the AuthCompleteFlow
	 * entry, and codes 171 to 178 all share one BusinessFlow instance.
	 */
	private static HandlerEntry[] handlers =
			new HandlerEntry[]{
			new HandlerEntry(AuthCancelFlow.class, new int[]{5, 30}),
			new HandlerEntry(AuthCompleteFlow.class, new int[]{7, 6}),
			new HandlerEntry(AuthCompleteVoidFlow.class, new int[]{8}),
			new HandlerEntry(VoidSaleFlow.class, new int[]{13}),
			new HandlerEntry(EmvAidFlow.class, new int[]{73}),
			new HandlerEntry(BlacklistFlow.class, new int[]{74}),
			new HandlerEntry(CapkFlow.class, new int[]{72}),

			new HandlerEntry(EmvInitFlow.class, new int[]{4, 0, 22, 23, 20, 21, 17, 18, 45, 3, 1, 39, 37, 40, 36, 35, 38}),
			new HandlerEntry(DefaultFlow.class, new int[]{44, 42}),
			new HandlerEntry(PassthroughFlow.class, new int[]{75}),

			new HandlerEntry(BusinessFlow.class, new int[]{171, 172, 173, 174, 175, 176, 177, 178}),
	};

	/**
	 * Each row is an id followed by its codes in order. For example, TableEntry(172, 220) maps id
	 * 172 to {220}. Codes may repeat within a row, as 7 and 13 do in row 1 and 2810 does in row
	 * 40, and that order is kept exactly.
	 */
	private static final TableEntry[] codeTable =
	{
			new TableEntry(0, 12, 2, 7, 13, 2810, 3850),
			new TableEntry(1, 2, 11, 12, 2, 7, 13, 2810, 2830, 7, 13, 1480, 3880, 2390, 2400, 3850),
			new TableEntry(3, 3, 12, 2, 2810, 8, 10, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(4, 2, 11, 12, 2, 7, 13, 2810, 2390, 2400, 3850),
			new TableEntry(5, 3, 12, 5, 2, 2810, 9, 10, 4, 11, 7, 13, 2390, 2400, 3850),
			new TableEntry(6, 12, 5, 2, 2810, 10, 4, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(7, 12, 5, 2, 2810, 10, 4, 11, 7, 13, 2390, 2400, 3850),
			new TableEntry(8, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new TableEntry(9, 2320, 5, 3520, 2110, 4, 3540, 11, 2390, 2400, 3850),
			new TableEntry(10, 9, 15, 2120, 2390, 2400, 3850),
			new TableEntry(11, 13, 3850),
			new TableEntry(12, 13, 3850),
			new TableEntry(13, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new TableEntry(17, 11, 12, 2, 2250, 2220, 3560, 7, 13, 2810, 2390, 2400, 3850),
			new TableEntry(18, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new TableEntry(19, 3, 12, 2, 2810, 8, 10, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(20, 3530, 12, 2, 11, 2220, 7, 13, 2810, 2390, 2400, 3850),
			new TableEntry(21, 3530, 3, 9, 15, 12, 2, 2810, 7, 13, 2390, 2400, 3850),
			new TableEntry(22, 12, 2, 2810, 7, 13, 3850),
			new TableEntry(23, 3, 12, 2, 2810, 8, 10, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(24, 11, 2260, 2350, 7, 13, 2390, 2400, 3850),
			new TableEntry(25, 3, 9, 15, 7, 13, 2390, 2400, 3850),
			new TableEntry(26, 11, 2320, 5, 2190, 2180, 2260, 2240, 13, 2390, 2400, 3850),
			new TableEntry(27, 3, 9, 15, 2320, 13, 2390, 2400, 3850),
			new TableEntry(28, 3, 2320, 5, 8, 10, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(29, 2320, 5, 11, 2190, 2180, 2260, 2240, 13, 2390, 2400, 3850),
			new TableEntry(30, 3, 2320, 5, 10, 4, 11, 13, 2390, 2400, 3850),
			new TableEntry(31, 2320, 5, 10, 2190, 4, 11, 2180, 2260, 2240, 13, 2390, 2400, 3850),
			new TableEntry(32, 3, 9, 15, 2320, 13, 2390, 2400, 3850),
			new TableEntry(33, 2320, 5, 2190, 2240, 10, 4, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(34, 2320, 2180, 2260, 2240, 13, 3850),
			new TableEntry(35, 11, 12, 2810, 2390, 2400, 3850),
			new TableEntry(36, 3, 12, 2810, 10, 2440, 6, 9, 11, 1, 13, 2390, 2400, 3850),
			new TableEntry(37, 12, 2810, 2390, 2400, 3850),
			new TableEntry(38, 3, 9, 15, 12, 2810, 2390, 2400, 3850),
			new TableEntry(39, 12, 2810, 2390, 2400, 3850),
			new TableEntry(40, 3370, 2, 2810, 3350, 2810, 2390, 2400, 3850),
			new TableEntry(42, 12, 2, 11, 3570, 2230, 13, 1, 13, 2390, 2400, 3850),
			new TableEntry(44, 3370, 2, 2810, 3350, 2, 11, 3570, 2230, 7, 13, 1, 13, 2390, 2400, 3850),
			new TableEntry(45, 2320, 2, 2810, 13, 3850),
			new TableEntry(46, 11, 12, 2830, 7, 13, 3850),
			new TableEntry(47, 3, 9, 15, 12, 2830, 7, 13, 3850),
			new TableEntry(48, 3, 12, 2830, 8, 10, 11, 1, 13, 3850),
			new TableEntry(49, 12, 2830, 11, 7, 13, 3850),
			new TableEntry(50, 3, 12, 2830, 10, 4, 11, 7, 13, 3850),
			new TableEntry(51, 12, 2830, 10, 4, 11, 7, 13, 3850),
			new TableEntry(52, 3, 9, 15, 12, 2830, 7, 13, 3850),
			new TableEntry(53, 12, 2830, 10, 4, 11, 1, 13, 3850),
			new TableEntry(54, 12, 2830, 7, 13, 3850),
			new TableEntry(55, 13),
			new TableEntry(59, 14, 13, 3850),
			new TableEntry(69, 13, 3850),
			new TableEntry(76, 3, 13, 3850),
			new TableEntry(70, 13, 3850),
			new TableEntry(71, 13, 3850),
			new TableEntry(72, 13, 3850),
			new TableEntry(73, 13, 3850),
			new TableEntry(74, 13, 3850),
			new TableEntry(135, 2270, 2310),
			new TableEntry(136, 2270, 2310),
			new TableEntry(137, 12, 2810, 3810),
			new TableEntry(138, 12, 2810, 3810),
			new TableEntry(139, 12, 2810, 3850),
			new TableEntry(143, 9, 3110),
			new TableEntry(144, 3110),
			new TableEntry(145, 14),
			new TableEntry(146, 3830),
			new TableEntry(147, 2710),
			new TableEntry(152, 9, 2710),
			new TableEntry(153, 2710),
			new TableEntry(154, 2710),
			new TableEntry(155, 2710),
			new TableEntry(156, 1470),
			new TableEntry(157, 3890),

			new TableEntry(162, 4290, 2380, 4490, 2380, 4300),
			new TableEntry(164, 4180, 2380, 4200, 2380, 4190, 2380, 4210, 2380, 4520, 4150, 4140, 4250, 4541),
			new TableEntry(166, 4170, 4330, 4530, 4110, 4380, 4460, 4450, 4390, 4400, 4410, 4540, 4280, 4510, 4500, 4542),

			new TableEntry(171, 210),
			new TableEntry(172, 220),
			new TableEntry(173, 230),
			new TableEntry(174, 240),
			new TableEntry(175, 250),
			new TableEntry(176, 260),
			new TableEntry(177, 270),
			new TableEntry(178, 280),

			new TableEntry(182, 400),
			new TableEntry(183, 410),
			new TableEntry(184, 420),
			new TableEntry(185, 4310, 4320),
			new TableEntry(186, 4155, 4260, 4165, 4152, 4270, 4265),
			new TableEntry(192, 4240),
			new TableEntry(194, 4230),
			new TableEntry(195, 4220),

			new TableEntry(201, 2430, 2410, 2420, 3850),
			new TableEntry(202, 2359, 2360, 2370, 3850),
			new TableEntry(204, 2359, 1320),

			new TableEntry(206, 2710),

			new TableEntry(210, 2130, 2140, 3850),
			new TableEntry(212, 2270, 2300, 2280, 2290, 3850),
			new TableEntry(214, 2270, 2280, 2290, 3850),
			new TableEntry(216, 2270, 3850),
			new TableEntry(218, 3840),

			new TableEntry(75, 11, 12, 2810, 1480, 3880, 2390, 2400, 3850),
	};

}
