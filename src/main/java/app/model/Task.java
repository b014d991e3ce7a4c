/*
 * Describes a task whose base object is rebuilt on demand from stored properties.
 * getBaseObjectType caches the numeric type, and getBaseObject maps that type to an entity bound
 * by id. isValid and getBaseObjectCommentCount build on that mapping. getBaseObjectFeed keeps a
 * feed object and replaces it only when the stored feed id changes. The remaining getters each
 * read a single property.
 */
package app.model;

import util.StringUtils;

public class Task extends Base {
    /**
     * Starts at INVALID (0), so the first getBaseObjectType call reads the property; a stored type
     * of 0 is read again on every call.
     */
    private int baseObjectType = BaseObjectType.INVALID;
    
    
    public BinderEntity getBaseObject() {
        String base_object = super.getString(TaskProperty.BASE_OBJECT);
        // With no base object id, no entity is built and null is returned whatever the type.
        if (!StringUtils.isEmpty(base_object)) {
            int type = getBaseObjectType();
            if (type == BaseObjectType.COMMENT){
                MessageEntity mex = new MessageEntity();
                mex.setId(base_object);
                mex.setBinderId(objectId);
                return mex;
            } else if (type == BaseObjectType.PAGE) {
                Page page = new Page();
                page.setId(base_object);
                page.setBinderId(objectId);
                return page;
            } else if (type == BaseObjectType.X3D_PAGE) {
                PositionComment c = new PositionComment();
                c.setId(base_object);
                c.setBinderId(objectId);
                return c;
            } else if (type == BaseObjectType.WORKFLOW_TASK) {
                 WorkflowTask task = new WorkflowTask();
                 task.setId(base_object);
                 task.setBinderId(objectId);
                 return task;
            } else if (type == BaseObjectType.DOCUMENT) {
                SignDocument document = new SignDocument();
                document.setId(base_object);
                document.setBinderId(objectId);
                return document;
            } else if (type == BaseObjectType.USER_BINDER) {
                UserBinder userBinder = new UserBinder();
                userBinder.setId(base_object);
                // Unlike the other branches, a user binder is bound to the store's current user id
                // instead of this task's objectId.
                userBinder.setBinderId(store.getUserId());
                return userBinder;
            } else if (type == BaseObjectType.BINDER2) {
                BinderItem binder = new BinderItem();
                binder.setId(base_object);
                binder.setBinderId(objectId);
                return binder;
            } else if (type == BaseObjectType.TRANSACTION) {
                // Transactions are built by a factory from the binder id and object id rather than
                // through setId and setBinderId.
                return BinderTransaction.create(objectId, base_object);
            } else if (type == BaseObjectType.WORKFLOW) {
                Workflow workflow = new Workflow();
                workflow.setId(base_object);
                workflow.setBinderId(objectId);
                return workflow;
            }
        }
        
        // Reached for an empty id or a type outside the listed constants, for example 0 or 55.
        return null;
    }

    public int getBaseObjectType() {
        if (baseObjectType == BaseObjectType.INVALID) {
            baseObjectType = super.getInt(TaskProperty.BASE_OBJECT_TYPE);
        }
        return baseObjectType;
    }
    
    public int getBaseObjectCommentCount() {
        BinderEntity object = getBaseObject();
        // Only pages report their own comment count. For example, a COMMENT base object falls
        // through to this task's total_comments.
        if (object instanceof Page) {
            return ((Page) object).getCommentsCount();
        }

        return getTotalComments();
    }
    
    public Feed getBaseObjectFeed() {
        String feed = super.getString(TaskProperty.BASE_OBJECT_FEED);
        if (!StringUtils.isEmpty(feed)) {
            // Reuses the existing feed object when its id equals the stored one, so repeated calls
            // return the same instance; a changed id builds a new one.
            if (null == baseObjectFeed || !StringUtils.isEqual(feed, baseObjectFeed.getId())) {
                baseObjectFeed = new Feed();
                baseObjectFeed.setId(feed);
                baseObjectFeed.setBinderId(objectId);
            }
        } else {
            // Clearing the field keeps a removed feed property from returning an old feed object.
            baseObjectFeed = null;
        }

        return baseObjectFeed;
    }

    public String getBoardId() {
        return super.getString(TaskProperty.BOARD_ID);
    }

    @Override
    public long getDueDate() {
        return super.getLong(TaskProperty.DUE_DATE);
    }

    public int getTotalComments() {
        return super.getInt(TaskProperty.TOTAL_COMMENTS);
    }

    public boolean isFlowTodo() {
        return super.getBoolean(TaskProperty.IS_FLOW_TODO);
    }

    public boolean isBookmarked() {
        return super.getBoolean(TaskProperty.IS_BOOKMARKED);
    }

    @Override
    public long getCreatedTime() {
        return super.getLong(TaskProperty.CREATE_TIME);
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }
    
    /**
     * Type codes as stored in base_object_type; getBaseObject returns null for any value not
     * listed here.
     */
    private interface BaseObjectType {
        int INVALID = 0;
        int COMMENT = 10;
        int PAGE = 20;
        int X3D_PAGE = 30;
        int WORKFLOW_TASK = 40;
        int DOCUMENT = 50;
        int USER_BINDER = 60;
        int BINDER2 = 70;
        int TRANSACTION = 80;
        int WORKFLOW = 90;
    }

    private interface TaskProperty {
        String BASE_OBJECT = "base_object";
        String BASE_OBJECT_TYPE = "base_object_type";
        String BASE_OBJECT_FEED = "base_object_feed";
        String BOARD_ID = "board_id";
        String DUE_DATE = "due_date";
        String TOTAL_COMMENTS = "total_comments";
        String IS_FLOW_TODO = "flow_is_todo";
        String IS_BOOKMARKED = "is_bookmarked";
        String CREATE_TIME = "created_time";
    }

    public int getType() {
        return getInt("type");
    }

    public int getStatus() {
        return getInt("status");
    }

    public boolean isValid() {
        // True only when getBaseObject maps the stored id and type to an entity, so a task with an
        // unknown type counts as invalid.
        return getBaseObject() != null;
    }

    public boolean isProcessing() {
        return getBoolean("is_processing");
    }
}
