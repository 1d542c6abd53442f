package com.hp.eos.android.widget.cframe;

import com.hp.eos.android.fragment.NormalFragment;

/**
 * A page shown inside a {@link com.hp.eos.android.widget.FrameWidget}, on the frame's own page
 * stack rather than the activity's.
 */
public class SubNormalFragment extends NormalFragment {
}
