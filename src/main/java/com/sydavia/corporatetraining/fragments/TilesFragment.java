/*
 * Builds the tiles screen from the menu list given to newInstance. It inflates fragment_tiles and
 * adds one tile per item, skipping hidden ones, each with its title and its icon above the text.
 */
package com.sydavia.corporatetraining.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.corporatetraining.Config;
import com.sydavia.corporatetraining.MMAMenuItem;
import com.sydavia.corporatetraining.R;

import java.util.ArrayList;

// One tile for each shown menu item; its view id is its index, as in the drawer, and a tap calls MainActivity.onClick.
public class TilesFragment extends Fragment {
    public static final String TAG = "TilesFragment";

    /**
     * The list travels as a Serializable argument, so a fragment the system recreates rebuilds the
     * same tiles; this requires the items to be serializable.
     */
    public static TilesFragment newInstance(ArrayList<MMAMenuItem> menuItems) {
        TilesFragment fragment = new TilesFragment();
        Bundle args = new Bundle();
        args.putSerializable("menuItems", menuItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tiles, container, false);
        ViewGroup tiles = view.findViewById(R.id.tiles);
        int i = 0;
        for (MMAMenuItem item : (ArrayList<MMAMenuItem>) getArguments().getSerializable("menuItems")) {
            if (item.hide) continue;
            TextView tile = (TextView) inflater.inflate(R.layout.tile, tiles, false);
            // The id counts shown tiles only. With items [A, hidden B, C], A gets id 0 and C gets
            // id 1.
            tile.setId(i++);
            tile.setText(item.title);
            // The icon goes in the top slot; the zeros leave the left, right and bottom slots
            // empty.
            tile.setCompoundDrawablesWithIntrinsicBounds(0, Config.getDrawableId(item.iconId), 0, 0);
            tiles.addView(tile);
        }
        return view;
    }
}
