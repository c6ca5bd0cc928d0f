/*
 * Holds a static table of menu rows for the app's menus, and finds one row by node number, command
 * code, layout resource, or parent plus clicked view. Each row either opens a further menu screen
 * (a layout, a title and a tag, with -1 as its fourth value) or starts a numbered command (a view
 * id and a code, with -1 as layout and empty strings). The grouping comments show child rows
 * carrying their parent's number as the second value. Every lookup walks the array front to back
 * and returns the first match or null, so row order settles ties.
 */
package com.brarovik.fuyou.app;

import com.brarovik.fuyou.R;

public class MenuTable {

    /**
     * Row order matters because values repeat. The layout fragment_menu_ic_load appears in rows 91
     * and 172. Codes 37 to 40 sit under both 91 and 172, and codes 69, 72, 73, 74, 76 and 137 each
     * appear twice, so a lookup by layout or code yields the earlier row. Row numbers and codes
     * share one number range: 210 names a row and is also the code in row 201. Rows 10, 200 and
     * 210 have parent -1, so each heads its own tree.
     */
    public static final MenuItem[] menus = {
            new MenuItem(10, -1, -1, -1, R.layout.fragment_menu_main, "主界面", "MenuMain"),
            new MenuItem(11, 10, R.id.bMain_Sale, 1, -1, "", ""),
            new MenuItem(12, 10, R.id.bMain_Void, 13, -1, "", ""),
            new MenuItem(13, 10, R.id.bMain_Refund, 3, -1, "", ""),
            new MenuItem(14, 10, R.id.bMain_Auth, -1, R.layout.fragment_menu_auth, "预授权", "MenuAuth"),
            new MenuItem(15, 10, R.id.bMain_Offline, -1, R.layout.fragment_menu_offline, "离线", "MenuOffline"),
            new MenuItem(16, 10, R.id.bMain_Print, -1, R.layout.fragment_menu_print, "打印", "MenuPrint"),
            new MenuItem(17, 10, R.id.bMain_Manage, -1, R.layout.fragment_menu_manage, "管理", "MenuManage"),
            new MenuItem(18, 10, R.id.bMain_Others, -1, R.layout.fragment_menu_others, "其他", "MenuOthers"),
            //auth / offline / print / manage / others
            new MenuItem(20, 14, R.id.bAuth_PreAuth, 4, -1, "", ""),
            new MenuItem(21, 14, R.id.bAuth_AuthComp, 7, -1, "", ""),
            new MenuItem(22, 14, R.id.bAuth_AuthSettle, 6, -1, "", ""),
            new MenuItem(23, 14, R.id.bAuth_Cancel, 5, -1, "", ""),
            new MenuItem(24, 14, R.id.bAuth_VoidAuthComp, 8, -1, "", ""),
            new MenuItem(30, 15, R.id.bOffline_Offline, 9, -1, "", ""),
            new MenuItem(31, 15, R.id.bOffline_Adjust, 10, -1, "", ""),
            new MenuItem(40, 16, R.id.bPrint_Last, 147, -1, "", ""),
            new MenuItem(41, 16, R.id.bPrint_Any, 152, -1, "", ""),
            new MenuItem(42, 16, R.id.bPrint_Detail, 153, -1, "", ""),
            new MenuItem(43, 16, R.id.bPrint_Total, 154, -1, "", ""),
            new MenuItem(44, 16, R.id.bPrint_Settle, 155, -1, "", ""),
            new MenuItem(45, 17, R.id.bManage_Param, 69, -1, "", ""),
            new MenuItem(46, 17, R.id.bManage_CAPK, 72, -1, "", ""),
            new MenuItem(47, 17, R.id.bManage_ICParam, 73, -1, "", ""),
            new MenuItem(48, 17, R.id.bManage_BlackList, 74, -1, "", ""),
            new MenuItem(49, 17, R.id.bManage_DownTMK, 76, -1, "", ""),
            new MenuItem(50, 17, R.id.bManage_Login, -1, R.layout.fragment_menu_login, "签到", "MenuLogin"),
            new MenuItem(51, 17, R.id.bManage_Logout, 12, -1, "", ""),
            new MenuItem(52, 17, R.id.bManage_Query, -1, R.layout.fragment_menu_enquire, "交易查询", "MenuEnquire"),
            new MenuItem(53, 17, R.id.bManage_Settle, 59, -1, "", ""),
            new MenuItem(54, 17, R.id.bManage_Lock, 156, -1, "", ""),
            new MenuItem(55, 17, R.id.bManage_Version, 157, -1, "", ""),
            new MenuItem(60, 18, R.id.bOthers_UPCash, -1, R.layout.fragment_menu_upcash, "电子现金", "MenuUpcash"),
            new MenuItem(61, 18, R.id.bOthers_PartialPay, -1, R.layout.fragment_menu_partial_pay, "分期", "MenuPartialPay"),
            new MenuItem(62, 18, R.id.bOthers_Balance, 0, -1, "", ""),
            new MenuItem(63, 18, R.id.bOthers_Bonus, -1, R.layout.fragment_menu_bonus, "积分", "MenuBonus"),
            new MenuItem(64, 18, R.id.bOthers_Mobile, -1, R.layout.fragment_menu_mobile, "手机芯片", "MenuMobile"),
            new MenuItem(65, 18, R.id.bOthers_Reservation, -1, R.layout.fragment_menu_reservation, "预约消费", "MenuReservation"),
            new MenuItem(66, 18, R.id.bOthers_Moto, -1, R.layout.fragment_menu_moto, "订购", "MenuMoto"),
            new MenuItem(67, 18, R.id.bOthers_Load, -1, R.layout.fragment_menu_mag_load, "磁条卡充值", "MenuMagLoad"),
            //sub 50
            new MenuItem(70, 50, R.id.bLogin_POSLogin, 11, -1, "", ""),
            new MenuItem(71, 50, R.id.bLogin_OperLogin, 135, -1, "", ""),
            new MenuItem(72, 50, R.id.bLogin_BonusLogin, 45, -1, "", ""),
            //sub 52
            new MenuItem(80, 52, R.id.bEnquire_TransDetail, 144, -1, "", ""),
            new MenuItem(81, 52, R.id.bEnquire_Total, 145, -1, "", ""),
            new MenuItem(82, 52, R.id.bEnquire_SpecifiedTrans, 143, -1, "", ""),
            new MenuItem(83, 52, R.id.bEnquire_CardDetail, 137, -1, "", ""),
            new MenuItem(84, 52, R.id.bEnquire_CardLastTrans, 146, -1, "", ""),

            //sub 60
            new MenuItem(90, 60, R.id.bUpcash_Sale, 35, -1, "", ""),
            new MenuItem(91, 60, R.id.bUpcash_Load, -1, R.layout.fragment_menu_ic_load, "圈存", "MenuICLoad"),
            new MenuItem(92, 60, R.id.bUpcash_Balance, 139, -1, "", ""),
            new MenuItem(93, 60, R.id.bUpcash_Detail, 137, -1, "", ""),
            new MenuItem(94, 60, R.id.bUpcash_Refund, 36, -1, "", ""),
            new MenuItem(95, 60, R.id.bUpcash_LoadDetail, 138, -1, "", ""),
            //sub 61
            new MenuItem(100, 61, R.id.bPartial_Sale, 17, -1, "", ""),
            new MenuItem(101, 61, R.id.bPartial_Void, 18, -1, "", ""),
            new MenuItem(102, 61, R.id.bPartial_Refund, 19, -1, "", ""),
            //sub 63
            new MenuItem(110, 63, R.id.bBonus_Sale, 20, -1, "", ""),
            new MenuItem(111, 63, R.id.bBonus_Void, 21, -1, "", ""),
            new MenuItem(112, 63, R.id.bBonus_Query, 22, -1, "", ""),
            new MenuItem(113, 63, R.id.bBonus_Refund, 23, -1, "", ""),
            //sub 64
            new MenuItem(120, 64, R.id.bMobile_Sale, 46, -1, "", ""),
            new MenuItem(121, 64, R.id.bMobile_Void, 47, -1, "", ""),
            new MenuItem(122, 64, R.id.bMobile_Refund, 48, -1, "", ""),
            new MenuItem(123, 64, R.id.bMobile_Auth, 49, -1, "", ""),
            new MenuItem(124, 64, R.id.bMobile_Cancel, 50, -1, "", ""),
            new MenuItem(125, 64, R.id.bMobile_AuthComp, 51, -1, "", ""),
            new MenuItem(126, 64, R.id.bMobile_VoidComp, 52, -1, "", ""),
            new MenuItem(127, 64, R.id.bMobile_AuthSettle, 53, -1, "", ""),
            new MenuItem(128, 64, R.id.bMobile_Balance, 54, -1, "", ""),
            //sub 65
            new MenuItem(130, 65, R.id.bReservation_Sale, 24, -1, "", ""),
            new MenuItem(131, 65, R.id.bReservation_Void, 25, -1, "", ""),
            //sub 66
            new MenuItem(140, 66, R.id.bMoto_Sale, 26, -1, "", ""),
            new MenuItem(141, 66, R.id.bMoto_Void, 27, -1, "", ""),
            new MenuItem(142, 66, R.id.bMoto_Refund, 28, -1, "", ""),
            new MenuItem(143, 66, R.id.bMoto_Auth, 29, -1, "", ""),
            new MenuItem(144, 66, R.id.bMoto_Cancel, 30, -1, "", ""),
            new MenuItem(145, 66, R.id.bMoto_AuthComp, 31, -1, "", ""),
            new MenuItem(146, 66, R.id.bMoto_VoidComp, 32, -1, "", ""),
            new MenuItem(147, 66, R.id.bMoto_AuthSettle, 33, -1, "", ""),
            new MenuItem(148, 66, R.id.bMoto_Check, 34, -1, "", ""),
            //sub 67
            new MenuItem(150, 67, R.id.bMagLoad_Account, 44, -1, "", ""),
            new MenuItem(151, 67, R.id.bMagLoad_Cash, 42, -1, "", ""),
            //sub 91
            new MenuItem(160, 91, R.id.bICLoad_Cash, 37, -1, "", ""),
            new MenuItem(161, 91, R.id.bICLoad_Void, 38, -1, "", ""),
            new MenuItem(162, 91, R.id.bICLoad_Account, 39, -1, "", ""),
            new MenuItem(163, 91, R.id.bICLoad_NotAccount, 40, -1, "", ""),

            //Main --PBOC
            new MenuItem(170, 10, -1, -1, R.layout.fragment_menu_pboc, "借贷记", "MenuPBOC"),
            //PBOC --SALE PBOC-LOAD
            new MenuItem(171, 170, R.id.bPBOC_Sale, 75, -1, "", ""),
            new MenuItem(172, 170, R.id.bPBOC_Load, -1, R.layout.fragment_menu_ic_load, "圈存", "MenuICLoad"),
            //sub PBOC-LOAD
            new MenuItem(173, 172, R.id.bICLoad_Cash, 37, -1, "", ""),
            new MenuItem(174, 172, R.id.bICLoad_Void, 38, -1, "", ""),
            new MenuItem(175, 172, R.id.bICLoad_Account, 39, -1, "", ""),
            new MenuItem(176, 172, R.id.bICLoad_NotAccount, 40, -1, "", ""),

            //200 OperatorManage
            new MenuItem(200, -1, -1, -1, R.layout.fragment_menu_operator, "柜员管理", "MenuOperator"),
            //OperatorManage --AdminPass/OperPass/AddOper/DelOper/QueryOper
            new MenuItem(201, 200, R.id.bOperManage_AdminPass, 210, -1, "", ""),
            new MenuItem(202, 200, R.id.bOperManage_OperPass, 212, -1, "", ""),
            new MenuItem(203, 200, R.id.bOperManage_AddOper, 214, -1, "", ""),
            new MenuItem(204, 200, R.id.bOperManage_DelOper, 216, -1, "", ""),
            new MenuItem(205, 200, R.id.bOperManage_QueryOper, 218, -1, "", ""),

            //210 parameter setting
            new MenuItem(210, -1, -1, -1, R.layout.fragment_menu_param, "参数设置", "MenuParam"),
            //sub param --merchant/commun/system/transOnOff/terminalKey/password/other
            new MenuItem(211, 210, R.id.bParam_Merchant, 162, -1, "", ""),
            new MenuItem(212, 210, R.id.bParam_Comm, 164, -1, "", ""),
            new MenuItem(213, 210, R.id.bParam_System, 166, -1, "", ""),
            new MenuItem(214, 210, R.id.bParam_Trans, -1, R.layout.fragment_menu_param_trans, "交易管理设置", "MenuParamTrans"),
            new MenuItem(215, 210, R.id.bParam_Key, -1, R.layout.fragment_menu_param_key, "终端密钥管理", "MenuParamKey"),
            new MenuItem(216, 210, R.id.bParam_Pass, -1, R.layout.fragment_menu_param_pass, "密码管理", "MenuParamPass"),
            new MenuItem(217, 210, R.id.bParam_Others, -1, R.layout.fragment_menu_param_others, "其他功能设置", "MenuParamOthers"),
            new MenuItem(220, 214, R.id.bTransParam_TransOnOff, -1, R.layout.fragment_menu_param_trans_switch, "交易开关控制", "MenuParamTransSwitch"),
            new MenuItem(221, 214, R.id.bTransParam_PasswordOnOff, 182, -1, "", ""),
            new MenuItem(222, 214, R.id.bTransParam_CardOnOff, 183, -1, "", ""),
            new MenuItem(223, 214, R.id.bTransParam_Settle, 184, -1, "", ""),
            new MenuItem(224, 214, R.id.bTransParam_Offline, 185, -1, "", ""),
            new MenuItem(225, 214, R.id.bTransParam_Others, 186, -1, "", ""),
            //--key
            new MenuItem(230, 215, R.id.bKeySet_ManualPlain, 192, -1, "", ""),
            new MenuItem(231, 215, R.id.bKeySet_Index, 194, -1, "", ""),
            new MenuItem(232, 215, R.id.bKeySet_ManualEncrypt, 195, -1, "", ""),
            new MenuItem(233, 215, R.id.bKeySet_IC, 196, -1, "", ""),
            new MenuItem(234, 215, R.id.bKeySet_DownTMK, 76, -1, "", ""),
            //--pass
            new MenuItem(240, 216, R.id.bPassParam_System, 201, -1, "", ""),
            new MenuItem(241, 216, R.id.bPassParam_Secure, 202, -1, "", ""),
            //--others
            new MenuItem(250, 217, R.id.bOthersParam_ClearTrans, 204, -1, "", ""),
            new MenuItem(251, 217, R.id.bOthersParam_PrintParam, 206, -1, "", ""),
            new MenuItem(252, 217, R.id.bOthersParam_DownParam, -1, R.layout.fragment_menu_param_down, "下载功能", "MenuParamDown"),
            //TransSwitch --tradition / upcash / installment / bonus / mobile / reservation / moto / other
            new MenuItem(260, 220, R.id.bTransSwitch_Tradition, 171, -1, "", ""),
            new MenuItem(261, 220, R.id.bTransSwitch_Upcash, 172, -1, "", ""),
            new MenuItem(262, 220, R.id.bTransSwitch_Installment, 173, -1, "", ""),
            new MenuItem(263, 220, R.id.bTransSwitch_Bonus, 174, -1, "", ""),
            new MenuItem(264, 220, R.id.bTransSwitch_Mobile, 175, -1, "", ""),
            new MenuItem(265, 220, R.id.bTransSwitch_Reservation, 176, -1, "", ""),
            new MenuItem(266, 220, R.id.bTransSwitch_Moto, 177, -1, "", ""),
            new MenuItem(267, 220, R.id.bTransSwitch_Others, 178, -1, "", ""),
            //down param
            new MenuItem(270, 252, R.id.bDownParam_Test, 70, -1, "", ""),
            new MenuItem(271, 252, R.id.bDownParam_Param, 69, -1, "", ""),
            new MenuItem(272, 252, R.id.bDownParam_UpStatus, 71, -1, "", ""),
            new MenuItem(273, 252, R.id.bDownParam_ICParam, 73, -1, "", ""),
            new MenuItem(274, 252, R.id.bDownParam_CAPK, 72, -1, "", ""),
            new MenuItem(275, 252, R.id.bDownParam_BlackList, 74, -1, "", "")
    };

