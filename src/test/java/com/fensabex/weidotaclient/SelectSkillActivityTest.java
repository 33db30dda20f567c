/*
 * Tests the skill list screen: learning, refusals, unlearning all skills and switching the skill
 * group, each followed through to the server's player JSON and the client's hero. The list and
 * some of the results arrive off the main thread, so openSkills, waitForGold and toast checks poll
 * instead of reading at once. One test closes the screen and then clears the skills cache, to
 * check that a closed screen is no longer updated.
 */
package com.fensabex.weidotaclient;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import gameserver.Hero;

@RunWith(RobolectricTestRunner.class)
public class SelectSkillActivityTest {
	@Rule
	public final TestSupport ts = new TestSupport();
	/**
	 * The server-side hero made by ts.hero. Its player JSON is read to check skills, skill_group
	 * and gold.
	 */
	private Hero hero;

	@Before
	public void logIn() throws Exception {
		hero = ts.hero("蓝胖", 3);
	}

	/** Opens the skill list of the hero as the server holds it, once the list has loaded. */
	private SelectSkillActivity openSkills() throws Exception {
		ts.updateMe();
		final SelectSkillActivity a = start(SelectSkillActivity.class);
		// The list loads in the background, and a non-empty adapter means the rows are there to
		// tap.
		waitFor(() -> ((ListView) a.findViewById(R.id.lvSkillsToSelect)).getAdapter().getCount() > 0);
		return a;
	}

	private static void waitForGold(final int gold) throws Exception {
		// Polls because the gold change reaches GameClient.me() only after the server call
		// returns, and me() may still be null before that.
		waitFor(() -> GameClient.me() != null && GameClient.me().gold == gold);
	}

	/** Taps the skill row of that name. */
	private static void tapSkill(SelectSkillActivity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.lvSkillsToSelect);
		// Compares against each row map's "name" entry and clicks every row that matches. idle()
		// then runs what the click queued.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name")))
				list.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void learnsTwoSkillsAndIsRefusedOneAboveItsLevel() throws Exception {
		final SelectSkillActivity a = openSkills();
		ListView list = (ListView) a.findViewById(R.id.lvSkillsToSelect);
		// Seven skills in group 1. The last is the ultimate, which needs level 20, 200 mana and a
		// 60 second cooldown.
		assertEquals(7, list.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0), last = (Map<?, ?>) list.getAdapter().getItem(6);
		assertEquals("需要等级1", first.get("comment"));
		assertEquals("末日审判", last.get("name"));
		assertEquals("需要等级20，消耗魔法200，冷却时间60秒， 大招", last.get("comment"));
		assertEquals("组1", text(a, R.id.textView1));

		// 重击 needs a higher level than this hero has, so the dialog refuses it before asking for
		// confirmation.
		tapSkill(a, "重击");
		assertEquals("无法学习该技能|英雄等级不足", dialog());
		for (final String name : new String[] { "致命一击", "风暴之锤" }) {
			tapSkill(a, name);
			assertEquals("技能【" + name + "】|确定要学习该技能吗？", dialog());
			clickDialog(R.id.positiveButton);
			waitFor(() -> toast().contains("获得了新技能：" + name));
		}
		// Both skills reach the server, and the client's list keeps the order in which they were
		// learned, with 风暴之锤 second.
		assertEquals(2, hero.player.getJSONArray("skills").length());
		assertEquals("风暴之锤", GameClient.me().skills.get(1).name);
		// A skill the hero already has is refused by name.
		tapSkill(a, "致命一击");
		assertEquals("无法学习该技能|你的英雄已经拥有技能【致命一击】", dialog());
	}

	@Test
	public void aClosedSkillListIsToldNoMoreOfTheSkills() throws Exception {
		ts.updateMe();
		ActivityController<SelectSkillActivity> c = controller(SelectSkillActivity.class, null);
		final SelectSkillActivity a = c.get();
		// Waits for the first load so that mSkills is set before the screen closes.
		waitFor(() -> a.mSkills != null);
		close(c);
		GameCacheValue.setNull(SelectSkillActivity.NV_SKILLS, List.class); // as clearing the cache does
		idle();
		// Still set after the cache is cleared, so the closed screen did not react to the change.
		assertNotNull(a.mSkills);
	}

	@Test
	public void unlearnsAllSkillsFor1000Gold() throws Exception {
		SelectSkillActivity a = openSkills();
		Dialog before = ShadowDialog.getLatestDialog();
		// With no skills learned the button opens no dialog, so the latest dialog stays the same
		// object.
		a.findViewById(R.id.btnClearAllSkills).performClick(); // nothing learned: nothing to do
		assertSame(before, ShadowDialog.getLatestDialog());

		// Learned straight through the server API, so the screen is reopened to pick them up.
		ts.weidota().player_learn_skill("致命一击");
		ts.weidota().player_learn_skill("闪避");
		a = openSkills();
		a.findViewById(R.id.btnClearAllSkills).performClick();
		assertEquals("技能重修确认|技能重修将消耗1000金币，确定要重修技能？", dialog());
		clickDialog(R.id.positiveButton);
		// The 1000 gold fee leaves 0, and both the server and the client then hold no skills.
		waitForGold(0);
		assertEquals(0, hero.player.getJSONArray("skills").length());
		assertEquals(0, GameClient.me().skills.size());
	}

	@Test
	public void switchesTheSkillGroupFor1000Gold() throws Exception {
		ts.weidota().player_learn_skill("致命一击");
		final SelectSkillActivity a = openSkills();
		a.findViewById(R.id.btnChangeSkillGroup).performClick();
		assertEquals("切换技能组|切换技能组相当于重修技能，将消耗1000金币，确定要切换？", dialog());
		clickDialog(R.id.positiveButton);
		// Choosing the current group only toasts and charges nothing, so the gold is still there
		// for the second try.
		press("技能组1");
		assertTrue(toast(), toast().contains("你当前已是这个技能组了，不需要切换"));

		a.findViewById(R.id.btnChangeSkillGroup).performClick();
		clickDialog(R.id.positiveButton);
		press("技能组2");
		waitForGold(0);
		assertEquals("组2", text(a, R.id.textView1));
		// "技能组2" is stored as skill_group 1. The label shows "组2", and the switch clears the
		// learned skills.
		assertEquals(1, hero.player.getInt("skill_group"));
		assertEquals(0, GameClient.me().skills.size());
	}
}
