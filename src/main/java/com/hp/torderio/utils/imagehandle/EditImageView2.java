package com.hp.torderio.utils.imagehandle;

import android.content.Context;

/** EditImage2's image view: an EditImageView whose crop rectangle the screen sets through mHighlightView. */
public class EditImageView2 extends EditImageView {

    public EditImageView2(Context context) {
        super(context);
    }
}
