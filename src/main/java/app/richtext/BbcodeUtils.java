/*
 * Rewrites BBCode markup with plain string and regex operations. expandLists rebuilds each [list]
 * block in the string it is given. getTagReplacements supplies ordered regex-to-replacement pairs
 * that normalise [ul], sized images, url and button forms. getTagStripPatterns supplies patterns
 * that remove tag pairs but keep their inner text. Both map methods build a new map on each call
 * and apply nothing themselves.
 */
package app.richtext;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BbcodeUtils {
    // Turns the "*" items of every [list] block into [li] tags
    public static String expandLists(String str) {
        // sPos is set to the end of the block's closing tag, measured before the block is
        // replaced.
        int sPos = 0;
        String original;
        String newStr;
        while (str.indexOf("[list]", sPos) != -1) {
            int start = str.indexOf("[list]", sPos);
            int ePos = str.indexOf("[/list]", start);
            // An unclosed [list] stops the loop, leaving it and any later blocks as they were.
            if (ePos == -1) {
                break;
            }
            ePos += "[/list]".length();
            sPos = ePos;
            original = str.substring(start, ePos);
            newStr = str.substring(start, ePos);
            newStr = newStr.replace("[list]", "");
            newStr = newStr.replace("[/list]", "");
            // Example: "[list]\n*a\n*b[/list]" becomes "[*]a[*]b" here. The split gives "", "a"
            // and "b", the empty piece is dropped, and the result is "[li]a[/li][li]b[/li]".
            newStr = newStr.replaceAll("\n\\*", "[*]");
            if (newStr.contains("[*]")) {
                String[] strArr = newStr.split("\\[\\*\\]");
                StringBuilder newStrBuilder = new StringBuilder();
                for (String item : strArr) {
                    if (!TextUtils.isEmpty(item) &&
                            !TextUtils.equals("\n", item)) {
                        item = "[li]" + item + "[/li]";
                        newStrBuilder.append(item);
                    }
                }
                newStr = newStrBuilder.toString();
            }
            newStr = "[list]" + newStr + "[/list]";
            // Drops a newline left just before a closing item tag, so an item that ended in a line
            // break does not keep it.
            newStr = newStr.replaceAll("\n\\[/li\\]", "[/li]");
            if (!newStr.contains("[li]")) {
                // With no items found, the whole content becomes one item. The dot does not match
                // line breaks, so this applies only to non-empty, single-line content.
                newStr = newStr.replaceAll("\\[list\\](.+?)\\[/list\\]", "[list][li]$1[/li][/list]");
            }
            // Splices the rebuilt block in at the first occurrence of the original block text.
            str = str.substring(0, str.indexOf(original)) + newStr
                    + str.substring(str.indexOf(original) + original.length(), str.length());
        }
        return str;
    }

    public static Map<String, String> getTagReplacements() {
        // Insertion order is kept, so a caller iterating the entries meets the tag-wrapped bare
        // url rule before the plain [url] rule, which would also match that text. Example for the
        // image-in-link rule: "[url=L][img width=1 height=2]p[/img][/url]" becomes "[img link=L
        // width=1 height=2]p[/img]", with group 2 carrying the image attributes and source.
        Map<String, String> map = new LinkedHashMap<>();
        //unordered list
        map.put("\\[ul\\]([\\S\\s]+?)\\[/ul\\]", "[list]$1[/list]");
        //image with size
        map.put("\\[img=(.+?)x(.+?)\\](.+?)\\[/img\\]", "[img width=$1 height=$2]$3[/img]");

        // link wrapping an image becomes an image with a link attribute
        map.put("\\[url=(.+?)\\]\\[img(.+?)\\[/img\\]\\[/url\\]", "[img link=$1$2[/img]");
        // bare url wrapped in other tags
        map.put("\\[url\\]\\[(.+?)\\](.+?)\\[(.+?)\\]\\[/url\\]", "[$1][url=$2]$2[/url][$3]");

        //url, applied after the rule above
        map.put("\\[url\\](.+?)\\[/url\\]", "[url=$1]$1[/url]");

        //button
        map.put("\\[url type=\"button\"\\](.+?)\\[/url\\]", "[button=$1]$1[/button]");
        // Example: "[url=L type="button"]Go[/url]" becomes "[button=L]Go[/button]". The
        // attribute-less form above uses the link text as both target and label.
        map.put("\\[url=(.+?) type=\"button\"\\](.+?)\\[/url\\]", "[button=$1]$2[/button]");

        return map;
    }


    public static Map<String, String> getTagStripPatterns() {
        // A HashMap gives callers these patterns in no fixed order. Matching is case-sensitive,
        // hence the separate lowercase and uppercase sets. [\S\s] lets tag content span lines,
        // while the attribute groups use a dot that does not.
        Map<String, String> map = new HashMap<>();

        //lowercase
        map.put("\\[b\\]([\\S\\s]+?)\\[/b\\]", "$1");
        map.put("\\[i\\]([\\S\\s]+?)\\[/i\\]", "$1");
        map.put("\\[u\\]([\\S\\s]+?)\\[/u\\]", "$1");
        map.put("\\[s\\]([\\S\\s]+?)\\[/s\\]", "$1");
        // Example: "[size=12]hi[/size]" becomes "hi". Group 2 is kept because group 1 holds the
        // attribute value.
        map.put("\\[size=(.+?)\\]([\\S\\s]+?)\\[/size\\]", "$2");
        map.put("\\[center\\]([\\S\\s]+?)\\[/center\\]", "$1");
        map.put("\\[left\\]([\\S\\s]+?)\\[/left\\]", "$1");
        map.put("\\[right\\]([\\S\\s]+?)\\[/right\\]", "$1");
        map.put("\\[img\\]([\\S\\s]+?)\\[/img\\]", "$1");
        // Needs at least one character before the closing bracket, so a plain [img] is left to the
        // pattern above. Example: "[img width=1 height=2]p.png[/img]" becomes "p.png".
        map.put("\\[img([^\\]]+?)\\]([\\S\\s]+?)\\[/img\\]", "$2");
        map.put("\\[color=(.+?)\\]([\\S\\s]+?)\\[/color\\]", "$2");
        map.put("\\[quote\\]([\\S\\s]+?)\\[/quote\\]", "$1");
        map.put("\\[quote=(.+?)\\]([\\S\\s]+?)\\[/quote\\]", "$2");
        // Matches any [url...] opening tag, including the [url=...] form on the next line. Both
        // keep only the link text, e.g. "[url=L]Go[/url]" becomes "Go".
        map.put("\\[url([^\\]]+?)\\]([\\S\\s]+?)\\[/url\\]", "$2");
        map.put("\\[url=(.+?)\\]([\\S\\s]+?)\\[/url\\]", "$2");
        map.put("\\[list\\]([\\S\\s]+?)\\[/list\\]", "$1");
        map.put("\\[ul\\]([\\S\\s]+?)\\[/ul\\]", "$1");
        map.put("\\[ol\\]([\\S\\s]+?)\\[/ol\\]", "$1");
        map.put("\\[li\\]([\\S\\s]+?)\\[/li\\]", "$1");
        map.put("\\[code\\]([\\S\\s]+?)\\[/code\\]", "$1");
        map.put("\\[table\\]([\\S\\s]+?)\\[/table\\]", "$1");
        map.put("\\[tr\\]([\\S\\s]+?)\\[/tr\\]", "$1");
        map.put("\\[td\\]([\\S\\s]+?)\\[/td\\]", "$1");
        map.put("\\[th\\]([\\S\\s]+?)\\[/th\\]", "$1");
        map.put("\\[youtube\\]([\\S\\s]+?)\\[/youtube\\]", "$1");
        map.put("\\[mxButton=(.+?)\\]([\\S\\s]+?)\\[/mxButton\\]", "$2");

        //uppercase
        map.put("\\[B\\]([\\S\\s]+?)\\[/B\\]", "$1");
        map.put("\\[I\\]([\\S\\s]+?)\\[/I\\]", "$1");
        map.put("\\[U\\]([\\S\\s]+?)\\[/U\\]", "$1");
        map.put("\\[S\\]([\\S\\s]+?)\\[/S\\]", "$1");
        map.put("\\[SIZE=(.+?)\\]([\\S\\s]+?)\\[/SIZE\\]", "$2");
        map.put("\\[CENTER\\]([\\S\\s]+?)\\[/CENTER\\]", "$1");
        map.put("\\[LEFT\\]([\\S\\s]+?)\\[/LEFT\\]", "$1");
        map.put("\\[RIGHT\\]([\\S\\s]+?)\\[/RIGHT\\]", "$1");
        map.put("\\[IMG\\]([\\S\\s]+?)\\[/IMG\\]", "$1");
        map.put("\\[IMG([^\\]]+?)\\]([\\S\\s]+?)\\[/IMG\\]", "$2");
        map.put("\\[COLOR=(.+?)\\]([\\S\\s]+?)\\[/COLOR\\]", "$2");
        map.put("\\[QUOTE\\]([\\S\\s]+?)\\[/QUOTE\\]", "$1");
        map.put("\\[QUOTE=(.+?)\\]([\\S\\s]+?)\\[/QUOTE\\]", "$2");
        map.put("\\[URL([^\\]]+?)\\]([\\S\\s]+?)\\[/URL\\]", "$2");
        map.put("\\[URL=(.+?)\\]([\\S\\s]+?)\\[/URL\\]", "$2");
        map.put("\\[LIST\\]([\\S\\s]+?)\\[/LIST\\]", "$1");
        map.put("\\[UL\\]([\\S\\s]+?)\\[/UL\\]", "$1");
        map.put("\\[OL\\]([\\S\\s]+?)\\[/OL\\]", "$1");
        map.put("\\[LI\\]([\\S\\s]+?)\\[/LI\\]", "$1");
        map.put("\\[CODE\\]([\\S\\s]+?)\\[/CODE\\]", "$1");
        map.put("\\[TABLE\\]([\\S\\s]+?)\\[/TABLE\\]", "$1");
        map.put("\\[TR\\]([\\S\\s]+?)\\[/TR\\]", "$1");
        map.put("\\[TD\\]([\\S\\s]+?)\\[/TD\\]", "$1");
        map.put("\\[TH\\]([\\S\\s]+?)\\[/TH\\]", "$1");
        map.put("\\[YOUTUBE\\]([\\S\\s]+?)\\[/YOUTUBE\\]", "$1");
        map.put("\\[MXBUTTON=(.+?)\\]([\\S\\s]+?)\\[/MXBUTTON\\]", "$2");

        //iframe without attributes
        map.put("\\[iframe\\]([\\S\\s]+?)\\[/iframe\\]", "$1");
        //iframe
        map.put("\\[iframe([^\\]]+?)\\]([\\S\\s]+?)\\[/iframe\\]", "$2");

        return map;
    }
}
