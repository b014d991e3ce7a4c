/*
 * Maintains the set of contacts that count as collaborators: contacts whose user has no relation
 * in the relation cache and that either pass the profile-wide voice-message setting or allow
 * collaboration themselves. The constructor subscribes to both the contact cache and the relation
 * cache and then seeds the map from the current contacts. After that, the two inner listeners keep
 * the map in step, and each batch of changes goes to this cache's own listeners once the map has
 * changed. stop() removes the subscriptions and empties the state. findCollaborator resolves a
 * user id through the contact cache before looking in the map.
 */
package app.sync;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.meet3.MyProfileInteractorImpl;
import app.model.BinderEntity;
import app.model.GenericObject;
import app.model.UserProfile;
import app.model.UserRelation;
import androidx.collection.ArraySet;
import app.util6.CollectionUtils;

final class CollaboratorCache {
    private static final String TAG = "d";
    /**
     * Keyed by the contact's own id from getId, not its user id; findCollaborator bridges the two
     * through the contact cache.
     */
    private final HashMap<String, GenericObject> collaborators = new HashMap<>();
    /**
     * Receivers of collaborator changes; each notify method copies this set before iterating, so a
     * listener can add or remove itself during its callback.
     */
    private final ArraySet<PagedChangeListener<GenericObject>> listeners = new ArraySet<>();
    private final RelationCache relationRepo;
    private final ContactListCache contactRepo;
    /**
     * Set once loadInitial has filled the map and cleared again by stop.
     */
    private boolean loaded = false;

    private void notifyAdded(Collection<GenericObject> added) {
        // Batches with nothing in them are not forwarded, so listeners are called only for real
        // changes.
        if (CollectionUtils.isEmpty(added)) {
            return;
        }
        List<PagedChangeListener<GenericObject>> list = new ArrayList<>(listeners);
        for (PagedChangeListener<GenericObject> l : list) {
            // Each listener gets its own copy of the batch, so one listener changing its list
            // cannot alter what the next one receives.
            l.onItemsUpdated(new ArrayList<>(added));
        }
    }

    private void notifyDeleted(Collection<GenericObject> deleted) {
        if (CollectionUtils.isEmpty(deleted)) {
            return;
        }
        List<PagedChangeListener<GenericObject>> list = new ArrayList<>(listeners);
        for (PagedChangeListener<GenericObject> l : list) {
            l.onItemsRemoved(new ArrayList<>(deleted));
        }
    }

    private void notifyUpdated(Collection<GenericObject> updated) {
        if (CollectionUtils.isEmpty(updated)) {
            return;
        }
        List<PagedChangeListener<GenericObject>> list = new ArrayList<>(listeners);
        for (PagedChangeListener<GenericObject> l : list) {
            l.onItemsAdded(new ArrayList<>(updated));
        }
    }

    private final PagedChangeListener<GenericObject> contactsListener = new PagedChangeListener<GenericObject>() {
        @Override
        public void onItemsLoaded(Collection<GenericObject> items) {
        }

        @Override
        public void onItemsAdded(Collection<GenericObject> items) {
            // Eligibility is tested before the map changes: a contact already in the map is kept
            // if still eligible or removed if not, and a contact not in the map is added only when
            // eligible.
            List<GenericObject> createdCollab = new ArrayList<>(items.size());
            List<GenericObject> updatedCollab = new ArrayList<>(items.size());
            List<GenericObject> deletedCollab = new ArrayList<>(items.size());

            for (GenericObject contact : items) {
                boolean isEligible = isEligible(contact);
                // hasRelation here means the contact is already a collaborator: it looks the user
                // id up through the contact cache and then in this map, not in the relation cache.
                if (hasRelation(contact)) {
                    if (isEligible) {
                        updatedCollab.add(contact);
                    } else {
                        collaborators.remove(contact.getId());
                        deletedCollab.add(contact);
                    }
                } else if (isEligible) {
                    collaborators.put(contact.getId(), contact);
                    createdCollab.add(contact);
                }
            }
            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtils.join(createdCollab),
                    CollectionUtils.join(updatedCollab),
                    CollectionUtils.join(deletedCollab));
            // Notifications are sent after the map is updated, so a listener that calls
            // getCollaborators sees the new state.
            notifyAdded(createdCollab);
            notifyUpdated(updatedCollab);
            notifyDeleted(deletedCollab);
        }

