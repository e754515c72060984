/*
 * Displays the smiley set from ComposeState in a flexbox grid with centred rows. The adapter is
 * created when the fragment attaches and bound to each view the fragment inflates.
 */
package im.crisp.client.internal.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import im.crisp.client.R;
import im.crisp.client.internal.compose.ComposeState;
import im.crisp.client.internal.smileys.SmileyAdapter;

/**
 * Fragment showing the smiley list.
 */
public final class SmileysFragment extends Fragment {

    private SmileyAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Built once per attach, so every view created before detach shares this adapter and its
        // smiley list.
        adapter = new SmileyAdapter(ComposeState.getSmileys());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_smileys, container, false);
        RecyclerView list = view.findViewById(R.id.crisp_sdk_smileys_recycler);

        // Configure flexbox layout: rows centred
        FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) list.getLayoutManager();
        // The layout manager comes from the inflated layout and is cast, so the layout must
        // declare a FlexboxLayoutManager for this list or the call fails.
        layoutManager.setJustifyContent(JustifyContent.CENTER);

        list.setAdapter(adapter);

        return view;
    }
}
