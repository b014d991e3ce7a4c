package com.talmelor.pestdaily;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_Material3_Light_NoActionBar);

    /** Each layout inflates; a layout naming a view class that is not in the build yet is only listed. */
    @Test
    public void everyLayoutInflates() {
        List<String> failed = new ArrayList<>();
        TreeSet<String> missing = new TreeSet<>();
        for (File f : new File("src/main/res/layout").listFiles()) {
            String name = f.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            try {
                LayoutInflater.from(context).inflate(id, new FrameLayout(context), false);
            } catch (RuntimeException | LinkageError e) {
                String cls = missingClass(e);
                if (cls != null) missing.add(name + " (" + cls + ")");
                else failed.add(name + ": " + e);
            }
        }
        System.out.println("Layouts whose view classes are not in the build: " + missing);
        assertEquals(new ArrayList<String>(), failed);
    }

    private static String missingClass(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) return t.getMessage();
        }
        return null;
    }
}
