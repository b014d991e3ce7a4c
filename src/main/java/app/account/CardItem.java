package app.account;

import androidx.annotation.NonNull;

import app.resource.LoadResult;

import app.model.AccountEntity;

/**
 * A account card item
 *
 */
public class CardItem extends LoadResult<AccountEntity> {
    private String title;
    private String subtitle;
    private String iconUrl;
    private String footer;
    private boolean selected = false;
    private String extraOne;
    private String extraTwo;

    public CardItem() {
    }

    public CardItem(LoadResult.LoadState state) {
        super(state);
    }

    /**
     * Constructs a new card item
     *
     * @param accountEntity account data
     * @param state         load state
     */
    public CardItem(@NonNull AccountEntity accountEntity, LoadResult.LoadState state) {
        super(accountEntity, state);
    }

    public CardItem(@NonNull AccountEntity accountEntity,
            LoadResult.LoadState state,
            boolean selected,
            String extraOne,
            String extraTwo) {
        super(accountEntity, state);
        this.selected = selected;
        this.extraOne = extraOne;
        this.extraTwo = extraTwo;
    }

    /**
     * Constructor using error state with error code without message.
     *
     * @param state     error state.
     * @param errorCode error code.
     */
    public CardItem(LoadResult.LoadState state, int errorCode) {
        super(state, errorCode);
    }

    /**
     * Constructor using error state with error code and message.
     *
     * @param state        error state.
     * @param errorCode    error code.
     * @param errorMessage error message.
     */
    public CardItem(LoadResult.LoadState state, int errorCode, String errorMessage) {
        super(state, errorCode, errorMessage);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