    /**
     * Shortcut for findByKey with keyType 0. For example, findById(214) yields the row numbered
     * 214, and findById(999) yields null because no row has that number.
     */
    public static MenuItem findById(int id) {
        return findByKey(0, id);
    }

    // keyType: 0 = menu id, 1 = command id, 2 = layout id
    public static MenuItem findByKey(int keyType, int key) {
        // Linear scan over all rows on each call, with no index, so the cost grows with the table
        // and the first row in array order wins.
        for (MenuItem item : menus) {
            // keyType is tested again for every row rather than once. Any value other than 0, 1 or
            // 2 hits default on each row, so the loop runs to the end and null comes back.
            switch (keyType) {
                case 0:
                    // The row numbers in the table are all distinct, so at most one row can match
                    // here.
                    if (key == item.menuNodeId)
                        return item;
                    // This break leaves only the switch, not the for loop, so scanning goes on to
                    // the next row.
                    break;
                case 1:
                    // Codes repeat, so the earliest row wins. findByKey(1, 137) gives row 83
                    // rather than row 93, and a key of -1 matches the first row, whose code is -1.
                    if (key == item.transCode)
                        return item;
                    break;
                case 2:
                    // A key of -1 matches row 11, the first command row. fragment_menu_ic_load
                    // always resolves to row 91, because row 172 comes later in the array.
                    if (key == item.layoutId)
                        return item;
                    break;
                default:
                    break;
            }
        }
        // Reached when nothing matched or keyType was unknown, so callers must handle null.
        return null;
    }

    /**
     * Resolves a click from the parent row plus the id of the view that was tapped. Both must
     * match because the same view ids occur under different parents. For example, bICLoad_Cash
     * under parent 91 gives row 160, while under parent 172 it gives row 173.
     */
    public static MenuItem findByParent(int parentId, int viewId) {
        for (MenuItem item : menus) {
            if (parentId == item.parentNodeId) {
                // A viewId of -1 also matches. findByParent(10, -1) returns row 170, the only
                // child of 10 whose view value is -1.
                if (item.viewId == viewId)
                    return item;
            }
        }
        // Returns null when no child of that parent carries the view id, which includes parents
        // that are command rows and have no children.
        return null;
    }
}
