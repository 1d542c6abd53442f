/*
 * Operations a script uses to fill, edit and read back the photo grid and to receive delete
 * results.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

public interface DynamicGridWidgetDelegate extends Delegate {

	void setPhotoList( List<Object> photoData);

	void enterEditMode();

	void exitEditMode();

	List<Object> getPhotoList();

	void finishedDeleteImage(boolean isSuccess, String faileMessage);

}
