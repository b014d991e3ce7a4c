package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction shown as a virtual folder: its files are the files its references point at,
 * and its changes come from the binder's root folder.
 */
public class TxnFolder extends Folder {
    private final BinderTransaction transaction;

    public TxnFolder(BinderTransaction transaction) {
        this.transaction = transaction;
        setObjectId(transaction.getObjectId());
        setId(transaction.getId());
    }

    public Folder getFolder() {
        Folder root = new Folder();
        root.setObjectId(getObjectId());
        return root;
    }

    @Override
    public String getName() {
        return transaction.getTitle();
    }

    @Override
    public List<BinderFile> getSubFiles() {
        List<BinderFile> files = new ArrayList<>();
        for (ReferenceEntry reference : transaction.getTransactionReferences()) {
            for (BinderEntity entity : reference.fetchReferenceFiles()) {
                if (entity instanceof BinderItem) {
                    BinderFile file = new BinderFile();
                    file.setObjectId(entity.getObjectId());
                    file.setId(entity.getId());
                    files.add(file);
                }
            }
        }
        return files;
    }
}
