package app.splitinstall;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The split APKs installed by emulation (SplitCompat) in the app's files directory, one
 * "module.apk" file per split; removing a module deletes its file so it is fetched again.
 */
final class AttachmentRemover {
    private final Context context;

    AttachmentRemover(Context context) {
        this.context = context;
    }

    private File getSplitsDir() {
        return new File(new File(context.getFilesDir(), "splitcompat"), "verified-splits");
    }

    final Set<String> getInstalledSplits() {
        Set<String> splits = new HashSet<>();
        File[] files = getSplitsDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".apk")) {
                    splits.add(name.substring(0, name.length() - 4));
                }
            }
        }
        return splits;
    }

    final void removeModules(List<String> moduleNames) {
        for (String moduleName : moduleNames) {
            new File(getSplitsDir(), moduleName + ".apk").delete();
        }
    }
}
