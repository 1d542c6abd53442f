/*
 * Lets a page pick a phone contact, add a contact, and check whether a number is already saved.
 * show starts the system picker through the root activity with a callback that forwards to
 * onReslut. onReslut reads the chosen row and passes its display name and number to the model's
 * success function. create writes through the Contacts.People provider, first the name and then a
 * mobile number under the new row, while isnew queries PhoneLookup by number. The inner view is an
 * empty vertical LinearLayout.
 */
package com.torderio.china.eshowcase.phone.contact;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.hp.eos.android.activity.NormalActivity;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;

public class ContactWidget extends AbstractUIWidget<ContactModel> implements
		ContactWidgetDelegate, NormalActivity.PageActivityIntentCallBack {
	private LinearLayout innerView;
	// 拾取联系人返回值
	private static final int CONTACT_PICKER_REQUEST = 11111;

	public ContactWidget(ContactModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);

		innerView = new LinearLayout(context);
		innerView.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public View innerView() {
		return innerView;
	}

	@Override
	public void show() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// Limits the picker to phone-number entries, so the returned URI names a phone row.
		contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		// The page activity hands the picker's result back to onReslut.
		RuntimeContext.getRootActivity().startActivityForResult(contactPickerIntent,
				CONTACT_PICKER_REQUEST, new PageContainerActivity.PageActivityIntentCallback() {
					public void onResult(int requestCode, int resultCode, Intent data) {
						onReslut(requestCode, resultCode, data);
					}
				});
	}

	// 联系人拾取窗口的回传处理方法
	@Override
	public void onReslut(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; cancelled or foreign results are dropped without calling
		// either callback.
		if (requestCode == CONTACT_PICKER_REQUEST && resultCode == -1) {
			Uri uri = data.getData();
			if (uri == null) {
				Log.e(TAG, "uri is null");
				return;
			}
			Cursor contactData = RuntimeContext.getRootActivity()
					.managedQuery(uri, null, null, null, null);
			// An empty cursor calls nothing, and only the first row is read.
			if (contactData != null && contactData.moveToFirst()) {
				String contact_name = contactData.getString(contactData
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String contact_phone = contactData.getString(contactData
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				model.getSuccessFunction().executeWithoutReturnValue(
						contact_name, contact_phone);
			}

		}
	}


    @Override
    public boolean create(String username, String telephone){
        try{
        ContentValues contactValues = new ContentValues();//建立一个ContentValue对象，
        contactValues.put("name", username);//来存放联系人的名字
        Uri uri = RuntimeContext.getContext().getContentResolver().insert(Contacts.People.CONTENT_URI, contactValues);//返回上内容所在的URI
        // When the name insert returns null, no number is written, yet the method still returns
        // true; false comes only from an exception.
        if (uri != null)
        {
            Uri phoneUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);//如果取得了名字uri,则取得电话的URI，并存放在phoneUri中，因为这里也需要加入电话号码
            contactValues.clear();//清除ContentValue对象
            contactValues.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);//添加电话类型,这里设为移动电话
            contactValues.put(Contacts.People.Phones.NUMBER, telephone);//添加电话
            RuntimeContext.getContext().getContentResolver().insert(phoneUri, contactValues);//再次插入，这次是插入上面的电话号码
        }
        }catch(Exception e){
            Log.e(TAG, "save contact failed -- "+e.toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean isnew(String telephone){
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(telephone));
        boolean result = true;
        Cursor cur = RuntimeContext.getContext().getContentResolver().query(personUri, new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER }, null, null, null);
        if(cur != null){
            if (cur.moveToFirst()){
                result=false;
            }
            cur.close();
        }
        return result;
    }

}
