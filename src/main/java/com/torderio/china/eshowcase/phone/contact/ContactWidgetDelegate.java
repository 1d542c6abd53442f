/*
 * Declares the contact calls: open the picker, add a contact, test a number.
 */
package com.torderio.china.eshowcase.phone.contact;

import com.hp.eos.android.delegate.Delegate;

public interface ContactWidgetDelegate extends Delegate {
	public void show();
    public boolean create(String username, String telephone);
    public boolean isnew(String telephone);
}
