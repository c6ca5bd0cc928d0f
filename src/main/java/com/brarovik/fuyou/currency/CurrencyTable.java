/*
 * Fixed table of currencies, searched by numeric code. Each entry pairs a numeric code with a
 * display name, an alphabetic code and an exponent. The exponent is 2 for most entries, 0 for some
 * (e.g. 392, JPY) and 3 for others (e.g. 48, BHD). Callers get an entry back from
 * findByNumericCode, or null when no entry has the code.
 */
package com.brarovik.fuyou.currency;

public class CurrencyTable {

    /**
     * Numeric codes are unique in this table, so a lookup never depends on entry order. The first
     * seven entries come before a run sorted by ascending code, so they are reached after the
     * fewest comparisons.
     */
    public static Currency CURRENCIES[] = {
            new Currency(156, "人民币", "RMB", 2),
            new Currency(344, "港币", "HKD", 2),
            new Currency(446, "澳门元", "MOP", 2),
            new Currency(901, "新台币", "NTD", 2),
            new Currency(840, "美元", "USD", 2),
            new Currency(978, "歐元", "EUR", 2),
            new Currency(392, "日元", "JPY", 0),
            new Currency(32, "阿根廷比索", "ARS", 2),
            new Currency(36, "澳元", "AUD", 2),
            new Currency(44, "巴哈马元", "BSD", 2),
            new Currency(48, "巴林币", "BHD", 3),
            new Currency(50, "孟加拉塔卡", "BDT", 2),
            new Currency(52, "Dollar", "BBD", 2),
            new Currency(60, "百慕大", "BMD", 2),
            new Currency(96, "文莱元", "BND", 2),
            new Currency(124, "加拿大元", "CND", 2),
            new Currency(136, "KYD", "KYD", 2),
            new Currency(144, "斯里兰卡", "LKR", 2),
            new Currency(152, "智利", "CLP", 2),
            new Currency(170, "哥伦比亚", "COP", 2),
            new Currency(188, "CRC", "CRC", 2),
            new Currency(191, "HRK", "HRK", 2),
            new Currency(203, "捷克", "CZK", 2),
            new Currency(208, "丹麦克朗", "DKK", 2),
            new Currency(214, "DOP比索", "DOP", 2),
            new Currency(233, "Kroon", "EEK", 2),
            new Currency(288, "加納塞第", "GHC", 2),
            new Currency(318, "芬蘭馬克", "FIM", 2),
            new Currency(320, "GTQ", "GTQ", 2),
            new Currency(326, "挪威克朗", "NOK", 2),
            new Currency(330, "瑞典克朗", "SEK", 2),
            new Currency(340, "洪图拉斯元", "HNL", 2),
            new Currency(348, "匈牙利", "HUF", 2),
            new Currency(352, "冰岛克朗", "ISK", 2),
            new Currency(356, "印度", "INR", 2),
            new Currency(360, "印尼卢比", "IDR", 0),
            new Currency(364, "伊朗里亚尔", "IRR", 2),
            new Currency(368, "第纳尔", "IRQ", 3),
            new Currency(376, "新謝克爾", "ILS", 2),
            new Currency(388, "牙买加", "JMD", 2),
            new Currency(398, "哈薩克堅戈", "KZT", 2),
            new Currency(400, "约旦第纳尔", "JOD", 3),
            new Currency(404, "肯尼亚", "KES", 2),
            new Currency(410, "韓元", "KRW", 0),
            new Currency(414, "科威特", "KWD", 3),
            new Currency(422, "黎巴嫩鎊", "LBP", 2),
            new Currency(428, "LVL", "LVL", 2),
            new Currency(440, "LTL", "LTL", 2),
            new Currency(454, "马拉维", "MWK", 2),
            new Currency(458, "马来西亚", "MYR", 2),
            new Currency(462, "马尔代夫", "MVR", 2),
            new Currency(480, "毛里求斯", "MUR", 2),
            new Currency(484, "墨西哥元", "MSD", 2),
            new Currency(496, "mongolian", "MNT", 2),
            new Currency(512, "Rial Omani", "OMR", 3),
            new Currency(532, "安的列斯", "ANG", 2),
            new Currency(533, "Guilder", "AWG", 2),
            new Currency(554, "新西蘭元", "NZD", 2),
            new Currency(578, "挪威", "NOK", 2),
            new Currency(586, "巴基斯坦", "PKR", 2),
            new Currency(604, "秘鲁币", "PEN", 2),
            new Currency(608, "菲律賓比索", "PHP", 2),
            new Currency(634, "Qatar", "QAR", 2),
            new Currency(643, "卢布", "RUB", 2),
            new Currency(682, "Saudi", "SAR", 2),
            new Currency(702, "新币", "SGD", 2),
            new Currency(704, "越南盾", "VND", 2),
            new Currency(710, "南非兰特", "ZAF", 2),
            new Currency(736, "Dinar", "SDN", 2),
            new Currency(752, "瑞典", "SEK", 2),
            new Currency(756, "瑞士法郎", "CHF", 2),
            new Currency(764, "泰铢", "THB", 2),
            new Currency(780, "TTD", "TTD", 2),
            new Currency(784, "迪拉姆", "AED", 2),
            new Currency(818, "埃及镑", "EGP", 2),
            new Currency(826, "英国", "GBP", 2),
            new Currency(858, "乌拉圭", "UYU", 2),
            new Currency(862, "委内瑞拉", "VEB", 2),
            new Currency(936, "新赛地", "GHS", 2),
            new Currency(938, "Sudanese", "SDG", 2),
            new Currency(946, "RON", "RON", 2),
            new Currency(949, "土耳其元", "turkey", 2),
            new Currency(951, "XCD", "XCD", 2),
            new Currency(953, "CFP Franc", "XPF", 0),
            new Currency(971, "阿富汗尼", "AFN", 2),
            new Currency(975, "保加利亚", "BGN", 2),
            new Currency(980, "烏克蘭元", "UAH", 2),
            new Currency(985, "波兰", "PLN", 2),
            new Currency(986, "巴西", "BRL", 2)
    };

    /**
     * Scans the array in order and returns the first entry whose numeric code matches. Example:
     * 392 returns the JPY entry, and 999 returns null. Zero or a negative code returns null
     * without a scan.
     */
    public static Currency findByNumericCode(int numericCode) {

        Currency result = null;
        if (numericCode > 0) {
            for (Currency currency : CURRENCIES) {
                if (currency.numericCode == numericCode) {
                    result = currency;
                    break;
                }
            }
        }
        return result;
    }

}
