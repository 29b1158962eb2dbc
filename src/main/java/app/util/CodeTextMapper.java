/*
 * Returns the Chinese prompt text for action codes "1" to "4"; any other code yields an empty
 * string, and a null code throws from the string switch.
 */
package app.util;

/**
 * 动作代码转中文
 */
public class CodeTextMapper {

    public static String getText(String code) {
        String text = "";
        switch (code) {
            case "1":
                text = "眨眨眼";
                break;
            case "2":
                text = "张张嘴";
                break;
            case "3":
                text = "点点头";
                break;
            case "4":
                text = "摇摇头";
                break;
        }
        return text;
    }

}
