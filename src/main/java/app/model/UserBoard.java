/*
 * Wraps one user-board entry of the store, with most getters reading a single field by key through
 * the inherited getters. AtomicReference caches for the board ids, isMeet and the board-type
 * checks keep their first non-null value. The meet timing, topic, member and self-member caches
 * work only while cacheEnabled is set and are emptied by clearCaches. The boxed flag fields are
 * filled on first read and clearCaches never touches them. Tags and transactions come from
 * RETRIEVE_LIST requests addressed to the inner board id. Each tag check sends a fresh tags
 * request. Parceling carries only the object id and item id.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import com.belrazo.util.Log;
import util.StringUtils;
import app.meet3.ResultListener;
import session.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class UserBoard extends BinderEntity implements Parcelable {
   private static final String TAG = UserBoard.class.getSimpleName();
   private String bannerPath;
   private String coverPath;
   private MeetRoom boardInfo;
   private Category category;
   private Resource recordResource;
   /**
    * Filled by the first non-null read of board_id or by setBoardId; clearCaches leaves it, so a
    * later change to board_id is not seen once cached.
    */
   private AtomicReference<String> boardIdCache = new AtomicReference<>();
   /**
    * Cached inner board id; getTags, getBoard, getWorkflow, retrieveTransactions and getBinderId
    * all address their work by it.
    */
   private AtomicReference<String> innerBoardIdCache = new AtomicReference<>();
   private AtomicReference<Boolean> isMeetCache = new AtomicReference<>();
   /**
    * From here to itemsCache, each cache except meetSessionKeyCache is consulted only while
    * cacheEnabled is true, and clearCaches empties all of them.
    */
   private AtomicReference<Long> lastFeedTimestampCache = new AtomicReference<>();
   private AtomicReference<String> meetTopicCache = new AtomicReference<>();
   private AtomicReference<Boolean> isMeetStartedCache = new AtomicReference<>();
   private AtomicReference<Boolean> isMeetEndedCache = new AtomicReference<>();
   private AtomicReference<Long> meetStartTimeCache = new AtomicReference<>();
   private AtomicReference<Long> meetEndTimeCache = new AtomicReference<>();
   private AtomicReference<Long> scheduledStartTimeCache = new AtomicReference<>();
   private AtomicReference<Long> scheduledEndTimeCache = new AtomicReference<>();
   private AtomicReference<GroupMembership> itemCache = new AtomicReference<>();
   private AtomicReference<String> meetSessionKeyCache = new AtomicReference<>();
   private AtomicReference<Integer> totalMembersCache = new AtomicReference<>();
   private AtomicReference<List<GroupMembership>> itemsCache = new AtomicReference<>();
   /**
    * Board-type checks compare board_type with 100, 200 and 500 once and keep the boolean answer;
    * clearCaches does not reset them.
    */
   private AtomicReference<Boolean> isBoardType100 = new AtomicReference<>();
   private AtomicReference<Boolean> isBoardType200 = new AtomicReference<>();
   private AtomicReference<Boolean> isBoardType500 = new AtomicReference<>();
   /**
    * Filled on first read. isRelation and isConversation re-read under their own conditions; the
    * others are never reset.
    */
   private Integer socialType;
   private Boolean isLocal;
   private Boolean isTransaction;
   private Boolean isConversation;
   private Boolean isRelation;
   private Boolean isAcd;
   private Boolean isSr;
   private Boolean isSubscription;
   /**
    * Off by default, so the timing and member getters read their fields on every call until
    * setCacheEnabled(true).
    */
   private boolean cacheEnabled = false;


   public static final Parcelable.Creator<UserBoard> CREATOR = new Parcelable.Creator<UserBoard>() {
      @Override
      public UserBoard createFromParcel(Parcel source) {
         return new UserBoard(source);
      }

      @Override
      public UserBoard[] newArray(int size) {
         return new UserBoard[size];
      }
   };

   /**
    * With ignoreDismiss true, reads the separate rsvp_status_ignore_dismiss field; otherwise the
    * plain rsvp_status through getRsvpStatus.
    */
   public int getRsvpStatusIgnoringDismiss(boolean ignoreDismiss) {
      return ignoreDismiss ? getInt("rsvp_status_ignore_dismiss") : getRsvpStatus();
   }

   public long getReminderInterval() {
      // The user's interval wins, then the meet's, else -1. Example: has_user_reminder_interval
      // false, has_meet_reminder_interval true, meet_reminder_interval 15, so 15.
      return hasUserReminderInterval() ? getUserReminderInterval() : (hasMeetReminderInterval() ? getMeetReminderInterval() : -1L);
   }

   /**
    * Empties only the cacheEnabled-dependent caches and meetSessionKeyCache; the board ids,
    * isMeet, board types and boxed flags survive.
    */
   public void clearCaches() {
      this.lastFeedTimestampCache.set(null);
      this.meetTopicCache.set(null);
      this.isMeetStartedCache.set(null);
      this.isMeetEndedCache.set(null);
      this.meetStartTimeCache.set(null);
      this.meetEndTimeCache.set(null);
      this.scheduledStartTimeCache.set(null);
      this.scheduledEndTimeCache.set(null);
      this.itemCache.set(null);
      this.meetSessionKeyCache.set(null);
      this.totalMembersCache.set(null);
      this.itemsCache.set(null);
   }

   /**
    * Scans a freshly requested tag list for the first entry keyed API_REOPEN and returns its int
    * value widened to long; with no such tag the result is 0.
    */
   public long getApiReopenTime() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_REOPEN".equals(entry.getKey())) {
               return entry.getIntValue();
            }
         }
      }

      return 0L;
   }

   public String getItemType() {
      return super.getString("item_type");
   }

   public boolean isHidden() {
      return super.getBoolean("is_hidden");
   }

   /** Whether a routing channel is ready to take conversations. */
   public boolean isReady() {
      return super.getBoolean("is_ready");
   }

   public boolean isExistingSrChannel() {
      return super.getBoolean("is_existing_sr_channel");
   }

   public String getTitle() {
      return super.getString("title");
   }

   public String getViewToken() {
      return getTemplateBoardViewtoken();
   }

   /** The template's role the requester fills. */
   public String getRoleName() {
      return getTemplateVariableName();
   }

   /** Callers pass the org id under these two names. */
   public void setTitle(String orgId) {
      setOrgId(orgId);
   }

   public void setOrgName(String orgId) {
      setOrgId(orgId);
   }

   public void setBinder(UserBinder binder) {
      setAcdContact(binder);
   }

   /**
    * A null read is not cached and is read again; setInnerBoardId can replace the cached value.
    */
   public String getInnerBoardId() {
      if (this.innerBoardIdCache.get() == null) {
         this.innerBoardIdCache.set(super.getString("inner_board_id"));
      }

      return this.innerBoardIdCache.get();
   }

   public boolean hasParticipants() {
      return this.getBoolean("has_participants");
   }

   public String getMeetTimezone() {
      return super.getString("meet_timezone");
   }

   public boolean isAutoArchive() {
      return this.getBoolean("is_auto_archive");
   }

   public String getPassword() {
      return this.getString("password");
   }

   /**
    * Runs only while no cover path is held locally: it stores a random UUID first, then asks for
    * the cover_path property to be updated. If the response reports completed in onError, after
    * the base handler has run, the local path goes back to null so a later call makes a new UUID;
    * otherwise further calls do nothing. getCoverPath reads the stored field, not this local
    * value.
    */
   public void createCoverPath(BinderEntity.AssigneeListener listener) {
      if (StringUtils.isEmpty(this.coverPath)) {
         this.coverPath = UUID.randomUUID().toString();
         super.updateProperty("cover_path", this.coverPath, new ResponseHandler("cover_path", listener) {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
               super.onError(response, errorMessage);
               if (response.isCompleted()) {
                  UserBoard.this.coverPath = null;
               }

            }
         });
      }

   }

   public long getRevision() {
      return super.getLong("revision");
   }

   /**
    * Same flow as createCoverPath, for banner_path and the local bannerPath.
    */
   public void createBannerPath(BinderEntity.AssigneeListener listener) {
      if (StringUtils.isEmpty(this.bannerPath)) {
         this.bannerPath = UUID.randomUUID().toString();
         super.updateProperty("banner_path", this.bannerPath, new ResponseHandler("banner_path", listener) {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
               super.onError(response, errorMessage);
               if (response.isCompleted()) {
                  UserBoard.this.bannerPath = null;
               }

            }
         });
      }

   }

   /**
    * With cacheEnabled, the first read is kept until clearCaches or setCacheEnabled runs; without
    * it, each call reads the field. The start times, meet start and end times, meet started and
    * ended flags, topic, last feed timestamp, total members, items and item getters follow this
    * same pattern.
    */
   public long getScheduledEndTime() {
      if (this.cacheEnabled) {
         if (this.scheduledEndTimeCache.get() == null) {
            this.scheduledEndTimeCache.set(super.getLong("scheduled_end_time"));
         }

         return this.scheduledEndTimeCache.get().longValue();
      } else {
         return super.getLong("scheduled_end_time");
      }
   }

   public long getScheduledStartTime() {
      if (this.cacheEnabled) {
         if (this.scheduledStartTimeCache.get() == null) {
            this.scheduledStartTimeCache.set(super.getLong("scheduled_start_time"));
         }

         return this.scheduledStartTimeCache.get().longValue();
      } else {
         return super.getLong("scheduled_start_time");
      }
   }

   public boolean isExternal() {
      return this.getBoolean("is_external");
   }

   public long getAcdSrStatus() {
      return this.getLong("acd_sr_status");
   }

   public boolean isInbox() {
      return super.getBoolean("is_inbox");
   }

   /**
    * Unlike the timing caches, this one ignores cacheEnabled: the first non-null key is kept until
    * clearCaches, and a null read is retried on each call.
    */
   public String getMeetSessionKey() {
      if (this.meetSessionKeyCache.get() == null) {
         this.meetSessionKeyCache.set(super.getString("meet_session_key"));
      }

      return this.meetSessionKeyCache.get();
   }

   /**
    * Read once and kept for the instance's life; neither clearCaches nor setCacheEnabled resets
    * it. isLocal, isTransaction, isSr, isSubscription and isAcd work the same way.
    */
   public int getSocialType() {
      if (this.socialType == null) {
         this.socialType = this.getInt("social_type");
      }

      return this.socialType.intValue();
   }

   public boolean isOwner() {
      return super.getBoolean("is_owner");
   }

   public boolean isLocal() {
      if (this.isLocal == null) {
         this.isLocal = this.getBoolean("is_local");
      }

      return this.isLocal.booleanValue();
   }

   public long getEnabledTime() {
      return super.getLong("enabled_time");
   }

   // Fills the result from the response callback of the tags request.
   public List<KeyValueEntry> getTags() {
      // Each call builds a new list and sends a new tags request for the inner board id. Each
      // listed tag becomes a KeyValueEntry holding only its id and the inner board id as object
      // id. A non-success status, or missing data or list, leaves the list empty.
      final List result = new ArrayList();
      ApiRequest request = new ApiRequest("RETRIEVE_LIST");
      request.setRequestId(UUID.randomUUID().toString());
      final String boardId = this.getInnerBoardId();
      request.setObjectId(boardId);
      request.putData("property", "tags");
      store.sendRequest(request, new BinderSdkApi.ErrorListener() {
         @Override
         public void onError(JsonResponse response, String errorMessage) {
            if (response.isSuccess()) {
               JsonData responseData = response.getData();
               if (responseData != null) {
                  List objects = responseData.getObjectList("tags");
                  if (objects != null) {
                     Iterator it = objects.iterator();

                     while (it.hasNext()) {
                        JsonData data = (JsonData) it.next();
                        KeyValueEntry keyValueEntry = new KeyValueEntry();
                        keyValueEntry.setItemId(data.getString("id"));
                        keyValueEntry.setObjectId(boardId);
                        result.add(keyValueEntry);
                     }
                  }
               }
            }

         }
      });
      return result;
   }

   /**
    * Cached after the first read even while cacheEnabled is false; only setMeet replaces it, and
    * clearCaches leaves it.
    */
   public boolean isMeet() {
      if (this.isMeetCache.get() == null) {
         this.isMeetCache.set(super.getBoolean("is_meet"));
      }

      return this.isMeetCache.get().booleanValue();
   }

   public int getBoardSize() {
      // Reports the assign-to-me to-do count of the MeetRoom from getBoard, not a member or file
      // count.
      Board board = this.getBoard();
      return board != null ? board.getAssignToMeTodoCount() : 0;
   }

   /**
    * Cached only under cacheEnabled, like the timing values; isMeetStarted works the same way.
    */
   public boolean isMeetEnded() {
      if (this.cacheEnabled) {
         if (this.isMeetEndedCache.get() == null) {
            this.isMeetEndedCache.set(super.getBoolean("is_meet_ended"));
         }

         return this.isMeetEndedCache.get().booleanValue();
      } else {
         return super.getBoolean("is_meet_ended");
      }
   }

   public String getBoardId() {
      if (this.boardIdCache.get() == null) {
         this.boardIdCache.set(super.getString("board_id"));
      }

      return this.boardIdCache.get();
   }

   /**
    * Keeps one Category while the category field holds the same id, builds a new one when the id
    * changes, and sets it to null when the field is empty. Example: cached id c1, field now c2, so
    * a new Category with item id c2 under this object id.
    */
   public Category getCategory() {
      String categoryId = super.getString("category");
      if (!StringUtils.isEmpty(categoryId)) {
         if (this.category == null || !StringUtils.isEqual(this.category.getId(), categoryId)) {
            this.category = new Category();
            this.category.setItemId(categoryId);
            this.category.setObjectId(this.objectId);
         }
      } else {
         this.category = null;
      }

      return this.category;
   }

   public boolean isMeetStarted() {
      if (this.cacheEnabled) {
         if (this.isMeetStartedCache.get() == null) {
            this.isMeetStartedCache.set(super.getBoolean("is_meet_started"));
         }

         return this.isMeetStartedCache.get().booleanValue();
      } else {
         return super.getBoolean("is_meet_started");
      }
   }

   /**
    * An inactive board reports 0 whatever its stored count; otherwise the long field is narrowed
    * to int.
    */
   public int getFeedUnreadCount() {
      return this.isInactive() ? 0 : (int) super.getLong("feed_unread_count");
   }

   /**
    * The MeetRoom is addressed by the inner board id and reused while its object id still matches.
    * When the inner board id is empty, a new MeetRoom with no object id is made on each call.
    * getItems, getItem and getBoardSize all go through here.
    */
   public MeetRoom getBoard() {
      String boardId = this.getInnerBoardId();
      if (StringUtils.isNotEmpty(boardId)) {
         if (this.boardInfo == null || !StringUtils.isEqual(this.boardInfo.getObjectId(), boardId)) {
            this.boardInfo = new MeetRoom();
            this.boardInfo.setObjectId(boardId);
         }
      } else {
         this.boardInfo = new MeetRoom();
      }

      return this.boardInfo;
   }

   /**
    * True only when none of these ten type flags holds; the board-type 500 check plays no part.
    * Several calls read and cache their flag as a side effect.
    */
   public boolean isRegularBoard() {
      return !this.isAcd() && !this.isConversation() && !this.isInbox() && !this.isMeet() && !this.isRelation() && !this.isSr() && !this.isSubscription() && !this.isTransaction() && !this.isBoardType100() && !this.isBoardType200();
   }

   public long getUserReminderInterval() {
      return this.hasUserReminderInterval() ? this.getLong("user_reminder_interval") : -1L;
   }

   /**
    * Re-reads is_relation while the cached value is null or false and stops once it is true, so a
    * board seen as a relation stays one for this instance.
    */
   public boolean isRelation() {
      if (this.isRelation == null || !this.isRelation.booleanValue()) {
         this.isRelation = this.getBoolean("is_relation");
      }

      return this.isRelation.booleanValue();
   }

   /**
    * With cacheEnabled, a value set through setLastFeedTimestamp is returned instead of the stored
    * field.
    */
   public long getLastFeedTimestamp() {
      if (this.cacheEnabled) {
         if (this.lastFeedTimestampCache.get() == null) {
            this.lastFeedTimestampCache.set(super.getLong("last_feed_timestamp"));
         }

         return this.lastFeedTimestampCache.get().longValue();
      } else {
         return super.getLong("last_feed_timestamp");
      }
   }

   public boolean isSr() {
      if (this.isSr == null) {
         this.isSr = this.getBoolean("is_sr");
      }

      return this.isSr.booleanValue();
   }

   /**
    * The comparison result, not board_type itself, is cached, so a later change to board_type is
    * not seen.
    */
   public boolean isBoardType500() {
      if (this.isBoardType500.get() == null) {
         this.isBoardType500.set(super.getInt("board_type") == 500);
      }

      return this.isBoardType500.get().booleanValue();
   }

   public long getMeetEndTime() {
      if (this.cacheEnabled) {
         if (this.meetEndTimeCache.get() == null) {
            this.meetEndTimeCache.set(super.getLong("meet_end_time"));
         }

         return this.meetEndTimeCache.get().longValue();
      } else {
         return super.getLong("meet_end_time");
      }
   }

   public boolean isSubscription() {
      if (this.isSubscription == null) {
         this.isSubscription = this.getBoolean("is_subscription");
      }

      return this.isSubscription.booleanValue();
   }

   public boolean isHostJoined() {
      return this.getBoolean("is_host_joined");
   }

   public long getBoardTotalSignatures() {
      return super.getLong("board_total_signatures");
   }

   public long getInactiveTime() {
      return this.getLong("inactive_time");
   }

   public boolean isSocialSuspended() {
      // Sends a fresh tags request like the other tag checks; when no such tag exists the result
      // is false.
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(entry.getKey())) {
               // Only the first API_BELRAZO_SOCIAL_SUSPENDED tag is considered, and its value must
               // be exactly "1".
               return entry.getValue().equals("1");
            }
         }
      }

      return false;
   }

   /**
    * Member list of getBoard(); with cacheEnabled the first list object is kept and handed to
    * every caller until clearCaches.
    */
   public List<GroupMembership> getItems() {
      if (this.cacheEnabled) {
         if (this.itemsCache.get() == null) {
            this.itemsCache.set(this.getBoard().getMembers());
         }

         return (List) this.itemsCache.get();
      } else {
         return this.getBoard().getMembers();
      }
   }

   public boolean isTransaction() {
      if (this.isTransaction == null) {
         this.isTransaction = this.getBoolean("is_transaction");
      }

      return this.isTransaction.booleanValue();
   }

   /**
    * Builds a new Workflow on each call from the inner board id and the workflow field; null when
    * that field is empty.
    */
   public Workflow getWorkflow() {
      String id = super.getString("workflow");
      return !TextUtils.isEmpty(id) ? new Workflow(this.getInnerBoardId(), id) : null;
   }

   /**
    * Needs an API_MXCallFlag tag whose value is the text "true", unlike the video and mute checks,
    * which look for "1". hasMxCallFlag only tests that the key exists. Both scan a freshly
    * requested tag list.
    */
   public boolean isMxCallFlagOn() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_MXCallFlag".equals(entry.getKey()) && Boolean.TRUE.toString().equals(entry.getValue())) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean hasMxCallFlag() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_MXCallFlag".equals(entry.getKey())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Reads meet_record_resource from the store for the inner board id with an empty item id,
    * rather than through this entity's getters. It keeps one Resource while that id is unchanged,
    * replaces it on a new id, and clears it when the id is empty.
    */
   public Resource getMeetRecordResource() {
      String boardId = this.getInnerBoardId();
      String id = store.getStringValue(boardId, "", "meet_record_resource");
      if (!StringUtils.isEmpty(id)) {
         if (this.recordResource == null || !StringUtils.isEqual(this.recordResource.getId(), id)) {
            this.recordResource = new Resource();
            this.recordResource.setItemId(id);
            this.recordResource.setObjectId(boardId);
         }
      } else {
         this.recordResource = null;
      }

      return this.recordResource;
   }

   public String getOriginalSessionKey() {
      return super.getString("original_session_key");
   }

   public long getMeetReminderInterval() {
      return this.hasMeetReminderInterval() ? this.getLong("meet_reminder_interval") : -1L;
   }

   public boolean isBoardType100() {
      if (this.isBoardType100.get() == null) {
         this.isBoardType100.set(super.getInt("board_type") == 100);
      }

      return this.isBoardType100.get().booleanValue();
   }

   /**
    * True when any API_all_video_on tag has the value "1"; other values such as "true" or "0" give
    * false. isMuteParticipantsUponEntry, isHostVideoOn and isParticipantVideoOn follow the same
    * rule with their own keys.
    */
   public boolean isAllVideoOn() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_all_video_on".equals(entry.getKey()) && entry.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isMuteParticipantsUponEntry() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_mute_participants_upon_entry".equals(entry.getKey()) && entry.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isHostVideoOn() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_host_video_on".equals(entry.getKey()) && entry.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isBoardType200() {
      if (this.isBoardType200.get() == null) {
         this.isBoardType200.set(super.getInt("board_type") == 200);
      }

      return this.isBoardType200.get().booleanValue();
   }

   public long getMeetStartTime() {
      if (this.cacheEnabled) {
         if (this.meetStartTimeCache.get() == null) {
            this.meetStartTimeCache.set(super.getLong("meet_start_time"));
         }

         return this.meetStartTimeCache.get().longValue();
      } else {
         return super.getLong("meet_start_time");
      }
   }

   public String getMeetTopic() {
      if (this.cacheEnabled) {
         if (this.meetTopicCache.get() == null) {
            this.meetTopicCache.set(super.getString("meet_topic"));
         }

         return this.meetTopicCache.get();
      } else {
         return super.getString("meet_topic");
      }
   }

   /**
    * Org public boards are handed to PublicBoard with the same arguments. Other boards send
    * USER_CLEAR_USERBOARD_UNREAD_BADGE for this object and entry, passing includeSubBoards as
    * keep_unread_feed_timestamp. The callback calls onSuccess(null) on SUCCESS, or onError2 with
    * the response's code and description otherwise, and does nothing when listener is null.
    */
   public void markAsRead2(boolean includeSubBoards, final ResultListener<Void> listener) {
      if (this.isOrgPublicBoard()) {
         PublicBoard publicBoard = PublicBoard.fromBoard(this);
         publicBoard.markAsRead2(includeSubBoards, listener);
      } else {
         ApiRequest request = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
         request.setRequestId(UUID.randomUUID().toString());
         request.setObjectId(this.objectId);
         request.putData("userboard_id", this.entityId);
         request.putData("keep_unread_feed_timestamp", includeSubBoards);
         Log.d(TAG, "markAsRead(), req={}", request);
         store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
               if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                  if (listener != null) {
                     listener.onSuccess(null);
                  }
               } else if (listener != null) {
                  listener.onError2(response.getErrorCode(), response.getErrorDescription());
               }

            }
         });
      }

   }

   public int getTotalOpenTodos() {
      return (int) super.getLong("total_open_todos");
   }

   public List<Transaction> retrieveTransactions() {
      // An ArraySet collects the transactions, so entries equal by equals and hashCode collapse to
      // one; the result is copied into a new ArrayList. A failed request is only logged and adds
      // nothing.
      final ArraySet transactions = new ArraySet();
      String boardId = this.getInnerBoardId();
      ApiRequest request = new ApiRequest("RETRIEVE_LIST");
      request.setRequestId(UUID.randomUUID().toString());
      request.setObjectId(boardId);
      request.putData("property", "transactions");
      Log.d(TAG, "retrieveTransactions, req={}", request);
      store.sendRequest(request, new BinderSdkApi.ErrorListener() {
         // Each listed id becomes a Transaction tied to this UserBoard through Transaction.create;
         // missing data or list yields an empty collection.
         private Collection<Transaction> toTransactions(JsonData responseData) {
            Collection<Transaction> res = new ArrayList();
            if (responseData != null) {
               List objects = responseData.getObjectList("transactions");
               if (objects != null) {
                  Iterator it = objects.iterator();

                  while (it.hasNext()) {
                     JsonData data = (JsonData) it.next();
                     String transactionId = data.getString("id");
                     Transaction transaction = Transaction.create(UserBoard.this, transactionId);
                     res.add(transaction);
                  }
               }
            }

            return res;
         }

         @Override
         public void onError(JsonResponse response, String errorMessage) {
            if (response.isSuccess()) {
               JsonData responseData = response.getData();
               Collection trnxs = this.toTransactions(responseData);
               transactions.addAll(trnxs);
               Log.d(TAG, "retrieveTransactions, transactions={}", transactions.toArray());
            } else {
               Log.w(TAG, "retrieveTransactions failed, code={}, msg={}", response.getErrorCode(), response.getErrorDescription());
            }

         }
      });
      return new ArrayList(transactions);
   }

   public long getFeedSequence() {
      return super.getLong("feed_sequence");
   }

   public String getRrule() {
      return super.getString("rrule");
   }

   public String getClientsAndTeams() {
      return this.getString("clients_and_teams");
   }

   public int getTotalTodos() {
      return (int) super.getLong("total_todos");
   }

   public long getDismissedTime() {
      return this.getLong("dismissed_time");
   }

   public long getFirstUnreadFeedTimestamp() {
      return super.getLong("first_unread_feed_timestamp");
   }

   public long getLastModifiedTime() {
      return this.getLong("last_modified_time");
   }

   public String getExdate() {
      return super.getString("exdate");
   }

   public long getUpdatedTime() {
      return super.getLong("updated_time");
   }

   public long getAccessedTime() {
      return super.getLong("accessed_time");
   }

   public String getMeetUrl() {
      return super.getString("meet_url");
   }

   public long getUserBoardWaitingSignatures() {
      return super.getLong("user_board_waiting_signatures");
   }

   public long getCreatedTime() {
      return super.getLong("created_time");
   }

   public String getCoverPath() {
      return super.getString("cover_path");
   }

   public boolean hasBanner() {
      return super.getBoolean("has_banner");
   }

   public boolean hasCover() {
      return super.getBoolean("has_cover");
   }

   public boolean isPasswordProtected() {
      return super.getBoolean("is_password_protected");
   }

   /**
    * A meet shows its topic when that is non-empty; otherwise, and for every other board, the name
    * field is used. Example: is_meet true, meet_topic empty, name "Team", so "Team".
    */
   public String getDisplayName() {
      if (this.isMeet()) {
         String meetTopic = this.getMeetTopic();
         if (!TextUtils.isEmpty(meetTopic)) {
            return meetTopic;
         }
      }

      return super.getString("name");
   }

   /**
    * Only sets the cache. getLastFeedTimestamp returns it just while cacheEnabled is true and the
    * value is non-null, and clearCaches or setCacheEnabled discards it.
    */
   public void setLastFeedTimestamp(Long value) {
      this.lastFeedTimestampCache.set(value);
   }

   // Switching the cache on or off drops the cached values.
   public void setCacheEnabled(boolean enabled) {
      this.cacheEnabled = enabled;
      this.clearCaches();
   }

   /**
    * total_members is narrowed from long to int before it is cached or returned.
    */
   public int getTotalMembers() {
      if (this.cacheEnabled) {
         if (this.totalMembersCache.get() == null) {
            this.totalMembersCache.set((int) super.getLong("total_members"));
         }

         return this.totalMembersCache.get().intValue();
      } else {
         return (int) super.getLong("total_members");
      }
   }

   public boolean hasMeetReminderInterval() {
      return this.getBoolean("has_meet_reminder_interval");
   }

   public boolean isParticipantVideoOn() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_participant_video_on".equals(entry.getKey()) && entry.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isAcd() {
      if (this.isAcd == null) {
         this.isAcd = this.getBoolean("is_acd");
      }

      return this.isAcd.booleanValue();
   }

   public boolean hasPushNotificationLevel() {
      return super.getBoolean("has_push_notification_level");
   }

   /**
    * Only the key counts here; the tag's value is not checked.
    */
   public boolean isAcdLeaveMessage() {
      List<KeyValueEntry> tags = this.getTags();
      if (tags != null) {
         Iterator it = tags.iterator();

         while (it.hasNext()) {
            KeyValueEntry entry = (KeyValueEntry) it.next();
            if (entry != null && "API_Is_ACD_Leave_Message".equals(entry.getKey())) {
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public String toString() {
      // Prints the item id and getBoardId, so calling it fills boardIdCache as a side effect.
      return "UserBinder{mItemId='" + this.entityId + '\'' + ", mBinderId='" + this.getBoardId() + '\'' + '}';
   }

   public String getMeetOriginalBoardId() {
      return super.getString("meet_original_board_id");
   }

   public int getPushNotificationLevel() {
      return super.getInt("push_notification_level");
   }

   public int getAccessType() {
      return super.getInt("access_type");
   }

   public boolean isDeleted() {
      return super.getBoolean("is_deleted");
   }

   /**
    * A meet counts as an exception only when it is also recurring; is_exception_meet is not read
    * otherwise.
    */
   public boolean isExceptionMeet() {
      return this.isRecurringMeet() ? super.getBoolean("is_exception_meet") : false;
   }

   public int getRsvpStatus() {
      return this.getInt("rsvp_status");
   }

   public boolean isInactive() {
      return this.getBoolean("is_inactive");
   }

   /**
    * Sets the cached board id directly, so getBoardId returns it without reading board_id; passing
    * null makes the next call read the field.
    */
   public void setBoardId(String boardId) {
      this.boardIdCache.set(boardId);
   }

   /**
    * The int field is widened to long.
    */
   public long getRoutingChannel() {
      return (long) this.getInt("routing_channel");
   }

   public boolean isExternalMeet() {
      return super.getBoolean("is_external_meet");
   }

   public void setInnerBoardId(String innerBoardId) {
      this.innerBoardIdCache.set(innerBoardId);
   }

   public String getWorkflowTemplateName() {
      return this.getString("workflow_template_name");
   }

   public boolean isJbhMeet() {
      return super.getBoolean("is_jbh_meet");
   }

   public void setMeet(Boolean isMeet) {
      this.isMeetCache.set(isMeet);
   }

   public boolean isWaitingRoomEnabled() {
      return this.getBoolean("enable_waiting_room");
   }

   public String getVendorMeetId() {
      return this.getString("vendor_meet_id");
   }

   public String getVendorJoinMeetUrl() {
      return this.getString("vendor_join_meet_url");
   }

   public String getVendorStartMeetUrl() {
      return this.getString("vendor_start_meet_url");
   }

   public int getVendorServiceType() {
      return this.getInt("vendor_service_type");
   }

   public boolean isFavorite() {
      return super.getBoolean("is_favorite");
   }

   /**
    * Makes a new UserBoard under the same object id, whose item id is this entry's
    * original_recurrent_meet_userboard; none of this instance's caches or its cacheEnabled setting
    * carry over.
    */
   public UserBoard createRecurrentCopy() {
      UserBoard recurrentCopy = new UserBoard();
      recurrentCopy.setObjectId(this.getObjectId());
      recurrentCopy.setItemId(super.getString("original_recurrent_meet_userboard"));
      return recurrentCopy;
   }

   /**
    * Reads isconversation while the cached value is null or true and stops once it is false, the
    * reverse of isRelation.
    */
   public boolean isConversation() {
      if (this.isConversation == null || this.isConversation) {
         this.isConversation = this.getBoolean("isconversation");
      }

      return this.isConversation.booleanValue();
   }

   /**
    * Must match the read order in UserBoard(Parcel): objectId first, then itemId.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // Caches, cacheEnabled and acdContact are not written, so the rebuilt instance starts with
      // them empty.
      dest.writeString(this.objectId);
      dest.writeString(this.entityId);
   }

   public boolean hasUserReminderInterval() {
      return this.getBoolean("has_user_reminder_interval");
   }

   /**
    * The current user's membership from getBoard().getSelfMember(); cached under cacheEnabled like
    * getItems.
    */
   public GroupMembership getItem() {
      if (this.cacheEnabled) {
         if (this.itemCache.get() == null) {
            this.itemCache.set(this.getBoard().getSelfMember());
         }

         return this.itemCache.get();
      } else {
         return this.getBoard().getSelfMember();
      }
   }

   public boolean isRecurringMeet() {
      return this.getBoolean("is_recurring_meet");
   }

   public String getMeetAgenda() {
      return super.getString("meet_agenda");
   }

   public int getStatus() {
      return super.getInt("status");
   }

   public boolean isArchive() {
      return this.getBoolean("is_archive");
   }

   public boolean isOrgPublicBoard() {
      return super.getBoolean("is_org_public_board");
   }

   public boolean isPrivate() {
      return super.getBoolean("is_private");
   }

   public UserBoard() {
   }

   /**
    * The object id doubles as the user id: setUserId and getUserId go through setObjectId and
    * getObjectId.
    */
   public void setUserId(String userId) {
      setObjectId(userId);
   }

   public String getUserId() {
      return getObjectId();
   }

   /**
    * Same as clearCaches; the board-id, inner-board-id, isMeet, board-type and boxed flag caches
    * survive it.
    */
   public void invalidate() {
      clearCaches();
   }

   public UserBoard(String objectId, String itemId) {
      super(objectId, itemId);
   }

   /** A user's binder stands for a board, whose object id is its binder's id. */
   @Override
   public String getBinderId() {
      return getInnerBoardId();
   }

   /**
    * Reads object id then item id, the order writeToParcel writes them; no other state is
    * restored.
    */
   protected UserBoard(Parcel in) {
      this.setObjectId(in.readString());
      this.setItemId(in.readString());
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Shorthand for markAsRead2 with includeSubBoards false.
    */
   public void markAsRead3(ResultListener<Void> listener) {
      this.markAsRead2(false, listener);
   }

    public String getTemplateBoardId() {
        return super.getString("template_board_id");
    }

    public String getTemplateVariableName() {
        return super.getString("template_variable_name");
    }

    public String getTemplateBoardViewtoken() {
        return super.getString("template_board_viewtoken");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getOrderNum() {
        return super.getString("order_num");
    }

    public long getPictureSequence() {
        return super.getLong("picture_sequence");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isUnassignedClientOnly() {
        return super.getBoolean("unassigned_client_only");
    }

    public boolean hasBot() {
        return super.getBoolean("has_bot");
    }


    /**
     * The ACD chat a routing channel opened; kept only on this instance.
     */
    private UserBinder acdContact;

    public UserBinder getAcdContact() {
        return acdContact;
    }

    /**
     * setBinder stores its argument through here.
     */
    public void setAcdContact(UserBinder acdContact) {
        this.acdContact = acdContact;
    }
}
