/*
 * Contract for an object that receives a presenter of type T and is driven by the lifecycle and
 * result callbacks of fragment V, which it gets as the first argument of each.
 */
package app.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public interface FragmentCallbacks<T extends Presenter, V extends Fragment> {

    void setPresenter(T presenter);

    void onActivityResult(V fragment, int requestCode, int resultCode, Intent data);

    void onViewCreated(V fragment, View view, Bundle savedInstanceState);

    void onCreate(V fragment, Bundle savedInstanceState);

    void onDestroyView(V fragment);

    void onDestroy(V fragment);
}
