/*
 * Covers joining a team. JoinTeamActivity02 looks a team up by a typed or scanned id and then
 * either opens JoinTeamUserInfoActivity or applies to the team directly. The user info screen
 * requests an SMS code, runs a countdown of about a minute, checks its fields in a fixed order and
 * then submits. The stub records sent codes per phone in ApiServer.codes, applications as user and
 * company pairs, and new users by id, so the tests check server state as well as the screen. The
 * tests use flag 1 for going on to the info screen and flag 2 for applying, and team 1002 needs an
 * invite code.
 */
package com.talvalor.officeeight.activity.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvalor.officeeight.R;
import com.talvalor.officeeight.StubServerTest;
import com.talvalor.officeeight.activity.setting.QRCodeScanningActivity;
import com.talvalor.officeeight.activity.setting.UserAgreementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import stubs.ApiServer;

public class JoinTeamTest extends StubServerTest {

	private static JoinTeamActivity02 joinTeam(String type, String flag) {
		// Every join screen acts for a fixed user 501 with a display name. The "type" and "flag"
		// extras pick the variant.
		Intent intent = new Intent().putExtra("type", type).putExtra("userID", "501")
				.putExtra("userName", "刘洋").putExtra("flag", flag);
		return Robolectric.buildActivity(JoinTeamActivity02.class, intent).setup().get();
	}

	private static JoinTeamActivity02 found(String type, String flag, String compID) throws Exception {
		JoinTeamActivity02 screen = joinTeam(type, flag);
		type(screen, R.id.et, compID);
		screen.findViewById(R.id.ll_search).performClick();
		// The team name view fills only when the search reply arrives.
		waitFor(() -> text(screen, R.id.tv_team_name).length() > 0);
		return screen;
	}

	private static JoinTeamUserInfoActivity userInfo(String compID) {
		Intent intent = new Intent().putExtra("compID", compID).putExtra("compName", "星河科技");
		return Robolectric.buildActivity(JoinTeamUserInfoActivity.class, intent).setup().get();
	}

	/** Asks for a code and types the one that the SMS stand-in sent, with a good password. */
	private static String getCode(JoinTeamUserInfoActivity screen, String phone) throws Exception {
		// Waiting for "59秒" shows that the send succeeded and that the countdown has ticked once.
		// The code is read from the stub's record for that phone, so no test hardcodes a code. The
		// password typed here meets the screen's rules.
		type(screen, R.id.et_phone, phone);
		screen.findViewById(R.id.tv_getCode).performClick();
		waitFor(() -> "59秒".equals(text(screen, R.id.tv_getCode)));
		type(screen, R.id.et_code, ApiServer.codes.get(phone));
		type(screen, R.id.et_pwd, "Abc1234");
		return ApiServer.codes.get(phone);
	}

	private static int resource(Drawable drawable) {
		// Gives the drawable resource a view is showing, which lets assertions compare it with
		// R.drawable ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static boolean applied(String user, String company) {
		// Each application is a {userId, companyId} pair, and Arrays.equals compares the pairs by
		// content.
		return ApiServer.applications.stream().anyMatch(a -> Arrays.equals(a, new String[] {user, company}));
	}

