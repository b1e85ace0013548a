/*
 * Launch screen that shows a full-screen welcome image, fetches remote configs in the background,
 * and on start runs the privacy dialog, then a permission request for storage and phone state. If
 * permission is granted, the activity registers and logs in on a background thread; after a
 * successful login, or after a refusal, it inspects the launching intent. A shared or viewed file
 * is checked against the supported extensions and offered a list of conversions, and the chosen
 * ability is passed to the file-selection screen. Any other intent opens the main screen.
 * processType fills currentConvertTypeDescs and currentConvertTypes, which the picker in
 * processUri reads, so it must run first.
 */
package com.pribevel.wechatrestore.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.ListUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PermissionRequest;
import com.pribevel.wechatrestore.utils.PrivacyUtils;
import com.pribevel.wechatrestore.utils.ToastUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class StartActivity extends AppCompatActivity {

           private static final int REQUEST_CODE_LOGIN = 102;
           /**
            * All three permissions are requested together, both in the startup request and in the
            * retry dialog shown before a conversion.
            */
           String[] allPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};


          private final static int MSG_LOGIN_SUCCESS = 744;
            private final static int MSG_LOGIN_FAILED = 628;

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);

                        // Must be called before setContentView, because Android rejects window
                        // feature requests once content has been added.
                        requestWindowFeature(Window.FEATURE_NO_TITLE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // Lets AppCompat inflate vector drawables referenced from resources on
                        // older platform versions.
                        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

                        setContentView(R.layout.activity_start);

                        initView();

                       loadConfigs();
            }

            private void initView() {
                        // Resolves the drawable by name at runtime; if no drawable has that name,
                        // getIdentifier returns 0 and the ImageView is left without an image.
                        int drawableId = getResources().getIdentifier("welcome_ocr", "drawable", getPackageName());
                        ImageView ivWelcome = findViewById(R.id.ivWelcome);
                        ivWelcome.setImageResource(drawableId);
            }

            private void loadConfigs() {
                        // The network call runs off the main thread; configs are cached only on an
                        // ok response, so a failure leaves whatever CacheUtil already held.
                        AppExecutors.runDbThread(() -> {
                                    DataResponse<Map<String, String>> ret = HttpManager.configs();
                                    if (ret.isOk()) {
                                                CacheUtil.setConfigs(ret.getData());
                                    }
                        });
            }

            /**
             * Created together with the activity; registerLogin chains background and UI steps
             * through it, and onDestroy calls its onDestory.
             */
            SafeHandler safeHandler = new SafeHandler(this);

            @Override
            protected void onStart() {
                        super.onStart();
                      // The first callback runs when the privacy policy is accepted and the second
                      // when it is declined. Because onStart runs again each time the activity
                      // returns to the foreground, this whole flow can repeat.
                      PrivacyUtils.showPrivacyPolicyDialog(this, () -> {
                                  PermissionRequest.of(this)
                                              .setAllPermissions(allPermissions)
                                              .setTitle("软件运行基本权限申请")
                                              .setPermissionDesc("存储权限：存储用户数据，生成本地数据库。\n" +
                                                          "电话权限：生成用户ID。\n\n" +
                                                          "没有这些权限将无法正常使用本软件。")
                                              .setCancelText("取消")
                                              .setSuccessCallback(() -> startAfterPermissionGranted())
                                              .setCancelCallback(() -> startAfterPermissionRejected())
                                              .requestPermissionAfterAlert();
                      } , () -> {
                                  finish();
                      });
            }

            /**
             * Without login, processUri sends file intents to
             * showDialogNeedLoginPermissionBeforeConvert, while other intents still go to the main
             * screen.
             */
            private void startAfterPermissionRejected() {
                        processIntent();
            }

    @Override
    protected void onDestroy() {
        safeHandler.onDestory();
        super.onDestroy();
    }

    void startAfterPermissionGranted() {
                        registerLogin();
            }

            /**
             * Each description array is index-aligned with its ability array below. For example,
             * "pdf转excel" at index 1 maps to PDF_TO_EXCEL, and the picker's ListUtil.indexOf
             * lookup depends on this order.
             */
            final String[] other2pdf = {"word转pdf", "excel转pdf", "ppt转pdf", "图片转pdf"};
            final String[] pdf2other = {"pdf转word", "pdf转excel", "pdf转ppt", "pdf转图片"};

            final AbilityEnum[] other2pdfAbility = {AbilityEnum.WORD_TO_PDF, AbilityEnum.EXCEL_TO_PDF, AbilityEnum.PPT_TO_PDF,  AbilityEnum.IMAGE_TO_PDF};
            final AbilityEnum[] pdf2otherAbility = {AbilityEnum.PDF_TO_WORD, AbilityEnum.PDF_TO_EXCEL, AbilityEnum.PDF_TO_PPT,  AbilityEnum.PDF_TO_IMAGE};

            final String pdfMimeType = "application/pdf";

            /**
             * These stay null until processType runs and are then replaced on every call to it.
             */
            String[] currentConvertTypeDescs = null;
            AbilityEnum[] currentConvertTypes = null;

            void processIntent() {
                        Intent intent = getIntent();
                        String intentAction = intent.getAction();

                        // A share intent carries the file in EXTRA_STREAM and a view intent
                        // carries it as the data URI. Any other action, such as a launcher start,
                        // opens the main screen and closes this one.
                        if (intentAction == Intent.ACTION_SEND) {
                                    processSend(intent);
                        } else if (intentAction == Intent.ACTION_VIEW) {
                                   processView(intent);
                        } else {
                                    gomain();
                                    finish();
                        }
            }

            private void processView(Intent intent) {
                        processType(intent);
                        Uri bookUri = intent.getData();
                        processUri(bookUri);
            }

            private void processSend(Intent intent) {
                        processType(intent);
                        Uri bookUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        processUri(bookUri);
            }

            /**
             * Only the exact type "application/pdf" selects the pdf-to-other list. Any other type,
             * including null or a wildcard, selects the other-to-pdf list.
             */
            private void processType(Intent intent) {
                        String type = intent.getType();
                        if (pdfMimeType.equals(type)) {
                                    currentConvertTypeDescs = pdf2other;
                                    currentConvertTypes = pdf2otherAbility;
                        } else {
                                    currentConvertTypeDescs = other2pdf;
                                    currentConvertTypes = other2pdfAbility;
                        }
            }

            /**
             * Returns true as soon as any ability's source extensions contain the file's
             * extension, and false only after all abilities have been checked.
             */
            private boolean isFileSupported(File file) {
                        String ext = FileUtil.getFileExtension(file.getName());
                        for (AbilityEnum ability : AbilityEnum.values()) {
                                    if (ability.getSrcFileType().getFileExtensionWithDot().contains(ext)) {
                                                return true;
                                    }
                        }
                        return false;
            }

    /**
     * Collects the source extensions of every ability into one comma-separated string, which is
     * shown in the unsupported-file dialog.
     */
    public String getAllSupportFileExtensions() {
                        return Linq.of(AbilityEnum.values())
                        .flatMap(t -> t.getSrcFileType().getFileExtensionWithDot())
                        .join(",");
            }

            private void processUri(Uri bookUri) {
            // Holds the single absolute path that is handed to the file-selection screen.
            ArrayList<String> paths = new ArrayList<>();
                        File file = FileUtil.getFileFromUri(bookUri, this);
            String ext = FileUtil.getFileExtension(file.getName());

            // An unsupported extension shows a non-cancelable dialog whose only button closes the
            // activity, and returns before the existence or login checks.
            if (!isFileSupported(file)) {
                        new AlertDialog.Builder(this)
                                    .setTitle("温馨提示")
                                    .setMessage("非常抱歉，暂时不支持"+ext+"文件转换. 目前只支持下列各式的文件转换:\n" + getAllSupportFileExtensions())
                                    .setCancelable(false)
                                    .setPositiveButton("确定并关闭程序", (dialog, which) -> {
                                                dialog.dismiss();
                                                finish();
                                    }).show();
                        return;
            }
            if (file.exists()) {
                // Conversion requires login: without it, the user is asked to grant permissions,
                // and a successful login reruns processIntent, which reaches this picker again.
                if (!WxRApplication.isLogin()) {
                    showDialogNeedLoginPermissionBeforeConvert();
                } else {
                    // autoDismiss(false) keeps the picker open until a valid choice closes it;
                    // item 0 is preselected.
                    new MaterialDialog.Builder(this)
                            .title("请选择转换类型")
                            .content(file.getName())
                            .items(currentConvertTypeDescs)
                            .positiveText("确定")

                            .onPositive((dialog, action) -> {

                            })

                            .itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> {
                                paths.add(file.getAbsolutePath());
                                // The ability is found by the selected text's position in the
                                // description array; for example, "pdf转ppt" in the pdf list gives
                                // index 2 and therefore PDF_TO_PPT.
                                int idx = ListUtil.indexOf(currentConvertTypeDescs, text.toString());
                                if (idx != -1) {
                                    selectAbility = currentConvertTypes[idx];
                                    dialog.dismiss();
                                    NavigateUtil.goConvertFileSelectActivity(this, selectAbility, paths, null);
                                    finish();
                                } else {
                                    ToastUtil.showToast("请选择转换类型");
                                }
                                // Returning true accepts the selection in the dialog.
                                return true;
                            })

                            .autoDismiss(false)
                            .canceledOnTouchOutside(false)
                            .show();
                }
            } else {
                        // Reached when the resolved file does not exist; the button dismisses the
                        // dialog.
                        new MaterialDialog.Builder(this)
                                    .title("温馨提示")
                                    .content("很抱歉，没有获取到文件路径，无法打开，程序即将退出。")

                                    .positiveText("确定")

                                    .onPositive((dialog, action) -> dialog.dismiss())

                                    .autoDismiss(true)
                                    .canceledOnTouchOutside(false)
                                    .show();
            }
    }

    /**
     * Asks again for the same permissions without the pre-alert step, since this dialog already
     * explains them. Success leads to registration and login, while cancelling or choosing "暂不转换"
     * closes the activity.
     */
    private void showDialogNeedLoginPermissionBeforeConvert() {
        new AlertDialog.Builder(this)
                .setMessage("使用转换功能需授权以下权限：\n\n存储权限：存储用户数据，生成本地数据库。\n电话权限：生成用户ID。\n\n没有这些权限将无法正常使用本软件。")
                .setCancelable(false)
                .setPositiveButton("授权并转换", (dialog2, which2) -> {
                    dialog2.dismiss();
                    PermissionRequest.of(this)
                            .setAllPermissions(allPermissions)
                            .setTitle("软件运行基本权限申请")
                            .setPermissionDesc("存储权限：存储用户数据，生成本地数据库。\n" +
                                    "电话权限：生成用户ID。\n\n" +
                                    "没有这些权限将无法正常使用本软件。")
                            .setCancelText("取消")
                            .setSuccessCallback(() -> startAfterPermissionGranted())
                            .setCancelCallback(() -> finish())
                            .requestPermission();

                })
                .setNegativeButton("暂不转换", (dialog2, which2) -> {
                    dialog2.dismiss();
                    finish();
                })
                .show();
    }

    private void gomain() {
                        NavigateUtil.goMainActivity(this);
            }

            AbilityEnum selectAbility;

            private void registerLogin() {
                        safeHandler.newChainRunBuilder()
                        .beginOnDb(() -> {
                            HttpManager.register();

                            String username = UserUtil.getUsername();
                            String password = UserUtil.getPassword();
                            DataResponse<LoginData> data = HttpManager.login(username, password);
                            if (data.isOk()) {
                                        // The cache and the global login flag are set before
                                        // returning, so processIntent in the UI step already sees
                                        // isLogin() as true.
                                        CacheUtil.setLoginData(data.getData(), password);
                                WxRApplication.setLogined(true);
                            }
                            return data;
                        }).continueOnUI(data -> {
                                            // The cast is needed because the UI step receives the
                                            // background result without its type.
                                            if (((DataResponse) data).isOk()) {
                                                        ToastUtil.showToast("登录成功");
                                                        processIntent();
                                            } else {
                                                        // A failed login leaves no path forward: the
                                                        // dialog's only button closes the activity.
                                                        new MaterialDialog.Builder(this)
                                                                    .title("温馨提示")
                                                                    .content("非常抱歉，登录服务器失败，应用程序即将关闭， 请重新打开使用。")

                                                                    .positiveText("确定")

                                                                    .onPositive((dialog, action) -> {
                                                                                dialog.dismiss();
                                                                                finish();
                                                                    })

                                                                    .autoDismiss(true)
                                                                    .canceledOnTouchOutside(false)
                                                                    .show();
                                            }
                                }).start();

            }

            @Override
            protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                        super.onActivityResult(requestCode, resultCode, data);
                        // Only a result carrying REQUEST_CODE_LOGIN with RESULT_OK reprocesses the
                        // launching intent; other results are ignored.
                        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
                                    processIntent();
                        }
            }
         }
