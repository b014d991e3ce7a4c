// Stand-in for StorageStrategy of androidx.recyclerview:recyclerview-selection, which no registry here serves
// (the selection is not saved across instance state).
package androidx.recyclerview.selection;

public class StorageStrategy<K> {
    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<>();
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>();
    }
}