	@Test
	public void searchShowsTheTeamNameOrTheServersMessage() throws Exception {
		JoinTeamActivity02 screen = found("2", "1", "1001");
		assertEquals("星河科技", text(screen, R.id.tv_team_name));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_team_name).getVisibility());
		// An unknown team shows the server's message and clears the team name shown earlier.
		type(screen, R.id.et, "9999");
		screen.findViewById(R.id.ll_search).performClick();
		waitForToast("团队不存在");
		assertEquals("", text(screen, R.id.tv_team_name));
		// Dialogs are reset so that a missing dialog after a blank search proves no request was
		// sent, since a request would have shown the progress dialog.
		ShadowDialog.reset();
		type(screen, R.id.et, " ");
		screen.findViewById(R.id.ll_search).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void scanningATeamsQrCodeLooksItUp() throws Exception {
		JoinTeamActivity02 screen = joinTeam("2", "1");
		screen.findViewById(R.id.titlebar_right_ll).performClick();
		// The scanner is started for a result with request code 200.
		assertEquals(200, shadowOf(screen).peekNextStartedActivityForResult().requestCode);
		QRCodeScanningActivity scanner = started(screen, QRCodeScanningActivity.class);
		// The camera is a private field of the scanner, and reading it lets the test push frames
		// through the preview callback.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn at exactly the preview size, so the whole frame is one code image.
		BitMatrix code = new QRCodeWriter().encode("1001", BarcodeFormat.QR_CODE, size.width, size.height);
		// The frame is sized like a YUV 4:2:0 frame: width*height luminance bytes plus half that
		// again for colour. For example, 4 by 2 pixels gives 8 + 4 = 12 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < size.width * size.height; i++) {
			// Byte i is pixel x = i % width, y = i / width, in row order. Dark modules become 0
			// and light ones 255, and the colour bytes stay zero because the decoder reads only
			// luminance.
			frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
		}
		// An all-zero frame holds no code. The scanner ignores the decode failure and keeps
		// running.
		shadowOf(camera).invokePreviewCallback(new byte[frame.length]);
		assertFalse(scanner.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame);
		returnResult(screen, scanner);
		// The returned compID is put into the search field, and the search then runs without
		// another tap.
		assertEquals("1001", text(screen, R.id.et));
		waitFor(() -> "星河科技".equals(text(screen, R.id.tv_team_name)));
	}

	@Test
	public void nextOpensPersonalInfoWithTheTeam() throws Exception {
		JoinTeamActivity02 screen = found("2", "1", "1001");
		// With flag 1 the button reads "下一步" and opens the info screen with the team's id and
		// name.
		assertEquals("下一步", text(screen, R.id.btn_ok));
		screen.findViewById(R.id.btn_ok).performClick();
		Intent next = started(screen, JoinTeamUserInfoActivity.class).getIntent();
		assertEquals("1001", next.getStringExtra("compID"));
		assertEquals("星河科技", next.getStringExtra("compName"));
	}

	@Test
	public void applyingToJoinWaitsForApproval() throws Exception {
		JoinTeamActivity02 screen = found("2", "2", "1001");
		// In this variant the invite field is hidden. Applying records the pair in the stub,
		// finishes the screen and opens the waiting screen with the user's and team's names.
		assertEquals(View.GONE, screen.findViewById(R.id.et_invite).getVisibility());
		screen.findViewById(R.id.btn_ok).performClick();
		waitFor(screen::isFinishing);
		assertTrue(applied("501", "1001"));
		assertTrue(text(started(screen, WaitJoinTeamActivity.class), R.id.tv_text).startsWith("刘洋，您加入“星河科技”"));
	}

	@Test
	public void aTeamWithAnInviteCodeTakesOnlyTheRightOne() throws Exception {
		JoinTeamActivity02 screen = found("1", "2", "1002");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.et_invite).getVisibility());
		// A wrong invite code is refused and records no application, while the stub's correct code
		// is accepted.
		type(screen, R.id.et_invite, "1234");
		screen.findViewById(R.id.btn_ok).performClick();
		waitForToast("邀请码不正确");
		assertFalse(applied("501", "1002"));
		type(screen, R.id.et_invite, "8888");
		screen.findViewById(R.id.btn_ok).performClick();
		waitFor(screen::isFinishing);
		assertTrue(applied("501", "1002"));
	}

	@Test
	public void theCodeCountsDownAndCanBeAskedForAgain() throws Exception {
		JoinTeamUserInfoActivity screen = userInfo("1001");
		// A sent code is six digits.
		assertTrue(getCode(screen, "13800001111").matches("\\d{6}"));
		// After 30 seconds of virtual time the countdown reads 29 or 30 and cannot be tapped.
		// After 32 more seconds it is back to its label and can be tapped again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(text(screen, R.id.tv_getCode).matches("(2\\d|30)秒"));
		assertFalse(screen.findViewById(R.id.tv_getCode).isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertEquals("获取验证码", text(screen, R.id.tv_getCode));
		assertTrue(screen.findViewById(R.id.tv_getCode).isClickable());
	}

	@Test
	public void aNewUserJoinsWithTheCode() throws Exception {
		JoinTeamUserInfoActivity screen = userInfo("1001");
		String code = getCode(screen, "13800002222");
		// 61 seconds lets the first countdown end, so the second request is allowed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The second code is stored under its own phone, so the first phone's code stays valid
		// when the first phone is typed back in.
		getCode(screen, "13800006666"); // the server, not the app, checks each phone's own code
		type(screen, R.id.et_phone, "13800002222");
		type(screen, R.id.et_code, code);
		type(screen, R.id.et_name, "孙丽");
		screen.findViewById(R.id.btn_submit).performClick();
		waitFor(screen::isFinishing);
		// The stub stores each user as [phone, name] under a new id, so the new user is found by
		// phone.
		String id = ApiServer.users.entrySet().stream().filter(u -> u.getValue()[0].equals("13800002222"))
				.findFirst().get().getKey();
		assertEquals("孙丽", ApiServer.users.get(id)[1]);
		assertTrue(applied(id, "1001"));
		assertTrue(text(started(screen, WaitJoinTeamActivity.class), R.id.tv_text).startsWith("孙丽，"));
	}

	@Test
	public void theServerRefusesARegisteredPhoneAPhoneWithoutItsCodeAndAWrongInvite() throws Exception {
		JoinTeamUserInfoActivity screen = userInfo("1001");
		// This phone is already registered in the stub. Changing to a phone that never got a code
		// brings the code refusal next.
		getCode(screen, "13912345678");
		screen.findViewById(R.id.btn_submit).performClick();
		waitForToast("该手机号已注册");
		type(screen, R.id.et_phone, "13800004444");
		screen.findViewById(R.id.btn_submit).performClick();
		waitForToast("验证码不正确");
		JoinTeamUserInfoActivity invited = userInfo("1002");
		getCode(invited, "13800005555");
		// The info screen for team 1002 carries no invite code, so the server refuses the submit
		// and the screen stays open.
		invited.findViewById(R.id.btn_submit).performClick();
		waitForToast("邀请码不正确");
		assertFalse(invited.isFinishing());
	}

	@Test
	public void submitChecksEachFieldInItsOrder() throws Exception {
		JoinTeamUserInfoActivity screen = userInfo("1001");
		View submit = screen.findViewById(R.id.btn_submit);
		submit.performClick();
		waitForToast("手机号码不能为空");
		// This number has 11 digits but fails the format check.
		type(screen, R.id.et_phone, "12345678901");
		submit.performClick();
		waitForToast("手机号码格式有误");
		String code = getCode(screen, "13800003333");
		// Picks a six-digit value that is sure to differ from the real code.
		type(screen, R.id.et_code, code.equals("123456") ? "654321" : "123456");
		submit.performClick();
		waitForToast("验证码不正确");
		type(screen, R.id.et_code, code);
		type(screen, R.id.et_pwd, "");
		submit.performClick();
		waitForToast("请输入密码");
		// "abc1234" has no capital letter.
		type(screen, R.id.et_pwd, "abc1234");
		submit.performClick();
		waitForToast("输入密码必须包含大小写字母和数字，且大于6位");
		type(screen, R.id.et_pwd, "Abc1234");
		// The agreement starts ticked, so one tap unticks it.
		screen.findViewById(R.id.ll_useragree).performClick();
		submit.performClick();
		waitForToast("请选中用户协议");
		screen.findViewById(R.id.ll_useragree).performClick();
		// Six minutes of virtual time pass before this submit, so the code counts as expired even
		// though every field is valid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		submit.performClick();
		waitForToast("验证码失效");
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theAgreementIsTickedAndShown() {
		JoinTeamUserInfoActivity screen = userInfo("1001");
		ImageView tick = screen.findViewById(R.id.img_useragree);
		screen.findViewById(R.id.ll_useragree).performClick();
		// Tapping the row unticks the box. Tapping the agreement text leaves it ticked again and
		// also opens the agreement screen.
		assertEquals(R.drawable.cb_false_blue, resource(tick.getDrawable()));
		screen.findViewById(R.id.tv_useragree).performClick();
		assertEquals(R.drawable.cb_true_blue, resource(tick.getDrawable()));
		UserAgreementActivity agreement = started(screen, UserAgreementActivity.class);
		assertEquals(screen.getString(R.string.user_agreement), text(agreement, R.id.tv_text));
	}

	@Test
	public void thePasswordIsShownAndHidden() {
		JoinTeamUserInfoActivity screen = userInfo("1001");
		TextView pwd = screen.findViewById(R.id.et_pwd);
		ImageView eye = screen.findViewById(R.id.img_showPwd);
		eye.performClick();
		// The eye toggles between showing the password as plain text and masking it, and its icon
		// follows.
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.show, resource(eye.getDrawable()));
		eye.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.hidden, resource(eye.getDrawable()));
	}

	@Test
	public void backClosesBothScreensAndTheFieldsFollowFocusAndInput() {
		JoinTeamActivity02 screen = joinTeam("1", "2");
		View ll = screen.findViewById(R.id.ll);
		View invite = screen.findViewById(R.id.et_invite);
		// Focus moves the highlighted background between the search box container and the invite
		// field.
		invite.requestFocus();
		assertEquals(R.drawable.forget_pwd_et, resource(ll.getBackground()));
		assertEquals(R.drawable.forget_pwd_et02, resource(invite.getBackground()));
		screen.findViewById(R.id.et).requestFocus();
		assertEquals(R.drawable.forget_pwd_et02, resource(ll.getBackground()));
		assertEquals(R.drawable.forget_pwd_et, resource(invite.getBackground()));
		// The button background follows whether the search text is empty.
		type(screen, R.id.et, "1001");
		assertEquals(R.drawable.login_btn05, resource(screen.findViewById(R.id.btn_ok).getBackground()));
		type(screen, R.id.et, "");
		assertEquals(R.drawable.login_btn04, resource(screen.findViewById(R.id.btn_ok).getBackground()));
		// Back works on both screens, and each one finishes.
		screen.findViewById(R.id.titlebar_left_ll).performClick();
		JoinTeamUserInfoActivity info = userInfo("1001");
		info.findViewById(R.id.titlebar_left_ll).performClick();
		assertTrue(screen.isFinishing() && info.isFinishing());
	}
}
