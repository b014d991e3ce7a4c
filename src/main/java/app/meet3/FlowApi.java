package app.meet3;

import java.util.List;

import app.model.AccountEntity;
import app.model.Call;
import app.model.UserBinder;

/**
 * Used to operate flows.
 */
public interface FlowApi {

    /**
     * Create a flow
     */
    void createFlow(String orgId, String name, String icon, String description, ResultListener<AccountEntity> callback);

    /**
     * Update the flow
     */
    void updateFlow(String name, String description, ResultListener<AccountEntity> callback);

    /**
     * Delete specified flow
     */
    void deleteFlow(AccountEntity flow, ResultListener<Void> callback);

    /**
     * Get the flow
     */
    void fetchFlow(String flowId, String orgId, ResultListener<AccountEntity> callback);

    /**
     * List added flows
     */
    List<AccountEntity> listFlows();

    /**
     * Publish the flow.
     */
    void publishFlow(String eventId, String orgId, ResultListener<AccountEntity> callback);

    /**
     * Load the flow.
     */
    void loadFlow(AccountEntity.AccountInfo flow, ResultListener<AccountEntity> callback);

    /**
     * Get the flow by flow id
     */
    AccountEntity getFlow(String flowId);

    /**
     * Change bookmark data of the single flow
     */
    void setFlowBookmark(AccountEntity flow, boolean bookmarked, ResultListener<Void> callback);

    /**
     * Add a step for flow
     */
    void addFlowStep(String stepType, Call step, int scheduledTime, ResultListener<Void> callback);

    /**
     * Move flow item.
     */
    void moveFlowItem(String flowToken, UserBinder flow, int uiPos, ResultListener<Void> callback);

    /**
     * Find a flow by its token.
     */
    AccountEntity findFlow(String token);

}
