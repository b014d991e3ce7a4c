/*
 * Declares two-way conversion between a RepeatEntity and its string form.
 */
package app.kit;

import com.belrazo.binder.ui.vo.RepeatEntity;

public interface RepeatConverter {

    String serialize(RepeatEntity repeatEntity);

    RepeatEntity deserialize(String repeatData);
}
