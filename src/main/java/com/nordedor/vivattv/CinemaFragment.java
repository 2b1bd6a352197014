package com.nordedor.vivattv;

import android.app.Fragment;

/**
 * The cinema screen MainActivity routes Back for under the tag "cinemaFragment"; films open in
 * FilmActivity.
 */
public class CinemaFragment extends Fragment {

    interface OnSelectedFragmentListener {
    }
}
