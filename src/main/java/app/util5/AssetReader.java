/*
 * Reads a text asset into one string and returns an empty string if opening or reading fails; both
 * readers are closed quietly whatever happens.
 */
package app.util5;

import android.content.Context;

import com.belrazo.util.IOUtilsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetReader {
    public static String readAssetText(Context context, String path) {
        InputStreamReader isr = null;
        BufferedReader buff = null;
        String data = "";
        try {
            isr = new InputStreamReader(context.getResources().getAssets().open(path));
            buff = new BufferedReader(isr);
            StringBuffer content = new StringBuffer();
            String line = "";
            while ((line = buff.readLine()) != null) {
                // readLine() strips line terminators, so lines "a" and "b" come back as "ab".
                content.append(line);
            }
            data = content.toString();
        } catch (Exception e) {
            e.printStackTrace();
            data = "";
        } finally {
            IOUtilsCompat.closeQuietly(isr);
            IOUtilsCompat.closeQuietly(buff);
        }
        return data;
    }
}
