/*
 * Tests UpdataApprovalFlowActivity and its child screens against stub flows of company 1001:
 * opening a flow, renaming it, approval steps, notify persons, departments, the types dialog,
 * saving, validation, deleting and back. A typical test opens the parent, takes the chooser it
 * started for a result, ticks rows by id, taps 完成 and then feeds the result back with
 * returnResult. Stub nodes 21 to 27 each provide the state that one case needs.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.talvalor.officeeight.R;
import com.talvalor.officeeight.StubServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.ApiServer;

public class ApprovalFlowTest extends StubServerTest {

	@Before
	public void loginAsStaff() {
		// Every test logs in again, so each request goes out as user 11 of company 1001.
		login("11", "1001");
	}

	/** The screen as its caller opens it, once both answers are in. */
	private static UpdataApprovalFlowActivity open(String node) throws Exception {
		Intent intent = new Intent().putExtra("node_name_id", node);
		UpdataApprovalFlowActivity screen = Robolectric.buildActivity(UpdataApprovalFlowActivity.class, intent)
				.setup().get();
		// The screen fills from two replies, one that sets adapter and one that fills the name.
		// Waiting for both keeps assertions from running while either reply is still pending.
		waitFor(() -> screen.adapter != null && text(screen, R.id.tv_flow_name).length() > 0);
		return screen;
	}

	/** Taps a field, then takes the chooser that it opens once its list is in. */
	private static <T extends ChooseListActivity> T choose(Activity screen, int field, Class<T> chooser)
			throws Exception {
		screen.findViewById(field).performClick();
		T list = started(screen, chooser);
		// The chooser's list stays empty until its loadList reply arrives, so a non-empty list
		// means its rows can be ticked.
		waitFor(() -> !list.list.isEmpty());
		return list;
	}

	private static void tick(ChooseListActivity chooser, String id) {
		// Rows are found by id and not by position, so the order of stub data does not matter.
		// performItemClick goes through the same listener as a tap, so ticking an already ticked
		// id unticks it, and an id with no row does nothing.
		ListView lv = chooser.findViewById(R.id.lv);
		for (int i = 0; i < chooser.list.size(); i++) {
			if (chooser.list.get(i).id.equals(id)) {
				shadowOf(lv).performItemClick(i);
			}
		}
	}

	private static void done(Activity screen) {
		// Tapping the title's "完成" reaches complete through FlowBaseActivity.onClick.
		screen.findViewById(R.id.titlebar_right_Txt).performClick();
	}

	@Test
	public void openingAFlowShowsItsSettings() throws Exception {
		UpdataApprovalFlowActivity screen = open("21");
		assertEquals("请假审批", text(screen, R.id.tv_flow_name));
		assertEquals("张伟 → 赵敏", text(screen, R.id.tv_approva_buzhou));
		assertEquals("李娜", text(screen, R.id.tv_notice_per));
		assertEquals("行政部,技术部", text(screen, R.id.tv_usedept));
		assertEquals("请假", text(screen, R.id.tv_use_apply));
		// Node 21's types reply holds three types.
		assertEquals(3, screen.typeList.size());
	}

	@Test
	public void anUnknownFlowOrAnotherCompanysFlowIsNotShown() throws Exception {
		// An unknown node and a node that belongs to another company must give the same toast and
		// leave the name blank.
		for (String node : new String[] {"99", "41"}) {
			Intent intent = new Intent().putExtra("node_name_id", node);
			UpdataApprovalFlowActivity screen = Robolectric.buildActivity(UpdataApprovalFlowActivity.class, intent)
					.setup().get();
			waitForToast("流程不存在");
			assertEquals("", text(screen, R.id.tv_flow_name));
		}
	}

	@Test
	public void renamingAFlowShowsTheNewName() throws Exception {
		UpdataApprovalFlowActivity screen = open("22");
		ChooseUseDepartActivity departs = choose(screen, R.id.tv_usedept, ChooseUseDepartActivity.class);
		// Node 22 starts with department 3, so ticking 1 gives "3,1" in tick order. This choice is
		// not saved, and it must survive the parent refreshing after the rename.
		tick(departs, "1");
		done(departs);
		returnResult(screen, departs);
		screen.findViewById(R.id.tv_flow_name).performClick();
		// The rename screen is started for a result with request code 300, and peek leaves the
		// record for started and returnResult.
		assertEquals(300, shadowOf(screen).peekNextStartedActivityForResult().requestCode);
		AddApprovalFlowNameActivity rename = started(screen, AddApprovalFlowNameActivity.class);
		EditText name = rename.findViewById(R.id.et_name);
		assertEquals("报销审批", name.getText().toString());
		// A single space trims to empty, so only the toast appears and the rename screen stays
		// open for the next try.
		name.setText(" ");
		done(rename);
		waitForToast("流程名称不能为空");
		name.setText("差旅报销审批");
		done(rename);
		// The rename screen finishes only after modify-node-name reports success.
		waitFor(rename::isFinishing);
		returnResult(screen, rename);
		waitFor(() -> "差旅报销审批".equals(text(screen, R.id.tv_flow_name)));
		assertEquals("财务部,行政部", text(screen, R.id.tv_usedept)); // the unsaved choice stays
		assertEquals("3,1", screen.useDeptartIds);
	}

	@Test
	public void approvalStepsFollowTheOrderTicked() throws Exception {
		UpdataApprovalFlowActivity screen = open("25");
		AddApprovalPersonalActivity steps = choose(screen, R.id.tv_approva_buzhou, AddApprovalPersonalActivity.class);
		// Node 25's saved steps hold only user 11, and node-detail pretickets that before the
		// staff list loads.
		assertEquals(Arrays.asList("11"), steps.ids);
		ListView lv = steps.findViewById(R.id.lv);
		// populateItems lays out the rows so getChildAt works. text then finds the first matching
		// view, which is in row 0.
		shadowOf(lv).populateItems();
		assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.item_cb)).isChecked());
		assertEquals("行政部", text(steps, R.id.item_tv_dept));
		// Ticking 14 and then 12 appends both, and ticking 11 removes it, so ids becomes [14, 12].
		// The parent then shows those two names in that order, joined by an arrow.
		tick(steps, "14");
		tick(steps, "12");
		tick(steps, "11");
		done(steps);
		waitFor(steps::isFinishing);
		returnResult(screen, steps);
		waitFor(() -> "赵敏 → 李娜".equals(text(screen, R.id.tv_approva_buzhou)));
	}

	@Test
	public void chosenNoticePersonsAreShownAndSent() throws Exception {
		UpdataApprovalFlowActivity screen = open("21");
		ChooseNoticepersonalActivity notice = choose(screen, R.id.tv_notice_per, ChooseNoticepersonalActivity.class);
		// The notify chooser uses request code 400.
		assertEquals(400, shadowOf(screen).peekNextStartedActivityForResult().requestCode);
		// The chooser is preticked from the parent's noticePersonalId, which is "12" for node 21.
		assertEquals(Arrays.asList("12"), notice.ids);
		tick(notice, "13");
		done(notice);
		// val follows tick order: the preticked 12 first, then 13.
		assertEquals("李娜,王强", shadowOf(notice).getResultIntent().getStringExtra("val"));
		returnResult(screen, notice);
		assertEquals("李娜,王强", text(screen, R.id.tv_notice_per));
		assertEquals("12,13", screen.noticePersonalId);
	}

	@Test
	public void chosenDepartmentsAreShownAndSent() throws Exception {
		UpdataApprovalFlowActivity screen = open("21");
		ChooseUseDepartActivity departs = choose(screen, R.id.tv_usedept, ChooseUseDepartActivity.class);
		assertEquals(500, shadowOf(screen).peekNextStartedActivityForResult().requestCode);
		// Node 21 has departments 1 and 2 preticked, so this tap unticks 1 and leaves only "2".
		tick(departs, "1");
		done(departs);
		returnResult(screen, departs);
		assertEquals("技术部", text(screen, R.id.tv_usedept));
		assertEquals("2", screen.useDeptartIds);
	}

	@Test
	public void chosenTypesAreShownAndSent() throws Exception {
		UpdataApprovalFlowActivity screen = open("21");
		// Types are picked in a dialog on the parent and not in a child screen, and rows respond
		// to clicks on item_ll.
		screen.findViewById(R.id.tv_use_apply).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView lv = dialog.findViewById(R.id.lv);
		shadowOf(lv).populateItems();
		assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.item_cb)).isChecked());
		// Clicking the third row ticks it, and clicking the first row then unticks the preset
		// type, so only type 3 is left.
		lv.getChildAt(2).findViewById(R.id.item_ll).performClick();
		lv.getChildAt(0).findViewById(R.id.item_ll).performClick();
		assertFalse(((CheckBox) lv.getChildAt(0).findViewById(R.id.item_cb)).isChecked());
		assertTrue(((CheckBox) lv.getChildAt(2).findViewById(R.id.item_cb)).isChecked());
		dialog.findViewById(R.id.tv_complete).performClick();
		assertEquals("出差", text(screen, R.id.tv_use_apply));
		assertEquals("3", screen.useTypeIds);
	}

	@Test
	public void savingStoresTheFlowsSettings() throws Exception {
		UpdataApprovalFlowActivity screen = open("26");
		// The fields are set directly and not through the choosers. Saving must send them, and
		// reopening node 26 must show them back from the stub in the same order.
		screen.noticePersonalId = "13";
		screen.useDeptartIds = "2,3";
		screen.useTypeIds = "1,3";
		done(screen);
		waitFor(screen::isFinishing);
		// A successful save finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		UpdataApprovalFlowActivity reopened = open("26");
		assertEquals("王强", text(reopened, R.id.tv_notice_per));
		assertEquals("技术部,财务部", text(reopened, R.id.tv_usedept));
		assertEquals("请假,出差", text(reopened, R.id.tv_use_apply));
	}

	@Test
	public void savingNeedsADepartmentAndAType() throws Exception {
		// Node 23 has no department and node 24 has no type. Each save must show its own toast,
		// and neither screen may finish.
		UpdataApprovalFlowActivity noDepartment = open("23");
		done(noDepartment);
		waitForToast("适用部门不能为空！");
		UpdataApprovalFlowActivity noType = open("24");
		done(noType);
		waitForToast("适用类型不能为空！");
		assertFalse(noDepartment.isFinishing() || noType.isFinishing());
	}

	@Test
	public void deletingAsksFirst() throws Exception {
		UpdataApprovalFlowActivity screen = open("27");
		screen.findViewById(R.id.tv_delete).performClick();
		// tv_left cancels: the dialog closes and node 27 stays in the stub. tv_right confirms: the
		// node is deleted and the screen finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_left).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ApiServer.companies.get("1001").nodes.containsKey("27"));
		screen.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		waitFor(screen::isFinishing);
		assertFalse(ApiServer.companies.get("1001").nodes.containsKey("27"));
	}

	@Test
	public void backFinishesWithResultOk() throws Exception {
		UpdataApprovalFlowActivity screen = open("21");
		// Back also leaves RESULT_OK as the result, not just a plain finish.
		screen.findViewById(R.id.titlebar_left_ll).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
