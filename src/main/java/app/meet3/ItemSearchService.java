/*
 * Declares the search contract and the value types that travel through it: criteria objects
 * describe a request, and a SearchResult of BoardItem hits comes back through a ResultListener.
 * SearchCriteria is built with chained with* calls and turned into a JSONObject by toJson.
 * AggregatedCriteria is built from a static factory plus chained filters and writes itself into an
 * ApiRequest through applyToRequest. BoardItem and SearchResult are filled through package-private
 * setters, so only code in this package can populate them. DateRange is Parcelable so a range can
 * be passed between Android components, and SearchFilter carries extra key/value pairs that toJson
 * merges in.
 */
package app.meet3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import api.json.ApiRequest;

import app.model.UserBoard;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.MeetRoom;
import app.model.MessageEntity;
import app.model.WorkflowTask;

/**
 * Search service.
 */
public interface ItemSearchService {

    /**
     * The request is identified by the criteria's sequence. For SearchCriteria the caller supplies
     * that value; AggregatedCriteria makes its own random UUID.
     */
    void searchItems(SearchCriteria criteria, ResultListener<SearchResult> callback);

    /**
     * Search aggregated content information belonging to user.
     */
    void searchAggregated(AggregatedCriteria criteria, ResultListener<SearchResult> callback);
    

    /**
     * Cancel a search request.
     * @param uuid the search request sequence
     */
    void cancelSearch(final String uuid);

    void cleanup();

    /**
     * totalCount starts at -1 and stays there until setTotalCount runs, so -1 means no total was
     * set. getItems hands out the live list rather than a copy, so a caller who changes it changes
     * this result.
     */
    class SearchResult {
        private String sequence;
        private String cursor;
        private int totalCount = -1;
        private List<BoardItem> items= new ArrayList<BoardItem>();

        public SearchResult() {

        }

        void addItem(BoardItem item) {
            items.add(item);
        }

        public int getTotalCount() {
            return totalCount;
        }

        public String getCursor() {
            return cursor;
        }

        public List<BoardItem> getItems() {
            return items;
        }

        void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        void setSequence(String seq) {
            this.sequence = seq;
        }

        public void setCursor(String cur){
            this.cursor = cur;
        }
    }

    /**
     * One search hit. Its fields are written only through package-private setters, and type
     * decides both the entity that toEntity builds and whether getInnerBoard returns anything.
     */
    class BoardItem {
        private String boardId;
        private String userBoardId;
        private MeetRoom innerBoard;
        private long feedSequence;
        private String type;
        private String itemId;
        private String orgId;

        public BoardItem() {

        }

        public BinderEntity toEntity() {
            BinderEntity entity= null;
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                entity= new MessageEntity();
            } else if ("file".equals(type)) {
                entity= new BinderItem();
            } else if ("todo".equals(type)) {
                entity= new WorkflowTask();
            } else if ("session".equals(type) || "user_board".equals(type)) {
                entity= new UserBoard();
            } else if ("transaction".equals(type)) {
                entity= new BinderTransaction();
            } else if ("signature".equals(type)) {
                entity= new SignDocument();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }

            // Board-like types take userBoardId as their id and every other known type takes
            // itemId. The null check keeps unknown types from being stamped.
            if ("session".equals(type) || "user_board".equals(type)) {
                entity.setOrgId(orgId);
                entity.setId(userBoardId);
            } else if (entity != null) {
                entity.setOrgId(orgId);
                entity.setId(itemId);
            }

            return entity;
        }

        /**
         * Returns null only for "session"; "user_board" and all other types get a board. The
         * MeetRoom is created on the first call with just orgId and then reused. A later setOrgId
         * therefore does not reach an inner board that already exists.
         */
        public MeetRoom getInnerBoard() {
            if ("session".equals(type)) {
                return null;
            } else {
                if(innerBoard == null) {
                    innerBoard = new MeetRoom();
                    innerBoard.setOrgId(orgId);
                }

                return innerBoard;
            }
        }

