/*
 * Serves two bridge actions over the device address book. "contactList" opens the system picker
 * for one phone entry and replies later from onActivityResult. "matchContact" reads all phone rows
 * once into contactCache and returns up to count contacts whose number starts with a given prefix.
 * On Android M and up, both paths first need READ_CONTACTS, asked for through the WDPermission
 * built in the constructor. The latest ICallback is held in a field, so every delayed reply goes
 * to whichever callback handle was last given. Most replies go through onSuccess with a string
 * "code": "0" with data, "-1" for the picker path, "-2" for a missing helper or a denial while
 * matching, and "-3" for a short prefix or no match.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvolin.Globals;
import com.fenvolin.compat.KDApplication;
import com.fenvolin.lib.wdpermission.Permission;
import com.fenvolin.lib.wdpermission.WDPermission;
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPlugin extends AbsPlugin implements IActivityPlugin {

    /**
     * Null when neither the given context nor the application's top activity is a
     * FragmentActivity; both request paths check for null and answer with an error code instead of
     * asking.
     */
    private WDPermission permission;

    /**
     * Replaced on every handle call; the permission listeners and onActivityResult reply through
     * whatever it holds when they run.
     */
    private ICallback callback;

    public ContactPlugin(Context context) {
        super(context);
        // WDPermission needs a FragmentActivity. The plugin's own activity is tried first, then
        // getTopicActivity when the application is a KDApplication.
        if (context instanceof FragmentActivity) {
            permission = new WDPermission((FragmentActivity) getActivity());
        } else {
            Application application = Globals.getApplication();
            if (application instanceof KDApplication) {
                Activity topicActivity = ((KDApplication) application).getTopicActivity();
                if (topicActivity instanceof FragmentActivity) {
                    permission = new WDPermission((FragmentActivity) topicActivity);
                }
            }
        }
        if (permission == null) {
            Log.e("ContactPlugin", "permission is null,check activity");
        }
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("contactList");
        identifiers.add("matchContact");
        return identifiers;
    }

    /**
     * Filled from the contacts provider only when it is empty at the start of matchContacts, and
     * never cleared in this class, so later matches search the same snapshot. A provider that
     * returns no rows leaves it empty, so the next call queries again.
     */
    private List<ContactItem> contactCache = new ArrayList<>();

    @Override
    public void handle(final String identity, final JSONObject params, ICallback callback) {
        // Stored before branching so the permission listener or activity result can reply to this
        // call.
        this.callback = callback;
        if ("contactList".equals(identity)) {
            pickContact();
        } else {
            // count defaults to 3 and is capped at 5, so 8 becomes 5. A count of 0 or less is not
            // raised; since matchCount reaches 1 before the first comparison, the break in
            // matchContacts never fires and every match is returned.
            int limit = params.optInt("count", 3);
            if (limit > 5) {
                limit = 5;
            }
            String phone = params.optString("phone", "");
            // Prefixes of three characters or fewer, such as "138", get code "-3" without reading
            // any contacts.
            if (TextUtils.isEmpty(phone) || phone.length() <= 3) {
                JSONObject failObj = new JSONObject();
                try {
                    failObj.put("code", "-3");
                    this.callback.onSuccess(failObj);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            final int count = limit;
            final String phoneStr = phone;
            // 添加运行时权限请求
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Without a permission helper the user cannot be asked, so the page gets code
                    // "-2".
                    if (permission == null) {
                        JSONObject failObj = new JSONObject();
                        try {
                            failObj.put("code", "-2");
                            this.callback.onSuccess(failObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // The listener runs later. The final copies count and phoneStr carry this
                    // call's values into it.
                    permission.request(new VDCommonPDefaultListener() {
                        public void onPermissionGranted() {
                            matchContacts(phoneStr, count);
                        }

                        @Override
                        public void onPermissionDenied(WDPermission permission, List<Permission> deniedPermissionList) {
                            // Runs the base listener's own denial handling first, then replies
                            // with code "-2".
                            super.onPermissionDenied(permission, deniedPermissionList);
                            JSONObject failObj = new JSONObject();
                            try {
                                failObj.put("code", "-2");
                                ContactPlugin.this.callback.onSuccess(failObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new String[]{Manifest.permission.READ_CONTACTS});
                } else {
                    matchContacts(phoneStr, count);
                }
            } else {
                matchContacts(phoneStr, count);
            }
        }
    }

    /**
     * A contact matches when its normalized number starts with phone, tested by indexOf returning
     * 0. The incoming prefix is compared as given, without removing spaces or dashes. With count
     * 3, only the first three matching rows in provider order are returned.
     */
    private void matchContacts(String phone, int count) {
        if (contactCache.size() == 0) {

            // Phone.CONTENT_URI has one row per phone number, so a contact with two numbers
            // becomes two cache entries.
            ContentResolver cr = getContext().getContentResolver();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,//写上要获取的联系人姓名

                    ContactsContract.CommonDataKinds.Phone.NUMBER}; // 写上要获取联系人的号码

            Cursor cursor = PrivacyProxyResolver.Proxy.query(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                    null,
                    null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {// 循环遍历
                    ContactItem contactItem = new ContactItem();
                    // 取得联系人名字
                    int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME); // 获取联系人姓名的列
                    contactItem.name = cursor.getString(nameFieldColumnIndex);

                    // 取得电话号码
                    int phoneFieldColumnIndex = cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); // 获取联系人号码的列
                    contactItem.phone = cursor.getString(phoneFieldColumnIndex);
                    if (contactItem.phone != null) {
                        // Dashes become spaces and then all spaces are removed, so "138-0013 8000"
                        // is stored as "13800138000".
                        contactItem.phone = contactItem.phone.replaceAll("-", " ");
                        contactItem.phone = contactItem.phone.replaceAll(" ", "");
                    }
                    contactCache.add(contactItem);
                }
                cursor.close();
            }
        }

        List<ContactItem> matchedList = new ArrayList<>();
        int maxMatchCount = count;
        int matchCount = 0;
        // Entries with a null or empty phone are skipped. The scan stops as soon as matchCount
        // equals the limit.
        for (ContactItem item : contactCache) {
            String p = item.phone;
            if (!TextUtils.isEmpty(p) && p.indexOf(phone) == 0) {
                matchedList.add(item);
                matchCount++;
                if (matchCount == maxMatchCount) {
                    break;
                }
            }
        }
        JSONObject curResult = new JSONObject();
        // No match is reported with code "-3", the same code the page gets for a too-short prefix.
        if (matchedList.size() == 0) {
            try {
                curResult.put("code", "-3");
                callback.onSuccess(curResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < matchedList.size(); i++) {
                    JSONObject realObj = new JSONObject();
                    realObj.put("phone", matchedList.get(i).phone);
                    realObj.put("name", matchedList.get(i).name);
                    array.put(realObj);
                }
                // Success reply: code "0" plus "data", an array of {phone, name} objects in match
                // order.
                curResult.put("code", "0");
                curResult.put("data", array);
                callback.onSuccess(curResult);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail("failed:" + e.getMessage());
            }
        }
    }


    /**
     * One phone row: the display name and the normalized number, either of which may be null if
     * the provider gave null.
     */
    public class ContactItem implements Serializable {

        public String name;
        public String phone;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * Applies the same permission gate as the matching path, but answers "-1" when there is no
     * helper or the user denies. It opens the picker once access is available.
     */
    private void pickContact() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (permission == null) {
                    JSONObject curResult = new JSONObject();
                    try {
                        curResult.put("code", "-1");
                        callback.onSuccess(curResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                permission.request(new VDCommonPDefaultListener() {
                    public void onPermissionGranted() {
                        startPicker();
                    }

                    @Override
                    public void onPermissionDenied(WDPermission permission, List<Permission> deniedPermissionList) {
                        super.onPermissionDenied(permission, deniedPermissionList);
                        JSONObject curResult = new JSONObject();
                        try {
                            curResult.put("code", "-1");
                            callback.onSuccess(curResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new String[]{Manifest.permission.READ_CONTACTS});
            } else {
                startPicker();
            }
        } else {
            startPicker();
        }
    }

    /**
     * Opens the system picker limited to phone-number entries. 0x9001 is the request code that
     * onActivityResult checks, so the two values must stay equal.
     */
    private void startPicker() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_PICK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // Nothing is sent to the page here; the reply comes only from onActivityResult.
        getActivity().startActivityForResult(intent, 0x9001);
    }

    /**
     * Only request code 0x9001 is handled; any other code returns without a reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        JSONObject curResult = new JSONObject();
        switch (requestCode) {
            case 0x9001:
                // A cancelled picker or a missing result intent gets code "-1".
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String name = null;
                    String phone = null;
                    // 创建内容解析者
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    Cursor cursor = null;
                    if (uri != null) {
                        cursor = PrivacyProxyResolver.Proxy.query(contentResolver, uri,
                                new String[]{"display_name", "data1"}, null, null, null);
                    }
                    // No data URI, or a provider without it, gives no cursor: nothing picked.
                    while (cursor != null && cursor.moveToNext()) {
                        // If several rows come back, the values from the last row are kept.
                        name = cursor.getString(cursor.getColumnIndex("display_name"));
                        phone = cursor.getString(cursor.getColumnIndex("data1"));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Applies the same dash and space stripping as matchContacts.
                    if (phone != null) {
                        phone = phone.replaceAll("-", " ");
                        phone = phone.replaceAll(" ", "");
                    }
                    // name and phone are still null when no row was read. org.json's put with a
                    // null value leaves that key out, so the reply then holds only code "0".
                    try {
                        curResult.put("phone", phone);
                        curResult.put("name", name);
                        curResult.put("code", "0");
                        callback.onSuccess(curResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail("failed:" + e.getMessage());
                    }
                } else {
                    try {
                        curResult.put("code", "-1");
                        callback.onSuccess(curResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail("failed:" + e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }
}
