/*
 * Shows the signed-in user's phone number, nickname and avatar, and lets the user replace the
 * avatar with a gallery image or a camera picture. Either source goes to a crop activity; the
 * cropped bitmap is written to imagefile and uploaded under the name timestr. A download URL for
 * the upload is then stored as the userImage profile field, and the avatar is reloaded. Request
 * codes 1, 2 and 3 link the gallery, camera and crop results to onActivityResult. A receiver
 * registered in onCreate and removed in onDestroy keeps the nickname label and the cached name in
 * step with refreshUserNameAction broadcasts.
 */
package com.normenix.freshair.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACACL;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACObject;
import com.normenix.freshair.R;
import com.normenix.freshair.activity.login.UpdateNickNameActivity;
import com.normenix.freshair.activity.login.UpdatePswActivity;
import com.normenix.freshair.common.AppErrorMsg;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;
import com.normenix.freshair.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserSettingsActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ImageView circleiv_head;
    private TextView tvTitle, tv_settings_mobi, nick_name_label, settings_edit_img_btn;
    private ImageView ivBackIamge;
    private LinearLayout nick_name_btn, update_psw_btn;
    /**
     * Set once in onCreate, so every avatar saved during one visit to this screen reuses the same
     * local file name and the same upload name.
     */
    private String timestr;
    private DisplayImageOptions options;
    /**
     * Shared target of the whole avatar flow: the camera writes into it, savaBitmap overwrites it
     * with the cropped image, and uploadPic sends it.
     */
    private File imagefile;
    private Bitmap photo;
    private ACFileMgr fileMgr;
    /**
     * Null until first shown, and reset to null when its root view is touched; getPopupWindow uses
     * its showing state to toggle it.
     */
    private PopupWindow popupWindow;
    private SharePreferenceUtil share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        // The warning list screen opens the same preference name, so both screens read one local
        // cache.
        share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
        // Paired with unregisterBoradcastReceiver in onDestroy; the receiver writes to
        // nick_name_label, which initViews fills later in this method.
        registerBoradcastReceiver();
        fileMgr = AC.fileMgr();
        Utils.createFile();
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, so names take the form IMG_ plus a 14-digit
        // year-to-second stamp. Two screens opened within the same second would share a name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
        timestr = dateFormat.format(date);
        imagefile = new File(Utils.imagedir, timestr + ".jpg");
        // The mm drawable stands in while loading, for an empty URI and on failure, so the avatar
        // view is never blank.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mm).showImageForEmptyUri(R.drawable.mm).showImageOnFail(R.drawable.mm) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                        // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)                    // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .build();
        // initViews must run before initEvents and getHeaderUrl, because both use the views it
        // looks up, and the profile callback draws into circleiv_head.
        initViews();
        initEvents();
        getHeaderUrl();

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            // Tapping the avatar or the edit button toggles the picture-source popup.
            case R.id.circleiv_head:
            case R.id.settings_edit_img_btn:
                getPopupWindow();
                break;
            case R.id.nick_name_btn:
                intent = new Intent(UserSettingsActivity.this, UpdateNickNameActivity.class);
                startActivity(intent);
                break;
            case R.id.update_psw_btn:
                intent = new Intent(UserSettingsActivity.this, UpdatePswActivity.class);
                startActivity(intent);
                break;
            case R.id.win_left_icon:
                finish();
                break;
            // The three popup rows are wired to this same listener in initPopuptWindow.
            case R.id.letme_photo:
                // 激活系统图库，选择一张图片
                Intent intent2 = new Intent(Intent.ACTION_PICK, null);
                // 开启一个带有返回值的Activity，请求码为1
                intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 1: onActivityResult passes the picked image's URI straight to the
                // crop step.
                startActivityForResult(intent2, 1);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.letme_takingPictures:
                // The camera starts only if the image directory exists; otherwise a warning is
                // logged and the popup still closes.
                if (Utils.imagedir.exists()) {
                    Intent intent3 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //下面这句指定调用相机拍照后的照片存储的路径
                    intent3.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagefile));
                    startActivityForResult(intent3, 2);
                } else {
                    Logger.w("路径的返回", "不存在路径" + Utils.imagedir.getAbsolutePath());
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.letme_dismiss:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.win_title);
        ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);

        tvTitle.setText(R.string.my_info_activity_title);
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);
        circleiv_head = (ImageView) findViewById(R.id.circleiv_head);
        settings_edit_img_btn = (TextView) findViewById(R.id.settings_edit_img_btn);

        tv_settings_mobi = (TextView) findViewById(R.id.tv_settings_mobi);
        tv_settings_mobi.setText(share.getCellPhoneNo());
        nick_name_label = (TextView) findViewById(R.id.nick_name_label);
        nick_name_label.setText(share.getName());

        nick_name_btn = (LinearLayout) findViewById(R.id.nick_name_btn);
        update_psw_btn = (LinearLayout) findViewById(R.id.update_psw_btn);

    }

    @Override
    protected void initEvents() {
        settings_edit_img_btn.setOnClickListener(this);
        circleiv_head.setOnClickListener(this);
        nick_name_btn.setOnClickListener(this);
        update_psw_btn.setOnClickListener(this);
        ivBackIamge.setOnClickListener(this);

    }

    /**
     * A second tap while the popup is open closes it instead of stacking a new one.
     */
    private void getPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        } else {
            initPopuptWindow();
        }
    }

    @SuppressWarnings("deprecation")
    private void initPopuptWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.update_head_portrait, null, false);
        // The final true makes the popup focusable. Together with the empty background drawable,
        // this lets it close on outside touches and the back key.
        popupWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.AnimationFade);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_view.measure(0, 0);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        // A touch that reaches the popup's root view closes the popup and clears the field, so the
        // next toggle builds a fresh window.
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });

        popupWindow.showAsDropDown(circleiv_head);
        // 按钮的点击事件
        LinearLayout letme_dismiss = (LinearLayout) popupWindow_view.findViewById(R.id.letme_dismiss);
        LinearLayout letme_takingPictures = (LinearLayout) popupWindow_view.findViewById(R.id.letme_takingPictures);
        LinearLayout letme_photo = (LinearLayout) popupWindow_view.findViewById(R.id.letme_photo);
        letme_dismiss.setOnClickListener(this);
        letme_takingPictures.setOnClickListener(this);
        letme_photo.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, such as backing out of the camera, do nothing, and unknown request
        // codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    startPhotoZoom(data.getData());
                    break;
                case 2:
                    // The camera output was saved to imagefile, so that file's URI is what gets
                    // cropped.
                    startPhotoZoom(Uri.fromFile(imagefile));
                    break;
                case 3:
                    // Request 3 is the crop result, which carries the cropped bitmap.
                    setPicToView(data);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        // outputX , outputY : 裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // Asks the cropper to return the bitmap inline under the data extra, which setPicToView
        // reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    public void setPicToView(Intent picdata) {
        // A crop result without extras saves and uploads nothing.
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            photo = bundle.getParcelable("data");
            // Must run before uploadPic, which uploads whatever imagefile holds at that moment; a
            // picture that was not saved is not uploaded.
            if (savaBitmap(photo)) {
                uploadPic();
            }
        }
    }

    /**
     * Overwrites imagefile with a quality-100 JPEG and tells whether it was written. Failures,
     * such as a missing bitmap, are printed and give false.
     */
    public boolean savaBitmap(Bitmap bitmap) {
        try {

            if (!imagefile.exists()) {
                imagefile.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(imagefile);
            try {
                // compress reports whether the JPEG was written; that result is returned only
                // after the flush succeeds.
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                Logger.w("图片的名字", imagefile.getAbsolutePath());
                return written;
            } finally {
                // Closes the stream even if compress or flush throws; the exception then reaches
                // the catch blocks below and gives false.
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void uploadPic() {
        ACACL acl = new ACACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(false);
        //禁止用户1读
        acl.setUserDeny(ACACL.OpType.READ, 1);
        //允许用户1写
        acl.setUserAccess(ACACL.OpType.WRITE, 1);
        // The header_img and timestr pair names the upload. getUploadUrl rebuilds the same pair to
        // address the same file.
        ACFileInfo fileInfo = new ACFileInfo("header_img", timestr);
        fileInfo.setACL(acl);
        fileInfo.setFile(imagefile);
        // The progress callback only logs. On success, the chain continues to fetch a URL and save
        // it to the profile.
        fileMgr.uploadFile(fileInfo, //
                new ProgressCallback() {
                    @Override
                    public void progress(double progress) {
                        Logger.w("progress", progress + "");
                    }
                }, //
                new VoidCallback() {
                    @Override
                    public void success() {
                        Toast.makeText(UserSettingsActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                        getUploadUrl();
                    }

                    @Override
                    public void error(ACException e) {
                        // The cloud error code is turned into user-facing text by AppErrorMsg.
                        Toast.makeText(UserSettingsActivity.this, AppErrorMsg.showErrorMsg(e.getErrorCode()), Toast.LENGTH_LONG).show();
                    }
                });
    }


    private void getUploadUrl() {
        ACFileInfo fileInfo = new ACFileInfo("header_img", timestr);
        // The validity argument is 60 × 60 × 24 = 86400.
        fileMgr.getDownloadUrl(fileInfo, 60 * 60 * 24, new PayloadCallback<String>() {
            @Override
            public void error(ACException e) {
                Logger.w("url error", e.getMessage());
            }

            @Override
            public void success(String url) {
                Logger.w("url===", url);
                saveImgForServer(url);
            }
        });
    }

    private void saveImgForServer(String url) {
        ACObject userProfile = new ACObject();
        // getHeaderUrl reads this same userImage key back to draw the avatar.
        userProfile.put("userImage", url);
        Logger.w("url---", url);
        AC.accountMgr().setUserProfile(userProfile, new VoidCallback() {
            @Override
            public void error(ACException e) {
                Logger.w("save error", e.getMessage());
            }

            @Override
            public void success() {
                Logger.w("url", "suss");
                // Reloads the avatar here from the saved profile, then broadcasts
                // refreshUserHeaderAction for other receivers. This screen's own receiver only
                // listens for the name action.
                UserSettingsActivity.this.getHeaderUrl();
                Intent mIntent = new Intent("refreshUserHeaderAction");
                sendBroadcast(mIntent);
            }
        });
    }

    private void getHeaderUrl() {
        AC.accountMgr().getUserProfile(new PayloadCallback<ACObject>() {
            @Override
            public void error(ACException e) {
                Logger.w("error", e.getMessage());
            }

            @Override
            public void success(ACObject obj) {
                // A profile without userImage passes null to the loader, which shows the mm
                // placeholder.
                Logger.w("userImage", obj.getString("userImage"));
                ImageLoader.getInstance().displayImage(obj.getString("userImage"), circleiv_head, options);
            }
        });
    }

    /**
     * 注册刷新用户昵称广播
     */
    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // Only nickname changes are received; avatar refreshes are handled by calling getHeaderUrl
        // directly.
        myIntentFilter.addAction("refreshUserNameAction");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 注销广播
     */
    private void unregisterBoradcastReceiver() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String name = intent.getStringExtra("name");
            // If the broadcast lacks the name extra, name is null, and the label is cleared.
            if (action.equals("refreshUserNameAction")) {
                nick_name_label.setText(name);
                share.setName(name);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate so the receiver does not outlive the activity.
        unregisterBoradcastReceiver();
    }


}
