/*
 * Fragment base whose findRequiredView looks up a child view by id and throws NullPointerException
 * naming the id when it is absent.
 */
package app.settings;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public View findRequiredView(View view, int id) {
        View child = view.findViewById(id);
        if(child == null)
            throw new NullPointerException("View with ID "+id+" not found.");
        return child;
    }

}
