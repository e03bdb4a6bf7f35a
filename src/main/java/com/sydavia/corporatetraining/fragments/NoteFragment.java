/*
 * Shows an EditText filled from the "note" key of the default shared preferences, and save()
 * writes the current text back under that same key. onCreate turns on the options menu so that
 * onCreateOptionsMenu adds R.menu.note. save() reads mNote, which exists only after onCreateView
 * has run.
 */
package com.sydavia.corporatetraining.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sydavia.corporatetraining.R;

// The user's note, kept in the preferences; action_save_note (R.menu.note) saves it through MainActivity.
public class NoteFragment extends Fragment {
    public static final String TAG = "NoteFragment";
    /**
     * This is null until onCreateView creates it, so save() must not run before then.
     */
    private EditText mNote;

    public static NoteFragment newInstance() {
        return new NoteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host never calls onCreateOptionsMenu, so the save item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNote = new EditText(getActivity());
        mNote.setGravity(Gravity.TOP);
        mNote.setBackgroundColor(Color.WHITE);
        mNote.setHint(R.string.hint_note);
        // On first use there is no stored note, so the field starts empty and shows the hint.
        mNote.setText(prefs().getString("note", ""));
        return mNote;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note, menu);
    }

    public void save() {
        // commit() writes synchronously, so the note is on disk when save() returns, and its
        // boolean result is ignored.
        prefs().edit().putString("note", mNote.getText().toString()).commit();
    }

    /**
     * These are the default preferences of the host activity, the same store used for the alert
     * history and the targets.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
}
