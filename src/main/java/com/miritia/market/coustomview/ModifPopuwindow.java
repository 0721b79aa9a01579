/*
 * Full-screen popup for editing the signed-in user's profile. The title passed to showPopupWindow
 * chooses which input section is visible. The same title text is read back later to decide what to
 * submit and which field to store. The confirm button calls submitChange, which picks a request
 * method by title. Each request method checks its input and posts form fields, a derived secretkey
 * and the user id through Ion. On the expected reply it calls updata, which writes the new value
 * into the current UserBaseInfo, saves it through DbFun, reloads the stored login account into
 * MyApplication and sends a change broadcast.
 */
package com.miritia.market.coustomview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miritia.market.R;
import com.miritia.market.base.MyApplication;
import com.miritia.market.db.DbFun;
import com.miritia.market.fragment.AccountManaFragment;
import com.miritia.market.model.member.UserBaseInfo;
import com.miritia.market.util.Md5Factory;

public class ModifPopuwindow extends PopupWindow {

    /**
     * Each title constant is also the key that selects the visible section in showPopupWindow, the
     * request in submitChange and the stored field in updata. The title shown must therefore equal
     * one of these strings exactly.
     */
    public static final String MODIF_KEY_NICKNAME = "修改昵称";
    public static final String MODIF_KEY_MOBILE = "修改手机号码";
    public static final String MODIF_KEY_PSW = "修改密码";
    public static final String MODIF_KEY_PHOTO = "修改头像";
    public static final String MODIF_KEY_SEX = "修改性别";

    public static final String MODIF_KEY_SIGNATURE = "修改个性签名";

    /**
     * Only the section matching the current title is shown. modif_OK_layout is visible for every
     * title except the photo title.
     */
    private View modif_sex_layout, modif_sta_layout, modif_psw_layout,
    modif_OK_layout;
    private TextView dialogtitle;
    private EditText modif_content, modif_orpsw_edit, modif_newpsw1_edit,
    modif_newpsw2_edit;
    private Button modif_do_btn;
    private RadioGroup modif_sex_radioGroup;
    private RadioButton modif_sex_female, modif_sex_male;
    /**
     * Held as an Activity so the constructor can read the display size. It is also used for
     * toasts, Ion requests and the change broadcast.
     */
    Activity context;

    private DbFun dbFun;

    public ModifPopuwindow(Activity context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View conentView = inflater.inflate(
                R.layout.accountmana_dialog_view, null);
        // Width and height come from the full display, so the popup covers the screen.
        // ColorDrawable(0) gives it a transparent background.
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();

        this.setContentView(conentView);

        this.setWidth(w);
        this.setHeight(h);
        // Focusable, so the EditText fields can receive keyboard input.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);

        this.setAnimationStyle(R.style.AnimationPopu);

        dbFun = DbFun.instance(context);

        findview(conentView);

    }