        @Override
        public void onItemsUpdated(Collection<GenericObject> items) {
            List<GenericObject> createdCollab = new ArrayList<>(items.size());
            for (GenericObject contact : items) {
                // Every eligible contact in the batch is put into the map, replacing any entry
                // with the same id, and is announced as created even if it was already present.
                if (isEligible(contact)) {
                    collaborators.put(contact.getId(), contact);
                    createdCollab.add(contact);
                }
            }
            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtils.join(createdCollab));
            notifyAdded(createdCollab);
        }

        @Override
        public void onItemsRemoved(Collection<GenericObject> items) {
            List<GenericObject> deletedCollab = new ArrayList<>(items.size());

            for (GenericObject gc : items) {
                // Only contacts that really were collaborators are reported, and the value removed
                // from the map is passed on rather than the incoming object.
                GenericObject c = collaborators.remove(gc.getId());
                if (c != null) {
                    deletedCollab.add(c);
                }
            }

            Log.d(TAG, "Contacts deleted, collaborators deleted={}", CollectionUtils.join(deletedCollab));
            notifyDeleted(deletedCollab);
        }
    };

    private final PagedChangeListener<UserRelation> relationsListener = new PagedChangeListener<UserRelation>() {
        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {
        }

        @Override
        public void onItemsAdded(Collection<UserRelation> items) {
        }

        @Override
        public void onItemsUpdated(Collection<UserRelation> items) {
            List<GenericObject> deletedCollab = new ArrayList<>(items.size());
            // A user in this relation batch loses collaborator status: the user's contact is found
            // through the contact cache and removed from the map, and it is reported only if it
            // was there.
            for (UserProfile c : items) {
                GenericObject be = contactRepo.findByKey(c.getUserId());
                if (be != null) {
                    GenericObject collab = collaborators.remove(be.getId());
                    if (collab != null) {
                        deletedCollab.add(be);
                    }
                }
            }
            Log.d(TAG, "Relations created, collaborators deleted={}", CollectionUtils.join(deletedCollab));
            notifyDeleted(deletedCollab);
        }

        @Override
        public void onItemsRemoved(Collection<UserRelation> items) {
            List<GenericObject> createdCollab = new ArrayList<>(items.size());
            for (UserProfile c : items) {
                GenericObject contact = contactRepo.findByKey(c.getUserId());
                // When a relation goes away the contact may qualify again; it is re-added only if
                // the contact cache knows the user, it passes isEligible and it is not already in
                // the map, so no duplicate is announced.
                if (contact != null && isEligible(contact) && !collaborators.containsKey(contact.getId())) {
                    collaborators.put(contact.getId(), contact);
                    createdCollab.add(contact);
                }
            }
            Log.d(TAG, "Relations deleted, collaborators created={}", CollectionUtils.join(createdCollab));
            notifyAdded(createdCollab);
        }
    };

    CollaboratorCache(RelationCache relationRepo, ContactListCache contactRepo) {
        this.contactRepo = contactRepo;
        this.relationRepo = relationRepo;

        loadInitial();
    }

    private boolean isEligible(GenericObject contact) {
        // Any relation for the contact's user rules it out before the other checks. Otherwise the
        // profile-wide voice-message flag admits every contact, and failing that the contact's own
        // collaborator flag decides.
        UserRelation relation = relationRepo.getRelation(contact.getUserId());
        if (relation != null) {
            return false;
        }
        return MyProfileInteractorImpl.getInstance().getConfig().isVoiceMessageEnabled()
                || contact.isCollaboratorAllowed();
    }

    private void loadInitial() {
        // Both listeners are registered before the snapshot is read, so a change signalled between
        // subscription and snapshot is not lost.
        contactRepo.addListener(contactsListener);
        relationRepo.addListener(relationsListener);

        Collection<GenericObject> contacts = contactRepo.getAllItems();
        Collection<UserRelation> relations = relationRepo.getAllItems();
        for (GenericObject contact : contacts) {
            if (isEligible(contact)) {
                collaborators.put(contact.getId(), contact);
            }
        }
        loaded = true;
    }

    void stop() {
        relationRepo.removeListener(relationsListener);
        contactRepo.removeListener(contactsListener);
        // Also resets the contact cache itself, so that cache's contents are discarded together
        // with this one's.
        contactRepo.reset();
        collaborators.clear();
        listeners.clear();
        loaded = false;
    }

    GenericObject findCollaborator(String userId) {
        // Returns null when the contact cache has no entry for the user, or when that contact is
        // not in the collaborator map.
        BinderEntity be = contactRepo.findByKey(userId);
        if (be == null) {
            return null;
        }
        return collaborators.get(be.getId());
    }

    boolean hasRelation(UserProfile c) {
        return findCollaborator(c.getUserId()) != null;
    }

    List<GenericObject> getCollaborators() {
        // Returns a copy, so callers can keep or change the list without touching the map.
        return new ArrayList<>(collaborators.values());
    }

    void addListener(PagedChangeListener<GenericObject> l) {
        listeners.add(l);
    }

    void removeListener(PagedChangeListener<GenericObject> l) {
        listeners.remove(l);
    }
}
