/*
 * Screen that lets the user pick one call-in entry from a list and returns it to the caller.
 * onCreate reads the current location and number from the arguments and creates the presenter.
 * onViewCreated builds the adapter with those values and then attaches the presenter, which pushes
 * the entries through setListItems. Tapping a row finishes the host activity with RESULT_OK,
 * returning the chosen value and key under the same extra keys the arguments use. The toolbar's
 * navigation button finishes it without setting a result.
 */
package app.location.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import app.model.KeyValuePair;

import app.res.IdRes;
import app.res.LayoutRes;

import app.ui.base.BaseViewFragment;

import com.belrazo.binder.ui.util.UiUtils;

public class LocationListFragment extends BaseViewFragment implements LocationListView, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = LocationListFragment.class.getSimpleName();

    private ListView listView;

    private LocationListAdapter adapter;
    private LocationListPresenter presenter;

    private String location;
    private String number;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate, or this dereference throws. An absent key yields
        // null, which the adapter then compares as it is.
        this.location = (String) super.getArguments().get("extra_key_location");
        this.number = (String) super.getArguments().get("extra_key_number");

        presenter = new LocationListPresenterImpl();
        presenter.bindModel(null);
    }


    @Override
    public void onDestroy() {
        // The presenter is released here, after detachView has already run in onDestroyView.
        // Nulling the field keeps a later callback from reaching it.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.location_list_fragment, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.list_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        listView = contentView.findViewById(android.R.id.list);
        // A new adapter is built on each onViewCreated. This way a recreated view does not keep
        // rows added to an earlier adapter.
        adapter = new LocationListAdapter(getHostActivity(), location, number);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Attached last because attachView immediately calls setListItems, which needs the adapter
        // created above. setListItems silently drops items while the adapter is null.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<KeyValuePair> items) {
        if (adapter != null) {
            adapter.addAll(items);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyValuePair kvp = adapter.getItem(position);

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        // The value goes back as the location and the key as the number, matching how
        // ShareLocationFragment reads the result in onActivityResult.
        bundle.putString("extra_key_location", kvp.getValue());
        bundle.putString("extra_key_number", kvp.getKey());
        data.putExtras(bundle);

        UiUtils.finishActivityWithResultNoTransition(getHostActivity(), Activity.RESULT_OK, data);
    }

    private void navigateBack() {
        UiUtils.finishActivity(getHostActivity());
    }
    @Override
    public void onClick(View view) {

    }
}
