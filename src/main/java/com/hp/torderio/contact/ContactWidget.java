/*
 * Lets a page pick a phone contact, add a new contact, or check whether a number is already
 * stored. show opens the system picker for phone entries, passing this widget as the result
 * callback. onResult then reads the picked row's display name and number and passes both to the
 * model's success function. The constructor requests contacts permission but ignores both
 * outcomes, so the other methods run whatever the user chose. The view is an empty vertical
 * LinearLayout created in onCreateView.
 */
package com.hp.torderio.contact;

import android.app.Activity;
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

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;

/**
 * 联系人查找
 */
public class ContactWidget extends AbstractUIWidget<ContactModel> implements ContactWidgetDelegate, PageController.PageActivityIntentCallback {
	/**
	 * Request code that links the picker's result back to onResult; results carrying any other
	 * code are ignored.
	 */
	private static final int CONTACT_PICKER_REQUEST = 11111;
	private LinearLayout innerView;


	public ContactWidget(ContactModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		PermissionHelper permissionHelper = new PermissionHelper();
		//检查权限
		permissionHelper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int requestCode) {

            }
            @Override
            public void getPermissionFail(int requestCode) {
            }
        }, PermissionHelper.CONTACTS);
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

		PageContainerActivity activity = (PageContainerActivity) getPageSandbox().getPage().getActivity();

		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The phone content type limits the picker to phone entries, so onResult reads both
		// DISPLAY_NAME and NUMBER from the returned row.
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		activity.startActivityForResult(intent, CONTACT_PICKER_REQUEST,this);

	}

	@Override
	public boolean create(String name, String phone) {
		try {
			ContentValues values = new ContentValues();
			values.put(Contacts.People.NAME, name);
			Uri resultUri = RuntimeContext.getContext().getContentResolver().insert(Contacts.People.CONTENT_URI, values);
			if (null != resultUri) {
				Uri phoneUri = Uri.withAppendedPath(resultUri, Contacts.People.Phones.CONTENT_DIRECTORY);
				values.clear();
				values.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
				values.put(Contacts.People.Phones.NUMBER, phone);
				RuntimeContext.getContext().getContentResolver().insert(phoneUri, values);

			}

		} catch (Exception e) {
			Log.e(TAG, "save contact failed -- " + e.toString());
			return false;
		}
		return true;
	}

	@Override
	public boolean isnew(String phone) {
		boolean result = false;
		// Uri.encode escapes the number so characters such as '+' or '#' survive as a path
		// segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

		Cursor cur = RuntimeContext.getContext().getContentResolver().query(
				uri,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER},
				null, null, null);

		if (cur != null) {
			result = cur.moveToFirst();
			cur.close();
		}
		return !result;
	}


	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {

		// The success function is called only for this request code with RESULT_OK, so a cancelled
		// pick sends nothing back to the page.
		if (requestCode == CONTACT_PICKER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Uri result = data.getData();
				if (null == result) {
					Log.e(TAG, "uri is null");
					return;
				}
				Activity rootActivity = RuntimeContext.getRootActivity();
				// managedQuery ties the cursor's lifecycle to the root activity, which is why it
				// is not closed here.
				Cursor cursor = rootActivity.managedQuery(result, null, null, null, null);
				if (null != cursor && cursor.moveToFirst()) {
					String contactname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String contactphone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					model.getSuccessFunction().executeWithoutReturnValue(contactname, contactphone);

				}

			}
		}
	}
}
