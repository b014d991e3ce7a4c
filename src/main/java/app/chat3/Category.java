/*
 * Adapts a model category to CategoryInfo by copying its id, name and default flag once at
 * construction, so these copies do not follow later changes to the model object.
 */
package app.chat3;

import app.chat.model.CategoryInfo;

/**
 * 分类实现.
 */
public class Category implements CategoryInfo {

    private final String mId;
    private final boolean mIsDefault;
    private final String mName;
    private final app.model.Category mItem;

    /**
     * 构造函数.
     * @param item 分类数据
     */
    public Category(app.model.Category item) {
        this.mItem = item;
        // String.valueOf gives a text id whatever type getId returns.
        mId = String.valueOf(item.getId());
        mName = item.getName();
        mIsDefault = item.isDefaultCategory();
    }

    @Override
    public String toString() {
        return "Category{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mIsDefault'" + mIsDefault + '\'' +
                '}';
    }
}