        public String getBoardId() {
            return boardId;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        public String getType() {
            return type;
        }

        public String getUserBoardId() {
            return userBoardId;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        void setItemId(String itemId) {
            this.itemId = itemId;
        }

        void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        /**
         * itemId and orgId are left out of this text.
         */
        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    // category for aggregated search
    class AggregatedCriteria {
        private String category;
        /**
         * Tri-state filter. null sends no created-by key, TRUE comes from createdByMeOnly and
         * FALSE from createdByOthersOnly, and whichever is called last wins.
         */
        private Boolean createdByMe;
        private String assignedTo;
        private int startIndex = 0;
        private int pageSize = 20;
        /**
         * Fixed at construction as a random UUID, so each criteria object carries its own request
         * sequence, and every applyToRequest call on it sends the same value.
         */
        private final String sequence;

        /**
         * Private, so instances come only from create, forFiles or forCategory; create and
         * forCategory build identical objects.
         */
        private AggregatedCriteria(String cat) {
            sequence = UUID.randomUUID().toString();
            this.category = cat;
        }

        /**
         * sequence, start_index, page_size and category are always written, and the two filters
         * only when set. For example, forFiles().assignedToMe() sends category "file", start_index
         * 0, page_size 20 and assigned_to "ASSIGNED_TO_ME", with no created_by_me key.
         */
        void applyToRequest(ApiRequest req) {
            req.putData("sequence", sequence);
            req.putData("start_index", startIndex);
            req.putData("page_size", pageSize);
            req.putData("aggregate_filter_category", category);
            if (null != createdByMe) {
                req.putData("aggregate_filter_created_by_me", createdByMe);
            }
            if (!TextUtils.isEmpty(assignedTo)) {
                req.putData("aggregate_filter_assigned_to", assignedTo);
            }
        }

        public static AggregatedCriteria create(String cat) {
            return new AggregatedCriteria(cat);
        }

        public static AggregatedCriteria forFiles() {
            return new AggregatedCriteria("file");
        }

        public static AggregatedCriteria forCategory(String cat) {
            return new AggregatedCriteria(cat);
        }

        /**
         * assignedToMe and assignedToOthers write the same field, so the later call replaces the
         * earlier one.
         */
        public AggregatedCriteria assignedToMe() {
            this.assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        public AggregatedCriteria assignedToOthers() {
            this.assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        public AggregatedCriteria createdByMeOnly() {
            this.createdByMe = Boolean.TRUE;
            return this;
        }

        public AggregatedCriteria createdByOthersOnly() {
            this.createdByMe = Boolean.FALSE;
            return this;
        }

        /**
         * The value is passed through as given, with no range check; the default is 20.
         */
        public AggregatedCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public AggregatedCriteria setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }



        @Override
        public String toString() {
            return "AggregatedCriteria{" +
                    "category='" + category + '\'' +
                    ", createdByMeOrOthers=" + createdByMe +
                    ", assignedTo='" + assignedTo + '\'' +
                    ", startIndex=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", sequence='" + sequence + '\'' +
                    '}';
        }
    }

    /**
     * The caller supplies the sequence, which toJson omits when it is empty. pageNumber defaults
     * to 0 and pageSize to 40.
     */
    class SearchCriteria {
        private String keyword;
        private String category;
        private int pageNumber;
        private int pageSize = 40;
        private SearchFilter filter;
        private DateRange dateRange;
        private String sequence;
        private boolean includeContentLibrary = false;
        private String dataSource;

        public SearchCriteria(String seq) {
            sequence = seq;
        }

        /**
         * The filter map is created on first use, and putting an existing key replaces its value.
         */
        public SearchCriteria addFilter(String key, String value) {
            if (null == filter) {
                filter = new SearchFilter();
            }
            filter.put(key, value);
            return this;
        }

        /**
         * Builds a fresh object on each call. A null keyword or category leaves the key out,
         * because JSONObject.put with a null value removes the key. Filter entries are copied
         * last, so a filter key such as "page_size" overrides the fixed value. A JSONException is
         * printed and the partly filled object is still returned.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if(!TextUtils.isEmpty(sequence)) {
                    json.put("sequence", sequence);
                }
                json.put("keyword", keyword);
                json.put("category", category);
                if(dateRange != null) {
                    json.put("from_time", dateRange.from);
                    json.put("to_time", dateRange.to);
                }
                // pageNumber is sent unchanged as the start index, not multiplied by pageSize.
                // withPageNumber(2) sends start_index 2.
                json.put("start_index",pageNumber);
                json.put("page_size",pageSize);
                json.put("is_search_content_library",includeContentLibrary);
                if(dataSource != null)
                json.put("data_source", dataSource);
                if (null != filter) {
                    for (Map.Entry<String, String> entry : filter.entries()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public SearchCriteria withCategory(String cat) {
            this.category = cat;
            return this;
        }

        public SearchCriteria withDataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public SearchCriteria withDateRange(DateRange dr) {
            this.dateRange = dr;
            return this;
        }

        public SearchCriteria withKeyword(String kw) {
            this.keyword = kw;
            return this;
        }

        public SearchCriteria withPageNumber(int pn) {
            this.pageNumber = pn;
            return this;
        }

        public SearchCriteria withContentLibrary(boolean isSearchContentLibrary) {
            this.includeContentLibrary = isSearchContentLibrary;
            return this;
        }

        public SearchCriteria withPageSize(int ps) {
            this.pageSize = ps;
            return this;
        }

        /**
         * includeContentLibrary and dataSource are left out of this text.
         */
        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + pageNumber +
                    ", pageSize=" + pageSize +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", id='" + sequence + '\'' +
                    '}';
        }
    }

    /**
     * A millisecond-style pair of longs sent as from_time and to_time. Nothing checks that from is
     * not after to.
     */
    class DateRange implements Parcelable{
        private long from;
        private long to;

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Describe the kinds of special objects contained in this Parcelable's
         * marshaled representation
         *
         * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Flatten this object in to a Parcel.
         *
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written. May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is from then to, and the Parcel constructor reads in the same order.
            // Changing either side alone would swap or corrupt the values.
            dest.writeLong(from);
            dest.writeLong(to);
        }

        public DateRange(Parcel source) {
            from = source.readLong();
            to  = source.readLong();
        }

        /**
         * Android finds this through the public static field named CREATOR when it rebuilds a
         * DateRange from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            /**
             * Create a new instance of the Parcelable class, instantiating it from the given
             * Parcel whose data had previously been written by {@link Parcelable#writeToParcel Parcelable.writeToParcel()} and
             * positioned at the current read-ahead position in the parcel.
             *
             * @param source The Parcel to read the object's data from.
             * @return the Parcelable
             */
            @Override
            public DateRange createFromParcel(Parcel source) {
                return new DateRange(source);
            }

            /**
             * Create a new array of the Parcelable class.
             *
             * @param size Size of the array.
             * @return the parcelable array
             */
            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }
    }

    /**
     * Backed by a HashMap, so the order of entries is unspecified. Order does not matter here,
     * because toJson writes them as separate JSON keys.
     */
    class SearchFilter {
        private Map<String, String> filters;

        public SearchFilter() {
            filters = new HashMap<String, String>(5);
        }

        public SearchFilter put(String key, String value) {
            filters.put(key, value);
            return this;
        }

        /**
         * Returns the map's live entry set, not a snapshot.
         */
        Set<Map.Entry<String, String>> entries() {
            return filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }
}
