/*
 * Builds a single-choice ListView in code and fills it in onViewCreated from a JSON array of
 * strings, checking the row that equals the current choice. Choices and rows share one list, so a
 * tapped position maps straight to its string. A tap stores the choice as the hosting activity's
 * result and finishes that activity, so this fragment is the whole picker screen. A missing or
 * unreadable array gives an empty list.
 */
package esign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one choice of a dropdown form field. Arguments: arg_key_label (the title),
 * arg_key_current_selected_choice and arg_key_choices (the choices as a JSON array of strings).
 * The picked choice goes back to the caller as arg_key_new_select_choice with RESULT_OK.
 */
public class ChoicePickerFragment extends Fragment {

    /**
     * Backs both the adapter and the click handler, so a row position is also an index into this
     * list.
     */
    private final List<String> choices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String selected = null;
        // The field outlives the view, so clearing keeps a recreated view from appending to the
        // choices of an earlier one.
        choices.clear();
        if (args != null) {
            if (getActivity() != null && args.getString("arg_key_label") != null) {
                getActivity().setTitle(args.getString("arg_key_label"));
            }
            selected = args.getString("arg_key_current_selected_choice");
            String json = args.getString("arg_key_choices");
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        choices.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    // Dropping entries read before the error makes parsing all or nothing: a
                    // broken array shows no rows at all.
                    choices.clear();
                }
            }
        }
        ListView listView = (ListView) view;
        listView.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice, choices));
        // With no current choice, indexOf(null) returns -1 and no row is checked; if a choice
        // appears twice, only its first row is checked.
        int index = choices.indexOf(selected);
        if (index >= 0) {
            listView.setItemChecked(index, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Activity activity = getActivity();
                // A tap that arrives after the fragment is detached is ignored.
                if (activity == null) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("arg_key_new_select_choice", choices.get(position));
                activity.setResult(Activity.RESULT_OK, data);
                // Finishing delivers the RESULT_OK result to whatever started this activity.
                activity.finish();
            }
        });
    }
}