    /**
     * Must run before showPopupWindow or submitChange can be used, because both rely on the views
     * found here.
     */
    private void findview(View view) {
        modif_sex_layout = view.findViewById(R.id.modif_sex_layout);
        modif_sta_layout = view.findViewById(R.id.modif_sta_layout);
        modif_psw_layout = view.findViewById(R.id.modif_psw_layout);

        modif_OK_layout = view.findViewById(R.id.modif_OK_layout);

        dialogtitle = (TextView) view.findViewById(R.id.dialogtitle);

        modif_content = (EditText) view.findViewById(R.id.modif_content);
        modif_orpsw_edit = (EditText) view.findViewById(R.id.modif_orpsw_edit);

        modif_sex_radioGroup = (RadioGroup) view
                .findViewById(R.id.modif_sex_radioGroup);
        modif_sex_female = (RadioButton) view
                .findViewById(R.id.modif_sex_female);
        modif_sex_male = (RadioButton) view.findViewById(R.id.modif_sex_male);

        modif_newpsw1_edit = (EditText) view
                .findViewById(R.id.modif_newpsw1_edit);
        modif_newpsw2_edit = (EditText) view
                .findViewById(R.id.modif_newpsw2_edit);

        modif_do_btn = (Button) view.findViewById(R.id.modif_do_btn);
        modif_do_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitChange();
            }
        });

        // Keeps sexString in step with the radio selection: male gives "1" and female gives "2".
        // The group's checked id is read again instead of using the checkedId argument.
        modif_sex_radioGroup
        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group,
                    int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                if (radioButtonId == R.id.modif_sex_male) {
                    sexString = "1";
                }
                if (radioButtonId == R.id.modif_sex_female) {
                    sexString = "2";
                }

            }
        });

    }

    /**
     * Only the password, nickname, signature and sex titles lead to a request. Under any other
     * title, such as mobile or photo, a press sends nothing.
     */
    private void submitChange() {
        String string = dialogtitle.getText().toString();
        if (string.equals(MODIF_KEY_PSW)) {
            modifPsw();
        } else if (string.equals(MODIF_KEY_NICKNAME)) {
            modifnickname();
        } else if (string.equals(MODIF_KEY_SIGNATURE)) {
            modifsignature();
        } else if (string.equals(MODIF_KEY_SEX)) {
            modifsex();
        }
    }

    /**
     * Works as a toggle: if the popup is already showing, it is dismissed and both arguments are
     * ignored. content is the current value used to pre-fill the form.
     */
    public void showPopupWindow(View parent, String dialogtitlestr, String content) {

        if (!this.isShowing()) {

            dialogtitle.setText(dialogtitlestr);
            modif_OK_layout.setVisibility(View.VISIBLE);

            if (dialogtitlestr.equals(MODIF_KEY_PSW)) {
                modif_psw_layout.setVisibility(View.VISIBLE);
                modif_sta_layout.setVisibility(View.GONE);
                modif_sex_layout.setVisibility(View.GONE);
            } else if (dialogtitlestr.equals(MODIF_KEY_SEX)) {
                // content is matched against the two displayed sex labels. Any other value,
                // including an empty one, preselects male and "1". sexString is also set directly
                // here because the radio listener runs only when the checked button actually
                // changes.
                if (content.equals("男")) {
                    modif_sex_male.setChecked(true);
                    modif_sex_female.setChecked(false);
                    sexString = "1";
                } else if (content.equals("女")) {
                    modif_sex_male.setChecked(false);
                    modif_sex_female.setChecked(true);
                    sexString = "2";
                } else {
                    modif_sex_male.setChecked(true);
                    modif_sex_female.setChecked(false);
                    sexString = "1";
                }

                modif_psw_layout.setVisibility(View.GONE);
                modif_sta_layout.setVisibility(View.GONE);
                modif_sex_layout.setVisibility(View.VISIBLE);
            } else if (dialogtitlestr.equals(MODIF_KEY_PHOTO)) {
                modif_sex_layout.setVisibility(View.GONE);
                modif_sta_layout.setVisibility(View.GONE);
                modif_psw_layout.setVisibility(View.GONE);
                modif_OK_layout.setVisibility(View.GONE);
            } else {
                modif_psw_layout.setVisibility(View.GONE);
                modif_sex_layout.setVisibility(View.GONE);
                modif_sta_layout.setVisibility(View.VISIBLE);
                modif_content.setHint("请输入修改内容");
                if (!TextUtils.isEmpty(content)) {
                    modif_content.setText(content);
                    modif_content.selectAll();
                }
            }
            // showAsDropDown anchors the popup below parent.
            this.showAsDropDown(parent);
        } else {
            this.dismiss();
        }
    }

    /**
     * Exact reply text that the nickname, signature and sex requests treat as success. The
     * password request compares against its own literal instead.
     */
    private final String SUCCESS_KEY = "信息修改成功！";

    /**
     * All three password fields must be non-empty and the two new entries must match before any
     * request is sent. Only the new password is passed on to updata.
     */
    private void modifPsw() {
        String orpsw = modif_orpsw_edit.getText().toString();
        final String newpsw1 = modif_newpsw1_edit.getText().toString();
        String newpsw2 = modif_newpsw2_edit.getText().toString();

        if (TextUtils.isEmpty(orpsw) || TextUtils.isEmpty(newpsw1)
                || TextUtils.isEmpty(newpsw2)) {
            Toast.makeText(context, "请完善修改信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newpsw1.equals(newpsw2)) {
            Toast.makeText(context, "两次密码输入不同", Toast.LENGTH_SHORT).show();
            return;
        }

        UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
        // secretkey is built by joining account, user id and encrypt with no separator, then
        // passing the result through Md5Factory.encryption twice. Every request method repeats
        // this same derivation.
        String makeMD5 = Md5Factory.encryption(userInfo.account + userInfo.userid
                + userInfo.encrypt);
        // Ion posts the form fields with a 3000 ms timeout. The callback receives either an
        // exception or the parsed JSON reply, whose text is read from the field named mesage.
        Ion.with(context, "https://api.market.example/api.php?op=az_user")
        .setTimeout(3000)
        .setBodyParameter("act", "account_manage_password")
        .setBodyParameter("password", orpsw)
        .setBodyParameter("newpassword", newpsw1)
        .setBodyParameter("secretkey", Md5Factory.encryption(makeMD5))
        .setBodyParameter("uid", "" + userInfo.userid).asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Any request failure, including a timeout, shows the network-error toast and
                // leaves the popup open.
                if (e == null) {
                    String mes = result.get("mesage").getAsString();

                    if ("密码修改成功".equals(mes)) {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                        // The value is stored and the popup closed only on the exact success text.
                        // Any other server message is shown, and the popup stays open for another
                        // try.
                        updata(newpsw1);
                        dismiss();
                    } else {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                    }

                } else {
                    Toast.makeText(context, "数据获取失败，请检查网络", Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });

    }

    /**
     * Sex code sent to the server: "1" or "2" once set by the radio listener or by
     * showPopupWindow. It stays empty until then, and modifsex rejects an empty value.
     */
    private String sexString = "";

    /**
     * Sends only the sex field with the account_manage_info action. The nickname and signature
     * requests use the same action with their own single field.
     */
    private void modifsex() {
        // Copied into a final local so the callback stores the value that was sent, even if the
        // selection changes before the reply arrives.
        final String content = sexString;
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(context, "请完善修改信息", Toast.LENGTH_SHORT).show();
            return;
        }
        UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
        String makeMD5 = Md5Factory.encryption(userInfo.account + userInfo.userid
                + userInfo.encrypt);

        Ion.with(context, "https://api.market.example/api.php?op=az_user")
        .setTimeout(3000)
        .setBodyParameter("act", "account_manage_info")
        .setBodyParameter("secretkey", Md5Factory.encryption(makeMD5))
        .setBodyParameter("sex", content)
        .setBodyParameter("uid", "" + userInfo.userid).asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    String mes = result.get("mesage").getAsString();

                    if (SUCCESS_KEY.equals(mes)) {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                        // userInfo.sex receives the numeric code, not the displayed label.
                        updata(content);
                        dismiss();
                    } else {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                    }

                } else {
                    Toast.makeText(context, "数据获取失败，请检查网络", Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });

    }

    /**
     * Reads the shared text field. An empty entry is rejected with a toast before any request is
     * made.
     */
    private void modifnickname() {
        final String content = modif_content.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(context, "请完善修改信息", Toast.LENGTH_SHORT).show();
            return;
        }
        UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
        String makeMD5 = Md5Factory.encryption(userInfo.account + userInfo.userid
                + userInfo.encrypt);

        Ion.with(context, "https://api.market.example/api.php?op=az_user")
        .setTimeout(3000)
        .setBodyParameter("act", "account_manage_info")
        .setBodyParameter("secretkey", Md5Factory.encryption(makeMD5))
        .setBodyParameter("nickname", content)
        .setBodyParameter("uid", "" + userInfo.userid).asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    String mes = result.get("mesage").getAsString();

                    if (SUCCESS_KEY.equals(mes)) {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                        updata(content);
                        // Clearing the shared field stops a later opening with empty content from
                        // showing this text again.
                        modif_content.setText("");
                        dismiss();
                    } else {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                    }

                } else {
                    Toast.makeText(context, "数据获取失败，请检查网络", Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });

    }

    /**
     * Same flow as modifnickname, but the text is sent and stored as the signature.
     */
    private void modifsignature() {
        final String content = modif_content.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(context, "请完善修改信息", Toast.LENGTH_SHORT).show();
            return;
        }
        UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
        String makeMD5 = Md5Factory.encryption(userInfo.account + userInfo.userid
                + userInfo.encrypt);

        Log.e("makeMD5", userInfo.account + "||" + userInfo.userid);

        Ion.with(context, "https://api.market.example/api.php?op=az_user")
        .setTimeout(3000)
        .setBodyParameter("act", "account_manage_info")
        .setBodyParameter("signature", content)
        .setBodyParameter("secretkey", Md5Factory.encryption(makeMD5))
        .setBodyParameter("uid", "" + userInfo.userid).asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    String mes = result.get("mesage").getAsString();

                    if (SUCCESS_KEY.equals(mes)) {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                        updata(content);
                        // Cleared for the same reason as after a nickname change, since both
                        // titles use modif_content.
                        modif_content.setText("");
                        dismiss();
                    } else {
                        Toast.makeText(context, mes, Toast.LENGTH_SHORT)
                        .show();
                    }

                } else {
                    Toast.makeText(context, "数据获取失败，请检查网络", Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });

    }

    /**
     * Picks the field to store by the title still shown, so the title must not change between
     * submitting and the reply. Example: under the nickname title, updata("abc") sets userName to
     * "abc" and saves it through upDataUserbaseinfo. The mobile branch runs only if some caller
     * reaches updata under that title.
     */
    private void updata(String updataStrings) {
        String string = dialogtitle.getText().toString();
        if (string.equals(MODIF_KEY_MOBILE)) {
            UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
            userInfo.mobile = updataStrings;
            dbFun.upDataUserbaseinfo(userInfo);
        }
        if (string.equals(MODIF_KEY_NICKNAME)) {
            UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
            userInfo.userName = updataStrings;
            dbFun.upDataUserbaseinfo(userInfo);
        }
        if (string.equals(MODIF_KEY_PSW)) {
            UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
            userInfo.password = updataStrings;
            dbFun.upDataUserbaseinfo(userInfo);

        }
        if (string.equals(MODIF_KEY_SEX)) {
            UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
            userInfo.sex = updataStrings;
            dbFun.upDataUserbaseinfo(userInfo);
        }
        if (string.equals(MODIF_KEY_SIGNATURE)) {
            UserBaseInfo userInfo = MyApplication.getInstance().getUserInfo();
            userInfo.signature = updataStrings;
            dbFun.upDataUserbaseinfo(userInfo);
        }
        string.equals(MODIF_KEY_PHOTO);

        // After saving, the in-memory user is replaced by the record read back through
        // findLoinAccount, so MyApplication holds what DbFun stored. The broadcast is then sent
        // through AccountManaFragment with the general "MODFI_KEY_OTHER" key, whatever field
        // changed.
        UserBaseInfo findLoinAccount = dbFun.findLoinAccount();
        MyApplication.getInstance().setUserInfo(findLoinAccount);

        AccountManaFragment.sendMoidfBrodCast(context,
                "MODFI_KEY_OTHER");

    }
}
