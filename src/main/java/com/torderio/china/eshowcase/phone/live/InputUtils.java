/*
 * Checks chat input before it is sent. isMessageInputLegal rejects blank text, text sent less than
 * 2000 ms after the previous check, and text over 100 weighted units, showing a toast in each
 * case. The time of the previous check is static, so every caller shares it.
 */
package com.torderio.china.eshowcase.phone.live;

import android.content.Context;

import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.utils.ToastUtils;

import java.util.Date;

import mk.download.utils.StringUtils;

public class InputUtils {
    private static long prelongTim;

    public static boolean isMessageInputLegal(Context mContext, String value) {
        if (StringUtils.isNotBlank(value)) {
            // The time check runs before the length check, so a message that is too long still
            // resets the 2000 ms window.
            if (isTimeLegal()) {
                if(validateInput(mContext,value)){
                  return  true;
                }else{
                    ToastUtils.showBaseToast(mContext, 2000, mContext.getString(R.string.message_chinese_number));
                    return  false;
                }
            } else {
                ToastUtils.showBaseToast(mContext, 2000, mContext.getString(R.string.message_input_quick));
                return false;
            }
        } else {
            ToastUtils.showBaseToast(mContext, 2000, mContext.getString(R.string.message_not_empty));
            return false;
        }
    }

    public static boolean validateInput(Context mContext,String messageStr) {
        int i = 0;
        int lenth=0;
        while(i<messageStr.length()) {
            String tmpstr = Character.toString(messageStr.charAt(i)).toString();
            // Characters in the range U+4E00 to U+9FA5 count 2 and any other character counts 1.
            // For example, 40 of them plus 21 Latin letters weigh 101 and fail.
            if(tmpstr.matches("[\u4E00-\u9FA5]+")) {
                lenth+=2;
            } else {
                lenth++;
            }
            i++;
        }
        if(lenth>100){
            return false;
        }
        return true;
    }

    /**
     * 防止快速输入
     *
     * @return boolean true 允许输入，false 过滤掉输入
     */
    private static boolean isTimeLegal() {
        // Zero means there was no earlier check, so the first call passes.
        if (prelongTim == 0) {
            prelongTim = new Date().getTime();
            return true;
        } else {
            long longCurrent = new Date().getTime();
            long deDis = longCurrent - prelongTim;
            // Stored even when the check is rejected, so quick retries keep failing: checks 1500
            // ms apart fail every time until a gap of at least 2000 ms.
            prelongTim = longCurrent;
            if (deDis >= 2000) {
                return true;
            } else {
                return false;
            }
        }
    }
}
