/*
 * Checks characters in user input: whether a string holds a char outside a set of allowed UTF-16
 * ranges, whether it holds a char that is neither a CJK ideograph nor a word character, and
 * whether it has only digits.
 */
package com.jalrodex.business.service.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CharacterTool {

    /**
     * 检测字符串中是否包含表情符号
     */
    public static boolean containsEmoji(String source) {
        // Walks UTF-16 code units, so a character outside the Basic Multilingual Plane arrives as
        // two surrogate halves in 0xD800–0xDFFF. isNormalCharacter rejects these, so such a string
        // returns true.
        int len = source.length();

        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isNormalCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }

        return false;
    }

    /**
     * 检测字符是否为普通字符（非表情符号）
     */
    public static boolean isNormalCharacter(char codePoint) {
        // Accepts NUL, tab, LF and CR, plus the ranges 0x20–0xD7FF and 0xE000–0xFFFD. Other
        // control chars below 0x20, surrogates, 0xFFFE and 0xFFFF are not normal.
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

    /**
     * 检测字符串中是否包含特殊字符
     */
    public static boolean containsPunc(String str) {
        // The patterns are compiled on every call. Any char that is neither in 0x4E00–0x9FA5 nor
        // matched by \w (ASCII letters, digits and underscore) returns true; a space is one
        // example. An empty string returns false.
        Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");
        Pattern wordPattern = Pattern.compile("\\w");//字母、数字、下划线
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            Matcher matcher = chinesePattern.matcher(String.valueOf(c));
            if (!matcher.find()) {
                matcher = wordPattern.matcher(String.valueOf(c));
                if (!matcher.find())
                    return true;
            }
        }
        return false;
    }

    /**
     * 检测字符串是否只包含数字
     */
    public static boolean onlyNumber(String string){
        // The star allows zero digits, so "" and "0123" give true, while "12a" gives false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return  pattern.matcher(string).matches();
    }

}
