/*
 * Reads key, value and updated_time from the inherited BinderEntity storage by field name on each
 * call, and toString shows key and value.
 */
package app.meet3;

import app.model.BinderEntity;

public class MxTag extends BinderEntity {
    private long lastUpdated = 0;
    public String getKey(){
        return getString("key");
    }
    public String getValue(){
        return getString("value");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    @Override
    public String toString(){
       return "MxTag{key="+getKey()+", value="+getValue()+"}";
    }
}
